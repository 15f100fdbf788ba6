/*
 * Tests how session failures reach the user. An expired or unknown access token ends in a
 * session-expired dialog that logs out, while a forbidden reply shows an error dialog and keeps
 * the session. It also checks that a refresh stores a new access token and how
 * ErrorResponseHandler maps HTTP replies to messages. The dialog tests log in, break the token
 * through the backend, and then reopen the dashboard so its requests meet the failure.
 */
package com.ralviria.time_card_android

import android.content.DialogInterface
import com.android.volley.NetworkResponse
import com.android.volley.VolleyError
import com.ralviria.standin.host.Host
import com.ralviria.time_card_android.business.ApplicationClass
import com.ralviria.time_card_android.constants.APIConstants
import com.ralviria.time_card_android.controllers.dashboard.ActivityMainDashboard
import com.ralviria.time_card_android.controllers.login.ActivityLogin
import com.ralviria.time_card_android.dao.SyncDBTransaction
import com.ralviria.time_card_android.interfaces.ErrorResponseHandler
import com.ralviria.time_card_android.interfaces.VolleyResponseHandler
import com.ralviria.time_card_android.models.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class SessionTest : AppTest() {
    private val app get() = ApplicationClass.instance!!

    /** Opens the dashboard again, whose request chain meets the session failure. */
    private fun reopenDashboard(): androidx.appcompat.app.AlertDialog {
        // settle runs the dashboard's requests until the failing reply raises a dialog. The cast
        // below fails if the latest dialog is not an AppCompat AlertDialog.
        Host.launch(ActivityMainDashboard::class.java)
        Host.settle()
        return ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
    }

    private fun shadowTitle(dialog: androidx.appcompat.app.AlertDialog): String {
        // Reads the title view from the AppCompat alert layout, since the dialog offers no getter
        // for its title.
        val title = dialog.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)
        return title!!.text.toString()
    }

    @Test
    fun expiredTokenLeadsToTheLogoutDialogWhichLogsOut() {
        Host.logIn("ben.cruz@example.com", "builder123")
        // All of user 2's access tokens are expired on the server, so the reopened dashboard's
        // first call fails.
        backend.expireAccessTokens(2)
        val dialog = reopenDashboard()
        assertEquals(APIConstants.ERR_SESSION_EXPIRED, shadowTitle(dialog))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // follow returns the next screen that was started. Logging out must open login, clear the
        // logged-in flag and delete the stored User.
        assertTrue(Host.follow() is ActivityLogin)
        assertFalse(app.isLoggedIn())
        assertNull(SyncDBTransaction<User>(app).getFirstObject(User::class.java))
    }

    @Test
    fun unknownTokenLeadsToTheLogoutDialog() {
        Host.logIn("ben.cruz@example.com", "builder123")
        // A token the server never issued produces the same dialog as an expired one.
        app.saveToken("not-a-token")
        assertEquals(APIConstants.ERR_SESSION_EXPIRED, shadowTitle(reopenDashboard()))
    }

    @Test
    fun forbiddenLeadsToTheErrorDialogAndKeepsTheSession() {
        Host.logIn("ben.cruz@example.com", "builder123")
        // Only the next call with this token is refused, so the user stays logged in.
        backend.forbidNextCall(app.getAccessToken())
        val dialog = reopenDashboard()
        assertEquals(APIConstants.ERR_ERROR, shadowTitle(dialog))
        assertEquals(APIConstants.ERR_FORBIDDEN, dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        assertTrue(app.isLoggedIn())
    }

    @Test
    fun refreshTokenSavesTheNewAccessToken() {
        val dashboard = Host.logIn("ben.cruz@example.com", "builder123")
        val old = app.getAccessToken()
        assertNotNull(app.getRefreshToken())
        // The refresh completes asynchronously, so waitUntil polls until the stored access token
        // changes.
        ApplicationClass.refreshToken(dashboard as ActivityMainDashboard)
        Host.waitUntil { app.getAccessToken() != old }
        assertNotEquals(old, app.getAccessToken())
        // the new token is accepted by the server
        Host.launch(ActivityMainDashboard::class.java)
        Host.settle()
        assertTrue(app.isLoggedIn())
    }

    @Test
    fun errorRepliesMapToTheirMessages() {
        val messages = ArrayList<String>()
        // Request code 7 appears in front of every recorded message, showing that the handler
        // passes its own code to onFailed.
        val handler = ErrorResponseHandler(7, object : VolleyResponseHandler {
            override fun onFailed(requestCode: Int, message: String) { messages.add("$requestCode $message") }
            override fun onSuccess(requestCode: Int, `object`: Any) {}
        })
        // Builds an error carrying a response with the given status, an empty body and the given
        // headers.
        fun reply(status: Int, headers: Map<String, String> = emptyMap()) =
            VolleyError(NetworkResponse(status, ByteArray(0), false, 0, headers.map { com.android.volley.Header(it.key, it.value) }))
        // An error with no response maps to the connection-problem message.
        handler.onErrorResponse(VolleyError())
        // 401 gives the session-expired message, while 400 gives the expired-token message.
        handler.onErrorResponse(reply(401))
        handler.onErrorResponse(reply(400))
        handler.onErrorResponse(reply(403))
        // A 302 reports its Location header as the message.
        handler.onErrorResponse(reply(302, mapOf("Location" to "https://elsewhere.example/login")))
        // 500 gives the same connection-problem message as an error with no response.
        handler.onErrorResponse(reply(500))
        assertEquals(listOf(
            "7 " + APIConstants.ERR_CONNECTION_PROBLEM, "7 " + APIConstants.ERR_SESSION_EXPIRED, "7 " + APIConstants.ERR_EXPIRED_TOKEN,
            "7 " + APIConstants.ERR_FORBIDDEN, "7 https://elsewhere.example/login", "7 " + APIConstants.ERR_CONNECTION_PROBLEM), messages)
    }
}
