/*
 * Signs a user in and sends them to the dashboard once the push token is registered with the
 * server. A valid form is posted through the shared Volley queue, and onSuccess stores the token,
 * user, email and device id before sending the Firebase token. Only when that second request
 * succeeds is the saved flag set and the dashboard opened. A later logged-in launch without the
 * flag resumes at the token step.
 */
package com.ralviria.time_card_android.controllers.login

import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.Toast

import com.android.volley.RequestQueue
import com.ralviria.time_card_android.R
import com.ralviria.time_card_android.api.FirebaseAPI
import com.ralviria.time_card_android.api.UserAPI
import com.ralviria.time_card_android.bases.BaseActivity
import com.ralviria.time_card_android.business.ApplicationClass
import com.ralviria.time_card_android.constants.APIConstants
import com.ralviria.time_card_android.constants.APIRequestCode
import com.ralviria.time_card_android.controllers.dashboard.ActivityMainDashboard
import com.ralviria.time_card_android.dao.SyncDBTransaction
import com.ralviria.time_card_android.interfaces.ErrorResponseHandler
import com.ralviria.time_card_android.models.Login
import com.ralviria.time_card_android.models.OAuthentication

import io.realm.RealmObject

import kotlinx.android.synthetic.main.activity_login.*

class ActivityLogin : BaseActivity() {

    private lateinit var applicationClass: ApplicationClass
    private lateinit var requestQueue: RequestQueue
    private lateinit var errorResponseHandler: ErrorResponseHandler
    private lateinit var syncDBTransaction: SyncDBTransaction<RealmObject>

    override fun getLayoutId(): Int = R.layout.activity_login

    // Must run before initViews, which reads applicationClass assigned here.
    override fun initData(data: Intent) {
        applicationClass = ApplicationClass.instance!!
        syncDBTransaction = SyncDBTransaction(applicationContext)
        requestQueue = applicationClass.getRequestQueue()
        errorResponseHandler = ErrorResponseHandler(this)
    }

    override fun initViews() {
        // A logged-in user skips the form: straight to the dashboard if the token was saved,
        // otherwise the token request is retried with the loader shown.
        if (applicationClass.isLoggedIn()) {
            if (applicationClass.isFirebaseTokenSavedToServer()) {
                goToDashboard()
            } else {
                requestSaveFirebaseToken()
            }
        }
        // goToDashboard finishes the activity, but this method keeps running, so the email prefill
        // and click listener are set either way. The stored email is the one typed at the last
        // successful login.
        if (applicationClass.getEmail() != null) {
            etEmail.setText(applicationClass.getEmail())
        }
        setListeners()
    }

    private fun setListeners() {
        btnLogin.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        super.onClick(view)
        when (view.id) {
            R.id.btnLogin -> {
                if (!isValid()) {
                    return
                }
                requestLogin()
            }
        }
    }

    override fun handleCommonAPI(requestCode: Int) {}

    private fun goToDashboard() {
        val intent = Intent(applicationContext, ActivityMainDashboard::class.java)
        startActivity(intent)
        finish()
    }

    private fun isValid(): Boolean {
        when {
            // Email is checked first and the method returns on the first failure, so with both
            // fields empty only the email field shows an error.
            etEmail.text.toString().isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(etEmail.text.toString()).matches() -> {
                etEmail.error = getString(R.string.error_enter_valid_email)
                return false
            }

            etPassword.text.toString().isEmpty() -> {
                etPassword.error = getString(R.string.error_invalid_password)
                return false
            }

            else -> return true
        }
    }

    // The label is set even when hiding, so callers pass an empty string to hide.
    private fun showLoader(isLoading: Boolean, message: String) {
        tvLoaderLabel.text = message
        llLoaderContainer.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    private fun requestLogin() {
        val authentication = OAuthentication()
        authentication.email = etEmail.text.toString()
        authentication.password = etPassword.text.toString()
        authentication.clientSecret = APIConstants.API_SIGN_IN_SECRET_KEY

        val loginLabel = getString(R.string.login_logging_in)
        showLoader(true, loginLabel)

        // The activity is the callback, so the result comes back through onSuccess or onFailed
        // with CODE_LOGIN.
        val request = UserAPI.login(APIRequestCode.CODE_LOGIN, authentication, this)
        request.tag = APIRequestCode.TAG_LOGIN
        requestQueue.add(request)
    }

    private fun requestSaveFirebaseToken() {
        // The error handler is told which request it serves before the request is built with it.
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_FIREBASE_SAVE_TOKEN)

        val request = FirebaseAPI.saveFirebaseToken(
                APIRequestCode.CODE_FIREBASE_SAVE_TOKEN,
                this,
                errorResponseHandler
        )
        // It shares the login tag, so onDestroy cancels this request too.
        request.tag = APIRequestCode.TAG_LOGIN
        val loginLabel = getString(R.string.login_logging_in)
        showLoader(true, loginLabel)
        requestQueue.add(request)
    }


    // The cast and the non-null assertions on access token, user and user id throw if the response
    // lacks any of them. The saved email is the typed text, not a server value.
    private fun handleSuccessfulLogin(any: Any?) {
        val login = any as Login
        saveToken(login)
        val user = login.user!!
        syncDBTransaction.add(user)
        saveUserId(user.id!!)
        saveUserEmail(etEmail.text.toString())

        saveDeviceId()
    }

    private fun saveToken(login: Login) {
        val accessToken = login.accessToken!!
        applicationClass.saveToken(accessToken, login.refreshToken)
    }

    private fun saveUserId(userId: String) {
        applicationClass.saveUserId(userId)
    }

    private fun saveUserEmail(userEmail: String) {
        applicationClass.saveUserEmail(userEmail)
    }

    private fun saveDeviceId() {
        // Falls back to ANDROID_ID when the hardware serial is not available
        val deviceId = if (Build.SERIAL != Build.UNKNOWN) {
            Build.SERIAL
        } else {
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        }
        applicationClass.saveDeviceId(deviceId)
    }

    private fun handleError(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    // Login success chains straight into the token request and keeps the loader up. Only the token
    // step hides it and leaves for the dashboard.
    override fun onSuccess(requestCode: Int, any: Any) {
        if (requestCode == APIRequestCode.CODE_LOGIN) {
            handleSuccessfulLogin(any)
            requestSaveFirebaseToken()
        } else if (requestCode == APIRequestCode.CODE_FIREBASE_SAVE_TOKEN) {
            showLoader(false, "")
            Log.i("FIREBASE_TAG", "sendRegistrationToServer: $any")
            // Marks the token step done; the value is passed as a string, not a Boolean.
            applicationClass.setFirebaseTokenSaved("true")
            goToDashboard()
        }
    }

    override fun handleRefreshToken() {

    }

    override fun handleNotification(message: String) {
    }

    override fun onFailed(requestCode: Int, message: String) {
        super.onFailed(requestCode, message)

        // Both requests fail the same way: a short toast and the loader hidden, leaving the form
        // on screen for another try.
        when (requestCode) {
            APIRequestCode.CODE_LOGIN -> {
                handleError(message)
                showLoader(false, "")
            }
            APIRequestCode.CODE_FIREBASE_SAVE_TOKEN -> {
                handleError(message)
                showLoader(false, "")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancels any pending login or token request so no callback reaches a destroyed activity.
        requestQueue.cancelAll(APIRequestCode.TAG_LOGIN)
    }
}
