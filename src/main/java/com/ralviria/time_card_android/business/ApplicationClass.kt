/*
 * Acts as the app-wide process object. On start it records itself in a static reference, sets up
 * the default Realm database and, when an access token is stored, queues a Firebase token upload.
 * It is also the single gateway to the default SharedPreferences, where sign-in tokens, user and
 * project identifiers, approval flags, Firebase tokens and a user-set hour value are written and
 * read under private keys. Two Volley request queues and an image loader are created lazily and
 * then reused for the life of the process. The static helpers dereference the stored instance, so
 * onCreate must have run before they are called.
 */
package com.ralviria.time_card_android.business

import android.app.Application
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.ImageLoader
import com.android.volley.toolbox.Volley
import com.ralviria.time_card_android.BuildConfig
import com.ralviria.time_card_android.api.FirebaseAPI
import com.ralviria.time_card_android.api.UserAPI
import com.ralviria.time_card_android.constants.APIRequestCode
import com.ralviria.time_card_android.constants.DatabaseConstants
import com.ralviria.time_card_android.customviews.CustomLRUBitmapCache
import com.ralviria.time_card_android.dao.DatabaseMigration
import com.ralviria.time_card_android.interfaces.ErrorResponseHandler
import com.ralviria.time_card_android.interfaces.VolleyResponseHandler
import com.ralviria.time_card_android.models.OAuthentication
import com.ralviria.time_card_android.receivers.ConnectivityReceiver
import io.realm.Realm
import io.realm.RealmConfiguration

/**
 * Implements VolleyResponseHandler so it can pass itself as the handler for its own Firebase token
 * request.
 */
class ApplicationClass : Application(), VolleyResponseHandler{

    /**
     * Created on the first call to getRequestQueue and then reused; it also backs getImageLoader,
     * refreshToken and the Firebase token request.
     */
    private var requestQueueValue : RequestQueue? = null
    /**
     * A separate queue built with an explicit HurlStack, created lazily by getRequestQueueStack
     * and not shared with the image loader.
     */
    private var requestQueueStackValue : RequestQueue? = null
    private var imageLoaderValue : ImageLoader? = null

    override fun onCreate() {
        super.onCreate()

        // This must come first, because requestSaveFirebaseToken and the getters that pass
        // instance as their context dereference it.
        instance = this

        // Realm has to be initialised before a configuration is built and set as the default,
        // hence this order.
        Realm.init(applicationContext)

        setPORealmConfiguration()

        requestSaveFirebaseToken()
    }

    /**
     * Later default Realm instances open the file named by REALM_NAME. When that file carries an
     * older schema version than DatabaseConstants.SCHEMA_VERSION, DatabaseMigration is run to
     * upgrade it.
     */
    private fun setPORealmConfiguration() {
        val realmConfig = RealmConfiguration.Builder()
                .name(REALM_NAME)
                .schemaVersion(DatabaseConstants.SCHEMA_VERSION)
                .migration(DatabaseMigration())
                .build()

        Realm.setDefaultConfiguration(realmConfig)
    }

    /**
     * Receives the result of the Firebase token request started in onCreate; with an empty body,
     * nothing is stored or shown on success.
     */
    override fun onSuccess(requestCode: Int, obj: Any) {
    }

    /**
     * Failures of that same request arrive here and are dropped in the same way.
     */
    override fun onFailed(requestCode: Int, message: String) {
    }

    fun getRequestQueue(): RequestQueue {
        if (requestQueueValue == null) {
            requestQueueValue = Volley.newRequestQueue(applicationContext)
        }

        // The !! cannot throw here because the branch above has just filled the field.
        return requestQueueValue!!
    }

    /**
     * Follows the same lazy pattern as getRequestQueue, but the queue is built over a HurlStack,
     * so its HTTP stack is fixed rather than chosen by Volley.
     */
    fun getRequestQueueStack(): RequestQueue {
        if (requestQueueStackValue == null) {
            requestQueueStackValue = Volley.newRequestQueue(applicationContext, HurlStack())
        }

        return requestQueueStackValue!!
    }

    /**
     * Writes synchronously with commit, so a following getAccessToken sees the new value at once.
     * For example, with "r1" stored, saveToken("a2") stores "a2" as the access token and writes
     * "r1" back as the refresh token.
     */
    fun saveToken(accessToken: String, refreshToken: String? = null) {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        //  Save to preferences

        val editor: SharedPreferences.Editor = sharedPrefs.edit()
        editor.putString(ACCESS_TOKEN, accessToken)
        // A reply's refresh token replaces the stored one; without one the stored value is kept.
        editor.putString(REFRESH_TOKEN, refreshToken ?: getRefreshToken())
        editor.commit()
    }

    fun saveNewFirebaseToken(token: String) {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor: SharedPreferences.Editor = sharedPrefs.edit()
        editor.putString(NEW_FIREBASE_TOKEN, token)
        editor.commit()
    }

    fun saveIsApprover(isApprover: Boolean) {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor: SharedPreferences.Editor = sharedPrefs.edit()
        editor.putBoolean(IS_APPROVER, isApprover)
        editor.commit()
    }

    /**
     * Stores the flag that getHasToRefresh reads back; that getter reports false when nothing was
     * saved or after deleteTokens has removed it.
     */
    fun hasToRefresh(somethingNew: Boolean) {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor: SharedPreferences.Editor = sharedPrefs.edit()
        editor.putBoolean(HAS_TO_REFRESH, somethingNew)
        editor.commit()
    }

    /**
     * Stores the flag read by isFromApproval, which defaults to false; deleteTokens leaves this
     * key in place.
     */
    fun isFromApprovalProcess(fromApproval: Boolean) {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor: SharedPreferences.Editor = sharedPrefs.edit()
        editor.putBoolean(IS_FROM_APPROVAL_PROCESS, fromApproval)
        editor.commit()
    }

    /**
     * Only the presence of the old-token key is checked, so the result is true once
     * saveOldFirebaseToken has stored any string.
     */
    fun isUpdateFirebaseToken(): Boolean {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        return sharedPrefs.contains(OLD_FIREBASE_TOKEN)
    }

    /**
     * Reports whether saveNewFirebaseToken has written a value under the new-token key, whatever
     * its content.
     */
    fun isWithOldFirebaseToken(): Boolean {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        return sharedPrefs.contains(NEW_FIREBASE_TOKEN)
    }

    /**
     * Returns true as soon as setFirebaseTokenSaved has written anything, because the stored
     * string itself is never compared.
     */
    fun isFirebaseTokenSavedToServer(): Boolean {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        return sharedPrefs.contains(IS_TOKEN_SAVED)
    }

    /**
     * getBoolean falls back to false when no flag is stored, so the value returned is never null.
     */
    fun isApprover(): Boolean? {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(instance)
        return sharedPrefs.getBoolean(IS_APPROVER,false)
    }

    fun getHasToRefresh(): Boolean {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(instance)
        return sharedPrefs.getBoolean(HAS_TO_REFRESH, false)
    }

    fun getAccessToken(): String? {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(instance)
        return sharedPrefs.getString(ACCESS_TOKEN, null)
    }

    fun getRefreshToken(): String? {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        return sharedPrefs.getString(REFRESH_TOKEN, null)
    }

    fun getNewFirebaseToken(): String? {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(instance)
        return sharedPrefs.getString(NEW_FIREBASE_TOKEN, null)
    }

    fun isFromApproval(): Boolean {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(instance)
        return sharedPrefs.getBoolean(IS_FROM_APPROVAL_PROCESS, false)
    }

    fun saveUserSetHour(setHour: Int) {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor: SharedPreferences.Editor = sharedPrefs.edit()
        editor.putInt(USER_SET_HOUR, setHour)
        editor.commit()
    }

    /**
     * Returns 40 when no value has been saved, including after deleteTokens has removed it.
     */
    fun getUserSetHour(): Int {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(instance)
        return sharedPrefs.getInt(USER_SET_HOUR, 40)
    }

    fun getOldFirebaseToken(): String? {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(instance)
        return sharedPrefs.getString(OLD_FIREBASE_TOKEN, null)
    }

    fun saveOldFirebaseToken(token: String) {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor: SharedPreferences.Editor = sharedPrefs.edit()
        editor.putString(OLD_FIREBASE_TOKEN, token)
        editor.commit()
    }

    /**
     * Writes only the project ID; any project name stored earlier by the two-argument overload is
     * left untouched.
     */
    fun saveProjectId(projectId: String) {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor: SharedPreferences.Editor = sharedPrefs.edit()
        editor.putString(PROJECT_ID, projectId)
        editor.commit()
    }

    fun getSavedDeviceId(): String? {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(instance)
        return sharedPrefs.getString(DEVICE_ID, null)
    }

    fun saveDeviceId(deviceId: String) {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor: SharedPreferences.Editor = sharedPrefs.edit()
        editor.putString(DEVICE_ID, deviceId)
        editor.commit()
    }

    fun saveUserId(userId: String) {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor: SharedPreferences.Editor = sharedPrefs.edit()
        editor.putString(USER_ID, userId)
        editor.commit()
    }

    fun getSavedUserId(): String? {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(instance)
        return sharedPrefs.getString(USER_ID, null)
    }

    /**
     * Stores the name and the ID in one commit, so both keys change together.
     */
    fun saveProjectId(projectName: String, projectId: String) {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor: SharedPreferences.Editor = sharedPrefs.edit()
        editor.putString(PROJECT_NAME, projectName)
        editor.putString(PROJECT_ID, projectId)
        editor.commit()
    }

    fun saveUserEmail(userEmail: String) {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor: SharedPreferences.Editor = sharedPrefs.edit()
        editor.putString(USER_EMAIL, userEmail)
        editor.commit()
    }

    fun getEmail(): String? {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(instance)
        return sharedPrefs.getString(USER_EMAIL, null)
    }

    fun getProjectId(): String? {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(instance)
        return sharedPrefs.getString(PROJECT_ID, null)
    }

    fun getProjectName(): String? {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(instance)
        return sharedPrefs.getString(PROJECT_NAME, null)
    }

    /**
     * Uses apply, so the disk write happens in the background. isFirebaseTokenSavedToServer still
     * sees the key at once because the in-memory preferences are updated immediately.
     */
    fun setFirebaseTokenSaved(isSaved: String) {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(instance)
        val editor: SharedPreferences.Editor = sharedPrefs.edit()
        editor.putString(IS_TOKEN_SAVED, isSaved)
        editor.apply()
    }

    /**
     * Stores a string set under a key chosen by the caller, to be read back with
     * getSingleColumnList. Like setFirebaseTokenSaved, it writes with apply rather than commit.
     */
    fun saveArrayListSet(key: String, set: Set<String>) {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(instance)
        val editor: SharedPreferences.Editor = sharedPrefs.edit()
        editor.putStringSet(key, set)
        editor.apply()
    }

    /**
     * Being logged in means only that the access token key exists; deleteTokens removes that key
     * and so ends the session locally.
     */
    fun isLoggedIn(): Boolean {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        return sharedPrefs.contains(ACCESS_TOKEN)
    }

    /**
     * Returns null when the key is absent; otherwise it returns the set stored by
     * saveArrayListSet.
     */
    fun getSingleColumnList(type: String): Set<String>? {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        return when (sharedPrefs.contains(type)) {

            true -> sharedPrefs.getStringSet(type, null)
            else -> null
        }
    }

    /**
     * Clears sign-in and per-user data one key at a time, each removal with its own commit and
     * only when the key is present. Device ID, email, both Firebase tokens and the
     * approval-process flag are not touched and survive this call.
     */
    fun deleteTokens() {
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        if (sharedPrefs.contains(ACCESS_TOKEN)) {
            val editor: SharedPreferences.Editor = sharedPrefs.edit()
            editor.remove(ACCESS_TOKEN)
            editor.commit()
        }

        if (sharedPrefs.contains(REFRESH_TOKEN)) {
            val editor: SharedPreferences.Editor = sharedPrefs.edit()
            editor.remove(REFRESH_TOKEN)
            editor.commit()
        }

        if (sharedPrefs.contains(IS_APPROVER)) {
            val editor: SharedPreferences.Editor = sharedPrefs.edit()
            editor.remove(IS_APPROVER)
            editor.commit()
        }

        if (sharedPrefs.contains(HAS_TO_REFRESH)) {
            val editor: SharedPreferences.Editor = sharedPrefs.edit()
            editor.remove(HAS_TO_REFRESH)
            editor.commit()
        }

        if (sharedPrefs.contains(USER_SET_HOUR)) {
            val editor: SharedPreferences.Editor = sharedPrefs.edit()
            editor.remove(USER_SET_HOUR)
            editor.commit()
        }

        if (sharedPrefs.contains(PROJECT_ID)) {
            val editor: SharedPreferences.Editor = sharedPrefs.edit()
            editor.remove(PROJECT_ID)
            editor.commit()
        }

        if (sharedPrefs.contains(PROJECT_NAME)) {
            val editor: SharedPreferences.Editor = sharedPrefs.edit()
            editor.remove(PROJECT_NAME)
            editor.commit()
        }

        if (sharedPrefs.contains(USER_ID)) {
            val editor: SharedPreferences.Editor = sharedPrefs.edit()
            editor.remove(USER_ID)
            editor.commit()
        }
    }

    companion object {
        var instance : ApplicationClass? = null
            private set
        val REQUEST_CODE_REFRESH_TOKEN = 404

        private val ACCESS_TOKEN = "accessToken"
        private val NEW_FIREBASE_TOKEN = "newFirebaseToken"
        private val OLD_FIREBASE_TOKEN = "oldFirebaseToken"
        private val REFRESH_TOKEN = "refreshToken"
        private val MT_REALM_NAME = "myMTRealm.realm"
        private val REALM_NAME = "myrealm.realm"
        private val IS_APPROVER = "is_approver"
        private val HAS_TO_REFRESH = "has_to_refresh"
        private val USER_SET_HOUR = "user-set-hour"
        private val DEVICE_ID = "device_id"
        private val USER_ID = "userId"
        private val USER_EMAIL = "user_email"
        private val PROJECT_NAME = "selectedProjectName"
        private val PROJECT_ID = "selectedProjectId"
        private val IS_TOKEN_SAVED = "isTokenSaved"
        private val IS_FROM_APPROVAL_PROCESS = "is_from_approval_process"

        /**
         * Requires onCreate to have run, since instance!! throws otherwise. It packs the value
         * from getRefreshSecretKey with the stored refresh and access tokens into an
         * OAuthentication and queues UserAPI.refreshToken on the shared queue. Success and failure
         * both reach the caller's handler, tagged with CODE_REFRESH_TOKEN.
         */
        fun refreshToken(handler: VolleyResponseHandler) {
            val instance = ApplicationClass.instance
            val oAuthentication = OAuthentication()
            oAuthentication.clientSecret = getRefreshSecretKey()

            oAuthentication.refreshToken = instance!!.getRefreshToken()
            oAuthentication.accessToken = instance.getAccessToken()

            instance.getRequestQueue().add(
                    UserAPI
                            .refreshToken(
                                    APIRequestCode.CODE_REFRESH_TOKEN,
                                    oAuthentication,
                                    handler,
                                    ErrorResponseHandler(APIRequestCode.CODE_REFRESH_TOKEN, handler)
                            )
            )
        }

        fun getRefreshSecretKey() : String {
            return "REFRESH_SECRET_KEY_PLACEHOLDER"
        }

        fun getSignInSecretKey() : String {
            return "SIGN_IN_SECRET_KEY_PLACEHOLDER"
        }

        /**
         * The server and image hosts both come from BuildConfig, so they are fixed for each build.
         */
        fun getDomain() : String {
            return BuildConfig.SERVER_URL
        }

        fun getImageDomain() : String{
            return BuildConfig.IMAGE_URL
        }
    }

    /**
     * Built lazily over the shared getRequestQueue queue with a CustomLRUBitmapCache; every later
     * call reuses the same loader and cache.
     */
    fun getImageLoader(): ImageLoader {
        if (imageLoaderValue == null) {
            imageLoaderValue = ImageLoader(getRequestQueue(), CustomLRUBitmapCache())
        }

        return imageLoaderValue as ImageLoader
    }

    /**
     * Only forwards to ConnectivityReceiver's static setter, so the listener is held there and not
     * in this object.
     */
    fun setConnectivityListener(listener : ConnectivityReceiver.ConnectivityReceiverListener) {
        ConnectivityReceiver.setConnectivityReceiverListener(listener)
    }

    /**
     * Runs from onCreate and only when an access token is stored. This object is both the success
     * handler and the ErrorResponseHandler's target, so because its callbacks are empty, the
     * outcome of the upload is not acted on.
     */
    private fun requestSaveFirebaseToken() {
        if (instance!!.isLoggedIn()) {
            instance!!.getRequestQueue().add(
                    FirebaseAPI
                            .saveFirebaseToken(
                                    APIRequestCode.CODE_FIREBASE_SAVE_TOKEN,
                                    this,
                                    ErrorResponseHandler(APIRequestCode.CODE_FIREBASE_SAVE_TOKEN, this)
                            )
            )
        }
    }
}
