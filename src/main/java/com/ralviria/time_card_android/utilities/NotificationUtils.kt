/*
 * Both showNotificationMessage forms end in notify, which ensures the channel exists, wraps the
 * intent to open on tap and posts under a fixed id, so each new message replaces the last one of
 * its kind. The image form fetches its picture first and falls back to the text style when that
 * fails.
 */
package com.ralviria.time_card_android.utilities

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.ralviria.time_card_android.constants.FirebaseConstants
import java.net.URL

/**
 * Shows the app's push notifications in the tray, plays their sound and clears them.
 */
class NotificationUtils(private val context: Context) {

    /**
     * Passes no style, so notify shows the message in a BigTextStyle.
     */
    fun showNotificationMessage(title: String, message: String, timeStamp: String, intent: Intent) {
        notify(title, message, timeStamp, intent, null, FirebaseConstants.NOTIFICATION_ID)
    }

    fun showNotificationMessage(title: String, message: String, timeStamp: String, intent: Intent, imageUrl: String) {
        // Fetches and decodes the image on the calling thread; a failure or bytes that do not
        // decode leave bitmap null.
        val bitmap = try {
            URL(imageUrl).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
        // With no bitmap the style stays null and notify uses the text style, still under the
        // image id.
        val style = bitmap?.let { NotificationCompat.BigPictureStyle().bigPicture(it).setSummaryText(message) }
        notify(title, message, timeStamp, intent, style, FirebaseConstants.NOTIFICATION_ID_BIG_IMAGE)
    }

    private fun notify(title: String, message: String, timeStamp: String, intent: Intent, style: NotificationCompat.Style?, id: Int) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O on; creating one whose id already exists adds no
            // second channel.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH))
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, an intent matching an earlier one reuses
        // that pending intent with the new extras.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(title)
            .setContentText(message)
            .setSubText(timeStamp)
            .setStyle(style ?: NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        // Posting again under the same id replaces the shown notification instead of adding one.
        manager.notify(id, builder.build())
    }

    fun playNotificationSound() {
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        RingtoneManager.getRingtone(context, uri)?.play()
    }

    companion object {
        private const val CHANNEL_ID = "timecard"
        private const val CHANNEL_NAME = "Timecard"

        /**
         * True unless one of this app's processes runs in the foreground.
         */
        fun isAppIsInBackground(context: Context): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // A null process list counts as empty, which gives true.
            return manager.runningAppProcesses.orEmpty().none { process ->
                process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                        process.pkgList.orEmpty().contains(context.packageName)
            }
        }

        fun clearNotifications(context: Context) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Removes every notification this app has posted, under both ids.
            manager.cancelAll()
        }
    }
}
