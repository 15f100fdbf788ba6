/*
 * Base for the app's screens, which fixes the startup order (intent data first, then the layout,
 * then views) and runs the slide transitions on entry and on finish. It owns a local broadcast
 * receiver for push notifications, which is registered in onCreate and unregistered in finish and
 * onDestroy. Failed API calls are routed by their error message to a logout dialog, a
 * forbidden-error dialog or the subclass's handleCommonAPI. The logout paths clear the stored
 * tokens and the User table, then open the login screen.
 */
package com.ralviria.time_card_android.bases

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ralviria.time_card_android.R
import com.ralviria.time_card_android.business.ApplicationClass
import com.ralviria.time_card_android.constants.APIConstants
import com.ralviria.time_card_android.constants.APIRequestCode
import com.ralviria.time_card_android.constants.FirebaseConstants
import com.ralviria.time_card_android.controllers.login.ActivityLogin
import com.ralviria.time_card_android.dao.SyncDBTransaction
import com.ralviria.time_card_android.interfaces.VolleyResponseHandler
import com.ralviria.time_card_android.models.Login
import com.ralviria.time_card_android.models.User
import com.ralviria.time_card_android.utilities.NotificationUtils

/**
 * Subclasses supply the layout, view setup, intent parsing, notification handling and the
 * follow-ups to a token refresh or an ordinary API failure; onClick is an empty default for them
 * to override.
 */
abstract class BaseActivity : AppCompatActivity(), View.OnClickListener, VolleyResponseHandler {

    private val animationEnter = R.anim.anim_slide_in_left
    private val animationExit = R.anim.anim_slide_out_right
    private var imageFileName: String? = null
    /**
     * Set on the first expired-token failure and never cleared here, so later expired-token
     * failures on this instance do nothing at all.
     */
    private var isRetrievingToken = false // flag to avoid retrieving token twice in async
    private var registrationBroadcastReceiver: BroadcastReceiver? = null

    /**
     * Holds the request code whose expired-token failure opened the logout dialog; subclasses can
     * read it but only onFailed writes it.
     */
    var currentRequest: Int = 0
        private set

    protected abstract fun getLayoutId(): Int

    protected abstract fun initViews()

    protected abstract fun initData(data: Intent)

    protected abstract fun handleRefreshToken()

    protected abstract fun handleCommonAPI(requestCode: Int)

    override fun onClick(view: View) {
    }

    /**
     * initData runs before setContentView, so a subclass must not touch views there; initViews
     * runs once the layout is inflated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        getData()
        setContentView(getLayoutId())
        initViews()
        // The receiver must be built before the two registerReceiver calls below, because the !!
        // would throw on a null field.
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left)
        // Firebase
        // Create Receiver to handle notification broadcasts
        initBroadCast()
        // Register application to eligible broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationBroadcastReceiver!!, IntentFilter("registrationComplete"))
        // One receiver is registered under two filters; the single unregister in finish or
        // onDestroy removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationBroadcastReceiver!!, IntentFilter("pushNotification"))
        // Clear notifications from the notification tray
        NotificationUtils.clearNotifications(applicationContext)
    }

    override fun onDestroy() {
        // Also when the activity goes without finish, e.g. on rotation or system teardown
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationBroadcastReceiver!!)
        super.onDestroy()
    }

    /**
     * Passes the launching intent to the subclass.
     */
    private fun getData() {
        // get data from intent
        initData(intent)
    }

    /**
     * Receives a fixed reminder text, not the message extra from the broadcast.
     */
    protected abstract fun handleNotification(message: String)

    // app compat activity specific methods
    fun showViews(view: View) {

        // Set the content view to 0% opacity but visible, so that it is visible
        // (but fully transparent) during the animation.
        view.alpha = 0f
        view.visibility = View.VISIBLE

        // Animate the content view to 100% opacity, and clear any animation
        // listener set on the view.
        view.animate()
            .alpha(1f)
            .setDuration(300)
            .setListener(null)
    }

    /**
     * The end listener set here stays on the view's animator, which is why showViews passes null;
     * otherwise a later fade-in would end by setting the view GONE again.
     */
    fun hideViews(view: View) {

        // Animate the loading view to 0% opacity. After the animation ends,
        // set its visibility to GONE as an optimization step (it won't
        // participate in layout passes, etc.)
        view.animate()
            .alpha(0f)
            .setDuration(300)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.visibility = View.GONE
                }
            })
    }

    private fun initBroadCast() {
        // Reacts only to the pushNotification action; registrationComplete broadcasts reach it but
        // fall through.
        registrationBroadcastReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // checking for type intent filter; registration needs no handling here
                if (intent.action != "registrationComplete" && intent.action == "pushNotification") {
                    // new push notification is received
                    val bundle = Bundle()
                    val msg = intent.getStringExtra(FirebaseConstants.PARAM_MESSAGE)
                    bundle.putString(FirebaseConstants.PARAM_MESSAGE, msg)
                    // Missing extra reads as false.
                    val isFromBackground: Boolean = intent.getBooleanExtra(FirebaseConstants.PARAM_IS_FROM_BACKGROUND, false)
                    bundle.putBoolean(FirebaseConstants.PARAM_IS_FROM_BACKGROUND, isFromBackground)
                    val obj: String? = intent.getStringExtra(FirebaseConstants.PARAM_OBJECT)
                    bundle.putString(FirebaseConstants.PARAM_OBJECT, obj)
                    // If the message extra is absent, msg is null and the log line reads
                    // "nullbase".
                    Log.i("FIREBASE_TAG", msg + "base")
                    handleNotification("You Received timesheet reminder.")
                }
            }
        }
    }

    /**
     * Unregisters after super.finish, then plays the reverse of the entry slide: in from the left,
     * out to the right.
     */
    override fun finish() {
        super.finish()
        // Unregister the notification receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationBroadcastReceiver!!)
        overridePendingTransition(animationEnter, animationExit)
    }

    /**
     * Only the refresh-token code is handled here; any other success is ignored unless a subclass
     * overrides this method.
     */
    override fun onSuccess(requestCode: Int, `object`: Any) {
        if (requestCode == APIRequestCode.CODE_REFRESH_TOKEN)
            handleSuccessfulRefreshToken(`object`)
    }

    private fun handleDownloadImage(`object`: Any) {
    }

    private fun handleDownloadDocuments(`object`: Any) {
    }

    /**
     * Matching ignores case. For example, the first expired-token failure for request 5 stores 5,
     * sets the flag and shows the logout dialog. A second one matches the outer branch but skips
     * the inner one, so nothing happens and handleCommonAPI is not called. Any message other than
     * the three known errors goes to handleCommonAPI.
     */
    override fun onFailed(requestCode: Int, message: String) {
        if (message.equals(APIConstants.ERR_EXPIRED_TOKEN, ignoreCase = true)) {
            if (!this.isRetrievingToken) {
                currentRequest = requestCode
                isRetrievingToken = true
                showLogoutDialog()
                return
            }
        } else if (message.equals(APIConstants.ERR_SESSION_EXPIRED, ignoreCase = true))
            showLogoutDialog()
        else if (message.equals(APIConstants.ERR_FORBIDDEN, ignoreCase = true))
            showErrorDialog()
        else
            handleCommonAPI(requestCode)
    }

    private fun handleSuccessfulRefreshToken(`object`: Any) {
        // Update new access token
        val login = `object` as Login
        ApplicationClass.instance!!.saveToken(login.accessToken!!, login.refreshToken)
        // Lets the subclass continue only after the new tokens are saved.
        handleRefreshToken()
    }

    /**
     * Not cancelable, so the Logout button is the only way out. Tokens are deleted in the button
     * handler and again inside logout.
     */
    private fun showLogoutDialog() {
        AlertDialog.Builder(this)
            .setTitle(APIConstants.ERR_SESSION_EXPIRED)
            .setMessage(APIConstants.ERR_CONNECTION_PROBLEM)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.logout)) { _, _ ->
                ApplicationClass.instance!!.deleteTokens()
                deleteDB()
                logout()
            }
            .show()
    }

    /**
     * User-initiated and cancelable through the Cancel button; confirming runs deleteDB and then
     * logout.
     */
    fun showLogoutAccountDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.logout))
            .setMessage("Are you sure you want to logout? All of your data will be deleted.")
            .setCancelable(false)
            .setPositiveButton(getString(R.string.logout)) { _, _ ->
                deleteDB()
                logout()
            }
            .setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
            .show()
    }


    /**
     * Used for the forbidden error; it can be dismissed with OK, by back or by an outside tap.
     */
    private fun showErrorDialog() {
        AlertDialog.Builder(this)
            .setTitle(APIConstants.ERR_ERROR)
            .setMessage(APIConstants.ERR_FORBIDDEN)
            .setCancelable(true)
            .setPositiveButton(getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * A plain informational dialog with OK.
     */
    fun showDialogMessage(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton(getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Not cancelable, so OK is the only way out, and it also calls onBackPressed to leave the
     * current screen.
     */
    fun showDismissDialogMessage(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                dialog.dismiss()
                onBackPressed()
            }
            .show()
    }

    /**
     * Because finish runs here, the receiver is unregistered and the exit slide plays as the login
     * screen opens.
     */
    fun logout() {
        ApplicationClass.instance!!.deleteTokens()
        val intent = Intent(this, ActivityLogin::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Called synchronously from the dialog button handlers and removes every User record through
     * SyncDBTransaction.
     */
    fun deleteDB() {
        SyncDBTransaction<User>(applicationContext).deleteAll(User::class.java)
    }
}
