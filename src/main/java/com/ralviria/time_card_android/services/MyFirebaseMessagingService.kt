/*
 * Handles Firebase Cloud Messaging callbacks for the app. A new token is saved through
 * ApplicationClass, sent to the server only when the user is logged in and an update is flagged,
 * and announced by a local "registrationComplete" broadcast. Messages with a data payload are
 * parsed as JSON and turned into a tray notification; the tap target depends on the title and on
 * whether the app is in the foreground. Messages without usable data fall back to a
 * "pushNotification" broadcast plus a sound. onCreate must run first, because every other path
 * dereferences applicationClass and requestQueue with !!.
 */
package com.ralviria.time_card_android.services

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.RequestQueue
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ralviria.time_card_android.api.FirebaseAPI
import com.ralviria.time_card_android.business.ApplicationClass
import com.ralviria.time_card_android.constants.APIRequestCode
import com.ralviria.time_card_android.constants.CommonConstants
import com.ralviria.time_card_android.constants.FirebaseConstants
import com.ralviria.time_card_android.controllers.dashboard.ActivityMainDashboard
import com.ralviria.time_card_android.controllers.myOverdue.ActivityMyOverdue
import com.ralviria.time_card_android.controllers.week.ActivityWeek
import com.ralviria.time_card_android.helpers.DateHelper
import com.ralviria.time_card_android.interfaces.VolleyResponseHandler
import com.ralviria.time_card_android.models.Timesheet
import com.ralviria.time_card_android.utilities.GSONUtility
import com.ralviria.time_card_android.utilities.NotificationUtils
import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService(), VolleyResponseHandler {
    /**
     * Replaced by each showNotificationMessage call; the sound-playing paths create their own
     * local NotificationUtils instead.
     */
    private var notificationUtils: NotificationUtils? = null
    private var applicationClass: ApplicationClass? = null
    private var requestQueue: RequestQueue? = null

    override fun onCreate() {
        // Get application class object to access global methods and variables
        applicationClass = ApplicationClass.instance
        // get main request queue object
        requestQueue = applicationClass!!.getRequestQueue()
        super.onCreate()
    }

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        val refreshedToken = newToken
        // The token is stored before the server update. The update request is not passed the
        // token, so the saved new token already holds refreshedToken when the request is built.
        storeRegIdInPref(refreshedToken)
        sendRegistrationToServer(refreshedToken)

        // Notify UI that registration has completed
        val registrationComplete = Intent("registrationComplete")
        registrationComplete.putExtra("token", refreshedToken)
        // LocalBroadcastManager delivers this only to receivers registered inside this app
        // process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete)
    }

    private fun sendRegistrationToServer(token: String?) {
        // sending firebase token to server
        Log.i("FIREBASE_TAG", "sendRegistrationToServer: " + token!!)
        // If we are updating it; logged out, the token is only stored until the next login sends it
        if (applicationClass!!.isUpdateFirebaseToken() && applicationClass!!.isLoggedIn()) {
            // If either flag is false, nothing is sent and only the log line above results.
            requestUpdateFirebaseToken()
        }
    }

    /**
     * This keeps the previous token in the old slot. For example, if the new slot holds A and
     * token B arrives while logged in with the old-token flag set, then old becomes A and new
     * becomes B. If not logged in, only new becomes B. If the new slot is null while both flags
     * are true, the !! throws.
     */
    private fun storeRegIdInPref(token: String?) {
        if (applicationClass!!.isWithOldFirebaseToken() && applicationClass!!.isLoggedIn()) {
            val newFirebaseToken = applicationClass!!.getNewFirebaseToken()
            applicationClass!!.saveOldFirebaseToken(newFirebaseToken!!)
        }

        applicationClass!!.saveNewFirebaseToken(token!!)
    }

    override fun onMessageReceived(message: RemoteMessage) {

        // If "data" is not valid JSON, or the message has no notification part (the !! below), the
        // exception is logged. Control then falls through to the notification branch.
        if (message.data.isNotEmpty()) {
            try {
                Log.e(TAG, "HANDLE message")
                val jsonObject = JSONObject(message.data["data"])
                handleDataMessage(
                    jsonObject,
                    message.notification!!.title.orEmpty(),
                    message.notification!!.body.orEmpty()
                )
                // Returning here stops a handled data message from also going through
                // handleNotification.
                return
            } catch (e: Exception) {
                Log.e(
                    TAG, "Exception: " + e.message
                )
            }
        }

        // Reached only when the data map is empty or handling the data payload threw.
        if (message.notification != null) {
            Log.e(TAG, "HANDLE NOTIFICATION")
            Log.e(TAG, "Notification Body: " + message.notification!!.title)
            // The notification title, not its body, is what gets broadcast as the "message" extra.
            handleNotification(message.notification!!.title)
        }
    }

    private fun handleNotification(message: String?) {
        // When the app is in the background this does nothing; no tray notification is shown.
        if (!NotificationUtils.isAppIsInBackground(applicationContext)) {
            // app is in foreground, broadcast the push message
            val pushNotification = Intent("pushNotification")
            pushNotification.putExtra("message", message)
            LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification)

            // play notification sound
            val notificationUtils = NotificationUtils(applicationContext)
            notificationUtils.playNotificationSound()
        }
    }

    private fun handleDataMessage(json: JSONObject, title: String, message: String) {
        try {
            val gson = GSONUtility.createGsonBuilder().create()
            // Foreground routing uses exact, case-sensitive title matches. "Timecard Submitted"
            // opens ActivityWeek with ACTIVITY_APPROVAL, "Timecard Returned" opens ActivityWeek
            // with ACTIVITY_TIMESHEET, "Timecard Overdue" opens ActivityMyOverdue, and any other
            // title opens ActivityMainDashboard.
            if (!NotificationUtils.isAppIsInBackground(applicationContext)) {
                if (title == "Timecard Submitted") {
                    // The whole data JSON is deserialized as a Timesheet using the app's GSON
                    // configuration; a mismatch throws and lands in the catch below.
                    val timesheet = gson.fromJson(json.toString(), Timesheet::class.java)
                    // ACTIVITY_APPROVAL and ACTIVITY_TIMESHEET are passed as "activity-type" so
                    // ActivityWeek knows which page it was opened from.
                    goToWeekPage(timesheet, CommonConstants.ACTIVITY_APPROVAL, title, message)
                } else if (title == "Timecard Overdue") {
                    goToPage(ActivityMyOverdue::class.java, title, message)
                } else if (title == "Timecard Returned") {
                    val timesheet = gson.fromJson(json.toString(), Timesheet::class.java)
                    goToWeekPage(timesheet, CommonConstants.ACTIVITY_TIMESHEET, title, message)
                } else {
                    goToPage(ActivityMainDashboard::class.java, title, message)
                }

                // play notification sound
                val notificationUtils = NotificationUtils(applicationContext)
                notificationUtils.playNotificationSound()
            } else {
                Log.e(TAG, "HANDLE BACKGROUND")
                // app is in background, show the notification in notification tray
                val resultIntent = Intent(applicationContext, ActivityMyOverdue::class.java)
                resultIntent.putExtra(FirebaseConstants.PARAM_MESSAGE, "You received timesheet notification.")
                resultIntent.putExtra(FirebaseConstants.PARAM_OBJECT, json.toString())
                resultIntent.putExtra(FirebaseConstants.PARAM_IS_FROM_BACKGROUND, true)
                // show notification message
                showNotificationMessage(
                    applicationContext, title, message, DateHelper.offlineCurrentDate,
                    resultIntent
                )

                // play notification sound
                val notificationUtils = NotificationUtils(applicationContext)
                notificationUtils.playNotificationSound()
            }
        } catch (e: Exception) {
            // A failure here is only logged. No notification is shown, and the message is not
            // retried through handleNotification.
            Log.e(TAG, "Exception: " + e.message)
        }
    }

    /**
     * Despite the name, this does not start ActivityWeek. It only posts a notification whose tap
     * opens it with the timesheet and the originating page type.
     */
    private fun goToWeekPage(timesheet: Timesheet, parentPage: Int, title: String, message: String) {
        val intent = Intent(this, ActivityWeek::class.java)
        intent.putExtra("key-parcelable-timesheet", timesheet)
        intent.putExtra("activity-type", parentPage)

        showNotificationMessage(
            applicationContext, title, message, DateHelper.offlineCurrentDate,
            intent
        )
    }

    /**
     * As with goToWeekPage, cls is only opened when the user taps the posted notification.
     */
    private fun goToPage(cls: Class<*>, title: String, message: String) {
        val intent = Intent(applicationContext, cls)

        showNotificationMessage(
            applicationContext, title, message, DateHelper.offlineCurrentDate,
            intent
        )
    }

    /**
     * Showing notification with text only
     */
    private fun showNotificationMessage(
        context: Context,
        title: String?,
        message: String?,
        timeStamp: String?,
        intent: Intent
    ) {
        notificationUtils = NotificationUtils(context)
        // Assigning flags replaces any flags already on the intent. When opened, the activity
        // starts in a new task, and that task's existing activities are cleared.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Null title, message or timestamp are shown as empty strings.
        notificationUtils!!.showNotificationMessage(title ?: "", message ?: "", timeStamp ?: "", intent)
    }

    /**
     * Showing notification with text and image
     */
    private fun showNotificationMessageWithBigImage(
        context: Context,
        title: String,
        message: String,
        timeStamp: String,
        intent: Intent,
        imageUrl: String
    ) {
        notificationUtils = NotificationUtils(context)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        notificationUtils!!.showNotificationMessage(title, message, timeStamp, intent, imageUrl)
    }

    /**
     * Results from the token update request arrive here; any other request code is ignored.
     */
    override fun onSuccess(requestCode: Int, response: Any) {
        if (requestCode == APIRequestCode.CODE_FIREBASE_UPDATE_TOKEN) {
            Log.i("FIREBASE_TAG", "sendRegistrationToServer: $response")
        }
    }

    /**
     * A failed token update is only logged and never retried from this class.
     */
    override fun onFailed(requestCode: Int, errorMessage: String) {
        if (requestCode == APIRequestCode.CODE_FIREBASE_UPDATE_TOKEN) {
            Log.i("FIREBASE_TAG", "sendRegistrationToServer: $errorMessage")
        }
    }

    // Request for user update firebase token on server to receive firebase notification
    private fun requestUpdateFirebaseToken() {
        // The service passes itself as the handler, so the outcome is reported to onSuccess or
        // onFailed above.
        val updateFirebaseTokenRequest = FirebaseAPI.updateFirebaseToken(
            APIRequestCode.CODE_FIREBASE_UPDATE_TOKEN,
            this
        )
        // The tag lets callers cancel this request through Volley's RequestQueue.cancelAll with
        // the same tag.
        updateFirebaseTokenRequest.tag = "SERVICE-REQUEST-TAG"
        // This relies on onCreate having set requestQueue; otherwise the !! throws.
        requestQueue!!.add(updateFirebaseTokenRequest)
    }

    companion object {
        private val TAG = MyFirebaseMessagingService::class.java.simpleName
    }

}
