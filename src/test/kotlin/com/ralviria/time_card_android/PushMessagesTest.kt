/*
 * Tests how the app handles push tokens and incoming push messages under Robolectric. Token tests
 * check which token is stored as new and which as old, and whether the server's token set is
 * replaced. Message tests read the notification posted under id 100, the intent its tap starts,
 * the local broadcasts sent, and how many media players have started. deviceWithSound runs before
 * each test, so a sound can play and every player the app creates is captured in players.
 */
package com.ralviria.time_card_android

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ralviria.standin.host.Host
import com.ralviria.time_card_android.business.ApplicationClass
import com.ralviria.time_card_android.controllers.dashboard.ActivityMainDashboard
import com.ralviria.time_card_android.controllers.login.ActivityLogin
import com.ralviria.time_card_android.controllers.myOverdue.ActivityMyOverdue
import com.ralviria.time_card_android.controllers.week.ActivityWeek
import com.ralviria.time_card_android.models.Timesheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer

class PushMessagesTest : AppTest() {
    private val app get() = ApplicationClass.instance!!
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the system notification manager, used to fetch posted notifications by id and to
     * count them.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    /**
     * Filled by the create listener registered in deviceWithSound. JUnit makes a fresh test
     * instance per test, so the list starts empty each time.
     */
    private val players = mutableListOf<MediaPlayer>()
    /**
     * Data payload shared by the message tests: a sheet with id 5 and status Submitted, as JSON
     * text.
     */
    private val sheet = """{"id": 5, "start": "2026-12-05", "end": "2026-12-11", "status": "Submitted"}"""

    /** The device has a notification sound and its volume up; every player the app makes is kept. */
    @Before
    fun deviceWithSound() {
        // Any data source reports a 500 ms duration and no preparation delay, so players can
        // prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        // The flags argument is 0, so no volume UI is raised while the ring stream is set to 5.
        context.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
    }

    /**
     * Counts only the players that are in STARTED state; a player that was created but never
     * started adds nothing.
     */
    private fun soundsPlayed() = players.count { shadowOf(it).state == ShadowMediaPlayer.State.STARTED }

    /** The intent that a tap on the posted notification starts. */
    private fun postedIntent(): Intent =
        shadowOf(notifications.getNotification(100).contentIntent).savedIntent

    /**
     * Registers a local receiver for the action and returns the list it fills. Local broadcasts
     * may arrive later on the main looper, so callers poll the list with waitUntil. These
     * receivers are never unregistered.
     */
    private fun broadcasts(action: String, extra: String): MutableList<String?> {
        val got = mutableListOf<String?>()
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) { got.add(intent.getStringExtra(extra)) }
        }, IntentFilter(action))
        return got
    }

    @Test
    fun newTokenKeepsTheEarlierOneAndSwapsThePairOnTheServer() {
        Host.logIn("ben.cruz@example.com", "builder123")
        // The token stored at login should become the old token once a new one arrives.
        val earlier = app.getNewFirebaseToken()!!
        // The receiver is registered before delivery, so the registration broadcast cannot be
        // missed.
        val registered = broadcasts("registrationComplete", "token")

        Host.deliverToken("token-2")
        // settle lets the token update reach the server before the server state is read.
        Host.settle()

        assertEquals("token-2", app.getNewFirebaseToken())
        assertEquals(earlier, app.getOldFirebaseToken())
        synchronized(backend.state()) {
            // The server now keeps only the new token for user 2; the earlier one is gone.
            assertEquals(setOf("token-2"), backend.state().users.first { it.id == 2 }.pushTokens)
        }
        Host.waitUntil { registered == listOf("token-2") }
        // once logged out, a later token is only stored
        app.deleteTokens()
        // After deleteTokens, the next token is read back straight after delivery, with no settle
        // in between.
        Host.deliverToken("token-3")
        assertEquals("token-3", app.getNewFirebaseToken())
    }

    @Test
    fun withoutASessionANewTokenIsOnlyStored() {
        // firstStart leaves no session, so no token is moved to the old slot.
        Host.firstStart()
        Host.deliverToken("token-2")
        Host.settle()
        assertEquals("token-2", app.getNewFirebaseToken())
        assertNull(app.getOldFirebaseToken())
    }

    @Test
    fun submittedSheetInTheForegroundPostsANotificationOpeningItsWeek() {
        // No process list is set, so the delivery is handled on the foreground path and the app
        // posts the notification itself.
        Host.deliverMessage(mapOf("data" to sheet), "Timecard Submitted", "Ben submitted his week")

        val notification = notifications.getNotification(100)
        assertEquals("Timecard Submitted", shadowOf(notification).contentTitle)
        assertEquals("Ben submitted his week", shadowOf(notification).contentText)
        val intent = postedIntent()
        assertEquals(ActivityWeek::class.java.name, intent.component!!.className)
        // The Submitted title opens the week page with activity type 204, and the sheet id there
        // is parsed from the data JSON.
        assertEquals(204, intent.getIntExtra("activity-type", 0))
        assertEquals(5, intent.getParcelableExtra<Timesheet>("key-parcelable-timesheet")!!.id)
        assertEquals(1, soundsPlayed())
    }

    @Test
    fun foregroundTitlesChooseThePage() {
        // The title picks the target: Timecard Returned opens the week page with type 203,
        // Timecard Overdue opens My Overdue, and Approved opens the dashboard.
        Host.deliverMessage(mapOf("data" to sheet), "Timecard Returned", "Returned")
        assertEquals(203, postedIntent().getIntExtra("activity-type", 0))
        assertEquals(ActivityWeek::class.java.name, postedIntent().component!!.className)
        // An empty JSON object still counts as data, so a notification is still posted.
        Host.deliverMessage(mapOf("data" to "{}"), "Timecard Overdue", "Overdue")
        assertEquals(ActivityMyOverdue::class.java.name, postedIntent().component!!.className)
        Host.deliverMessage(mapOf("data" to "{}"), "Approved", "Approved")
        assertEquals(ActivityMainDashboard::class.java.name, postedIntent().component!!.className)
        // One sound plays per message, and each notification is read back under the same id, 100.
        assertEquals(3, soundsPlayed())
    }

    @Test
    fun inTheBackgroundADataMessageGoesToTheTrayOpeningMyOverdue() {
        // another app is in front; this one's process is cached
        val other = RunningAppProcessInfo().apply { pkgList = arrayOf("com.example.other") }
        // Together with the other app's process listed first, a cached process for this package
        // makes the app look like it is in the background.
        val ours = RunningAppProcessInfo().apply {
            importance = RunningAppProcessInfo.IMPORTANCE_CACHED
            pkgList = arrayOf(context.packageName)
        }
        shadowOf(context.getSystemService(ActivityManager::class.java)).setProcesses(listOf(other, ours))
        // Listens for the foreground broadcast so the test can show that the background path never
        // sends it.
        val pushed = broadcasts("pushNotification", "message")

        Host.deliverMessage(mapOf("data" to sheet), "Timecard Submitted", "Ben submitted his week")
        val intent = postedIntent()
        // In the background, a tap opens My Overdue with the background flag set and the raw data
        // JSON passed as the object extra.
        assertEquals(ActivityMyOverdue::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("is-from-background", false))
        assertEquals(5, JSONObject(intent.getStringExtra("object")!!).getInt("id"))
        assertEquals(1, soundsPlayed())

        // a notification-only message is left to the system tray
        Host.deliverMessage(emptyMap(), "Reminder", "Fill in your week")
        // Advances the clock so any broadcast would have arrived. None does, and the sound count
        // stays at one.
        Host.idleFor(100)
        assertTrue(pushed.isEmpty())
        assertEquals(1, soundsPlayed())
    }

    @Test
    fun notificationOnlyMessageReachesTheOpenScreen() {
        Host.logIn("ben.cruz@example.com", "builder123")
        // While logged in, a message without data goes to the open screen. waitUntil polls until
        // that screen has written the expected FIREBASE_TAG log line.
        Host.deliverMessage(emptyMap(), "Reminder", "Fill in your week")
        Host.waitUntil { ShadowLog.getLogsForTag("FIREBASE_TAG").any { it.msg == "Reminderbase" } }
        // A notification-only message in the foreground still plays the sound once.
        assertEquals(1, soundsPlayed())
    }

    @Test
    fun malformedDataFallsThroughToTheNotificationPath() {
        val pushed = broadcasts("pushNotification", "message")
        // Data that is not JSON falls back to the notification path: the title is broadcast and
        // nothing is posted to the tray.
        Host.deliverMessage(mapOf("data" to "not json"), "Timecard Submitted", "Ben submitted his week")
        Host.waitUntil { pushed == listOf("Timecard Submitted") }
        assertEquals(0, notifications.size())
        // a notification with a body but no title is broadcast too
        Host.deliverMessage(emptyMap(), null, "Fill in your week")
        Host.waitUntil { pushed == listOf("Timecard Submitted", null) }
    }

    @Test
    fun aScreenGoneWithoutFinishHearsNoMorePushes() {
        Host.firstStart()
        // setup runs the login screen through create, start and resume, which is when it registers
        // its push receiver.
        val screen = Robolectric.buildActivity(ActivityLogin::class.java).setup()
        // how many open screens hear a push (earlier tests' screens are still open)
        fun hearing(): Int {
            ShadowLog.clear()
            LocalBroadcastManager.getInstance(context).sendBroadcastSync(Intent("pushNotification"))
            return ShadowLog.getLogsForTag("FIREBASE_TAG").size
        }
        val withScreen = hearing()
        // Destroying the screen without finish must still unregister it, so the count drops by
        // exactly one.
        screen.destroy()
        assertEquals(withScreen - 1, hearing())
    }

    @Test
    fun everyScreenClearsTheTray() {
        Host.deliverMessage(mapOf("data" to "{}"), "Timecard Overdue", "Overdue")
        // The delivered message leaves one notification in the tray.
        assertEquals(1, notifications.size())
        Host.firstStart()
        // Launching a screen, here the login screen after firstStart, cancels the posted
        // notifications.
        Host.launch(ActivityLogin::class.java)
        assertEquals(0, notifications.size())
    }
}
