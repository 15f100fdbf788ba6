/*
 * Builds Volley POST requests that update, save or delete the app's Firebase token on the server.
 * Each request carries the stored access token and module "timecard", with values read from
 * ApplicationClass.instance. A reply is parsed into APIResponse and reported to the caller's
 * VolleyResponseHandler under the given requestCode. The requests are only returned, so the caller
 * must add them to a Volley queue before anything is sent. updateFirebaseToken handles transport
 * errors itself, while save and delete hand them to the caller's listener.
 */
package com.ralviria.time_card_android.api

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.ServerError
import com.ralviria.time_card_android.business.ApplicationClass
import com.ralviria.time_card_android.constants.APIConstants
import com.ralviria.time_card_android.helpers.VolleyPostRequestHelper
import com.ralviria.time_card_android.interfaces.VolleyResponseHandler
import com.ralviria.time_card_android.models.APIResponse
import com.ralviria.time_card_android.utilities.GSONUtility
import com.ralviria.time_card_android.utilities.SocketTimeOut

object FirebaseAPI {

    /**
     * Sends both the new and the old Firebase token so the server can replace one with the other.
     * The access token and both tokens must be non-null, or a !! throws a NullPointerException
     * before any request is built.
     */
    fun updateFirebaseToken(requestCode: Int, responseHandler: VolleyResponseHandler): Request<*> {
        val instance = ApplicationClass.instance!!
        val url = String.format("%s/%s/%s", APIConstants.DOMAIN, APIConstants.FIREBASE_MOBILE, "updateFirebaseToken")
        val params = HashMap<String, String>().apply {
            put(APIConstants.LOGIN_PARAM_ACCESS_TOKEN, instance.getAccessToken()!!)
            put("module", "timecard")
            put("new_token", instance.getNewFirebaseToken()!!)
            put("old_token", instance.getOldFirebaseToken()!!)
        }
        val postRequest = VolleyPostRequestHelper(Request.Method.POST, url, params,
                Response.Listener {
                    // The whole reply body is read as an APIResponse, and its isSuccess flag, not
                    // the HTTP status, decides which handler method runs.
                    val gson = GSONUtility.createGsonBuilder().create()
                    val response = gson.fromJson(it.toString(), APIResponse::class.java)
                    // The server's message is passed on for both outcomes, empty when it has none.
                    if (response.isSuccess)
                        responseHandler.onSuccess(requestCode, response.message ?: "")
                    else
                        responseHandler.onFailed(requestCode, response.message ?: "")
                },
                Response.ErrorListener {
                    // A ServerError is reported as ERR_OFFLINE_MODE and any other VolleyError as
                    // ERROR_CONNECTION_PROBLEM, so the handler sees only these two codes for
                    // transport failures.
                    if (it is ServerError)
                        responseHandler.onFailed(requestCode, APIConstants.ERR_OFFLINE_MODE)
                    else
                        responseHandler.onFailed(requestCode, APIConstants.ERROR_CONNECTION_PROBLEM)
                })
        // The shared SocketTimeOut policy replaces the request's default timeout and retry
        // settings.
        postRequest.retryPolicy = SocketTimeOut.retryPolicy
        return postRequest
    }

    /**
     * Registers the current token under the key "token". Transport errors go only to errorListener
     * and never reach responseHandler.
     */
    fun saveFirebaseToken(requestCode: Int, responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {
        val instance = ApplicationClass.instance!!
        val url = String.format("%s/%s/%s", APIConstants.DOMAIN, APIConstants.FIREBASE_MOBILE, "saveFirebaseToken")
        val params = HashMap<String, String>().apply {
            put(APIConstants.LOGIN_PARAM_ACCESS_TOKEN, instance.getAccessToken()!!)
            put("module", "timecard")
            put("token", instance.getNewFirebaseToken()!!)
        }
        val postRequest = VolleyPostRequestHelper(Request.Method.POST, url, params,
                Response.Listener {
                    val gson = GSONUtility.createGsonBuilder().create()
                    val response = gson.fromJson(it.toString(), APIResponse::class.java)
                    if (response.isSuccess)
                        responseHandler.onSuccess(requestCode, response.message ?: "")
                    else
                        responseHandler.onFailed(requestCode, response.message ?: "")
                },
                errorListener)
        postRequest.retryPolicy = SocketTimeOut.retryPolicy
        return postRequest
    }

    /**
     * Takes the same parameters as saveFirebaseToken, so the token removed is the one from
     * getNewFirebaseToken, not the old one.
     */
    fun deleteFirebaseToken(requestCode: Int, responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {
        val instance = ApplicationClass.instance!!
        val url = String.format("%s/%s/%s", APIConstants.DOMAIN, APIConstants.FIREBASE_MOBILE, "deleteFirebaseToken")
        val params = HashMap<String, String>().apply {
            put(APIConstants.LOGIN_PARAM_ACCESS_TOKEN, instance.getAccessToken()!!)
            put("module", "timecard")
            put("token", instance.getNewFirebaseToken()!!)
        }
        val postRequest = VolleyPostRequestHelper(Request.Method.POST, url, params,
                Response.Listener {
                    val gson = GSONUtility.createGsonBuilder().create()
                    val response = gson.fromJson(it.toString(), APIResponse::class.java)
                    if (response.isSuccess)
                        responseHandler.onSuccess(requestCode, response.message ?: "")
                    else
                        responseHandler.onFailed(requestCode, response.message ?: "")
                },
                errorListener)
        postRequest.retryPolicy = SocketTimeOut.retryPolicy
        return postRequest
    }

}
