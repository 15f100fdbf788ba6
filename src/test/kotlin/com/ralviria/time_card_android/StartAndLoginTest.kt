/*
 * Drives the app's start and login flow through the splash screen and the login form against the
 * backend, then checks what the application saved and what the backend recorded. Each test either
 * starts with Host.firstStart() or logs in through Host.logIn. It then reads the result from the
 * activity that Host.follow() returns, from the application's saved-session getters, and from
 * backend.state(). In this file backend.state() is only read or changed inside a synchronized
 * block on that same object. Notification taps are simulated by launching the splash screen with
 * an intent that carries a message id and optional title and data extras.
 */
package com.ralviria.time_card_android

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.ralviria.standin.host.Host
import com.ralviria.time_card_android.business.ApplicationClass
import com.ralviria.time_card_android.controllers.dashboard.ActivityMainDashboard
import com.ralviria.time_card_android.controllers.login.ActivityLogin
import com.ralviria.time_card_android.controllers.login.ActivitySplashScreen
import com.ralviria.time_card_android.controllers.myOverdue.ActivityMyOverdue
import com.ralviria.time_card_android.controllers.week.ActivityWeek
import com.ralviria.time_card_android.dao.SyncDBTransaction
import com.ralviria.time_card_android.models.Timesheet
import com.ralviria.time_card_android.models.User
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class StartAndLoginTest : AppTest() {
    /**
     * A getter, not a stored value, so each use reads the current application singleton; the !!
     * makes a test fail at once if no instance exists.
     */
    private val app get() = ApplicationClass.instance!!

    /**
     * Both fields are set before the click, so the login button checks the values just typed;
     * later calls on the same page overwrite the earlier text.
     */
    private fun typeAndLogin(login: ActivityLogin, email: String, password: String) {
        login.findViewById<EditText>(R.id.etEmail).setText(email)
        login.findViewById<EditText>(R.id.etPassword).setText(password)
        login.findViewById<Button>(R.id.btnLogin).performClick()
    }

    @Test
    fun firstStartOpensLogin() {
        Host.firstStart()
        Host.launch(ActivitySplashScreen::class.java)
        assertTrue(Host.follow() is ActivityLogin)
    }

    @Test
    fun loginSavesTheSessionSendsThePushTokenAndOpensTheDashboard() {
        // Counts the open Realm instances before logging in; the count is compared again after the
        // dashboard opens.
        val openRealms = Realm.getGlobalInstanceCount(Realm.getDefaultConfiguration()!!)
        val dashboard = Host.logIn("ben.cruz@example.com", "builder123")

        assertTrue(dashboard is ActivityMainDashboard)
        assertTrue(app.isLoggedIn())
        assertEquals("2", app.getSavedUserId())
        assertEquals("ben.cruz@example.com", app.getEmail())
        assertEquals("a1b2c3d4e5f60789", app.getSavedDeviceId())
        assertTrue(app.isFirebaseTokenSavedToServer())
        val user = SyncDBTransaction<User>(app).getFirstObject(User::class.java)!!
        assertEquals("Ben", user.firstName)
        // The user is looked up by the same id string that getSavedUserId() returned above.
        assertTrue(SyncDBTransaction<User>(app).isExisting(User::class.java, "2"))
        // the store closes every instance it opened for the login and the dashboard
        assertEquals(openRealms, Realm.getGlobalInstanceCount(Realm.getDefaultConfiguration()!!))
        // The token the backend holds for user 2 must be the one the app currently has, so the
        // send used the current token.
        synchronized(backend.state()) {
            assertTrue(backend.state().users.first { it.id == 2 }.pushTokens.contains(app.getNewFirebaseToken()))
        }
        // the next start skips the form
        Host.launch(ActivitySplashScreen::class.java)
        assertTrue(Host.follow() is ActivityMainDashboard)
    }

    @Test
    fun fieldChecksSendNothing() {
        Host.firstStart()
        val login = Host.launch(ActivityLogin::class.java)
        // An address without an @ gets the email error and sends nothing.
        typeAndLogin(login, "not-an-email", "x")
        assertEquals(login.getString(R.string.error_enter_valid_email), login.findViewById<EditText>(R.id.etEmail).error)
        // An empty email gets the same email error as a malformed one.
        typeAndLogin(login, "", "x")
        assertEquals(login.getString(R.string.error_enter_valid_email), login.findViewById<EditText>(R.id.etEmail).error)
        // With a valid email, an empty password moves the error to the password field.
        typeAndLogin(login, "ben.cruz@example.com", "")
        assertEquals(login.getString(R.string.error_invalid_password), login.findViewById<EditText>(R.id.etPassword).error)
        // Lets time pass so that a request started by any of the three clicks could complete
        // before the checks below.
        Host.idleFor(300)
        assertFalse(app.isLoggedIn())
        // No activity was started, so none of the three clicks left the login page.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun wrongCredentialsShowTheRefusal() {
        Host.firstStart()
        val login = Host.launch(ActivityLogin::class.java)
        typeAndLogin(login, "ben.cruz@example.com", "wrong")
        // The refusal arrives later as a toast, so the test waits until a toast exists before
        // comparing its text.
        Host.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("WRONG USERNAME/PASSWORD", ShadowToast.getTextOfLatestToast())
        assertFalse(app.isLoggedIn())
    }

    @Test
    fun savedEmailIsPrefilledAfterLogout() {
        val dashboard = Host.logIn("ben.cruz@example.com", "builder123") as ActivityMainDashboard
        dashboard.logout()
        // After logout the next started page is the login form, not the splash screen.
        val login = Host.follow() as ActivityLogin
        assertFalse(app.isLoggedIn())
        // The email stays saved and prefilled even though the session is cleared.
        assertEquals("ben.cruz@example.com", login.findViewById<EditText>(R.id.etEmail).text.toString())
    }

    /**
     * Every intent built here carries a message id. Title and data are added only when non-null,
     * so the last cases reach the splash screen without those keys.
     */
    private fun splashFromNotification(title: String?, data: String?): Any? {
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivitySplashScreen::class.java)
        intent.putExtra("google.message_id", "m1")
        if (title != null) intent.putExtra("title", title)
        if (data != null) intent.putExtra("data", data)
        Host.launch(ActivitySplashScreen::class.java, intent)
        return Host.follow()
    }

    @Test
    fun tappedNotificationsOpenTheirPage() {
        Host.logIn("ben.cruz@example.com", "builder123")
        // The data extra is a timesheet in JSON. Its id 5 is expected back in the parcelable the
        // week page receives.
        val sheet = """{"id": 5, "start": "2026-12-05", "end": "2026-12-11", "status": "Returned"}"""

        // The title picks the page. Returned opens the week page with activity type 203, Submitted
        // opens it with 204, Overdue opens the overdue list, and any other title or no title opens
        // the dashboard.
        val returned = splashFromNotification("Timecard Returned", sheet) as ActivityWeek
        assertEquals(203, returned.intent.getIntExtra("activity-type", 0))
        assertEquals(5, returned.intent.getParcelableExtra<Timesheet>("key-parcelable-timesheet")!!.id)
        val submitted = splashFromNotification("Timecard Submitted", sheet) as ActivityWeek
        assertEquals(204, submitted.intent.getIntExtra("activity-type", 0))
        assertTrue(splashFromNotification("Timecard Overdue", null) is ActivityMyOverdue)
        assertTrue(splashFromNotification("Something else", null) is ActivityMainDashboard)
        assertTrue(splashFromNotification(null, null) is ActivityMainDashboard)
    }

    @Test
    fun startWhileLoggedInSendsThePushTokenAgain() {
        Host.logIn("ben.cruz@example.com", "builder123")
        // Clears user 2's tokens so that only a new send can make the list non-empty again.
        synchronized(backend.state()) { backend.state().users.first { it.id == 2 }.pushTokens.clear() }
        // Runs the application's startup again while the session is still saved.
        app.onCreate()
        // The token send finishes later, so the test polls the backend under its lock instead of
        // asserting once.
        Host.waitUntil { synchronized(backend.state()) { backend.state().users.first { it.id == 2 }.pushTokens.isNotEmpty() } }
        assertNotNull(app.getAccessToken())
    }
}
