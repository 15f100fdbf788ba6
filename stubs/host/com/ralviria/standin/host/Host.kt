// Host that runs the app under Robolectric (the start command and the tests): launches activities
// as the system would, follows the ones the app starts, waits for the app's HTTP replies, plays
// FCM's part (delivering push tokens and messages) and saves what the screen shows.
package com.ralviria.standin.host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.ralviria.time_card_android.R
import com.ralviria.time_card_android.controllers.login.ActivitySplashScreen
import org.robolectric.RuntimeEnvironment
import com.android.volley.RequestQueue
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.ralviria.time_card_android.business.ApplicationClass
import com.ralviria.time_card_android.services.MyFirebaseMessagingService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

object Host {
    private var trackedQueue: RequestQueue? = null
    private val pendingRequests = AtomicInteger()

    /**
     * Counts the app's requests from queued to finished, so a run can wait for them.
     */
    private fun trackRequests() {
        val queue = ApplicationClass.instance!!.getRequestQueue()
        if (queue === trackedQueue) return
        trackedQueue = queue
        pendingRequests.set(0)
        queue.addRequestEventListener { _, event ->
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) pendingRequests.incrementAndGet()
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) pendingRequests.decrementAndGet()
        }
    }

    /**
     * Waits until every request the app has queued, and those queued from their replies, is done.
     */
    fun settle(timeoutMs: Long = 10000) {
        trackRequests()
        waitUntil(timeoutMs) { pendingRequests.get() == 0 }
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T {
        trackRequests()
        val start = intent ?: Intent(RuntimeEnvironment.getApplication(), cls)
        return Robolectric.buildActivity(cls, start).setup().get()
    }

    /**
     * Starts the next activity of the app's that it asked for, or returns null when it asked for none.
     */
    fun follow(): Activity? {
        shadowOf(Looper.getMainLooper()).idle()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent = app.nextStartedActivity ?: return null
        // system screens (such as the permission request) are not the app's to follow
        while (intent.component == null) intent = app.nextStartedActivity ?: return null
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return launch(cls, intent)
    }

    /**
     * Runs the main looper until the condition holds, so replies from the network arrive.
     */
    fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /**
     * Runs the main looper for a while, so a chain of requests can settle.
     */
    fun idleFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * What the device and FCM do at the app's first start: the device has its id, FCM delivers
     * this install's new push token.
     */
    fun firstStart() {
        val app = RuntimeEnvironment.getApplication()
        trackRequests()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789")
        deliverToken(UUID.randomUUID().toString())
    }

    /**
     * What FCM does when it gives this install a (new) push token: the instance id hands it out and
     * the app's messaging service is told.
     */
    fun deliverToken(token: String) {
        FirebaseInstanceId.getInstance().token = token
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken(token)
    }

    /**
     * What FCM does when a message is pushed to this install: the app's messaging service gets it.
     */
    fun deliverMessage(data: Map<String, String>, title: String?, body: String?) {
        val notification = if (title == null && body == null) null else RemoteMessage.Notification(title, body)
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(data, notification))
    }

    /**
     * From a first start through the login screen to the screen that opens after logging in.
     */
    fun logIn(email: String, password: String): Activity {
        firstStart()
        launch(ActivitySplashScreen::class.java)
        val login = follow()!!
        login.findViewById<EditText>(R.id.etEmail).setText(email)
        login.findViewById<EditText>(R.id.etPassword).setText(password)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        var next: Activity? = null
        waitUntil { next = follow(); next != null }
        settle()
        return next!!
    }

    fun screenshot(activity: Activity, file: File) {
        val view: View = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
