/*
 * Builds Volley POST requests for signing in with email, password and client secret, and for
 * refreshing an access token, both on the auth path under APIConstants.DOMAIN. On success the
 * reply's data field is turned into a Login and passed to the VolleyResponseHandler. A reply
 * flagged unsuccessful passes on its message instead, or an empty string. Requests are returned
 * unsent and use SocketTimeOut's retry policy.
 */
package com.ralviria.time_card_android.api

import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.Gson
import com.ralviria.time_card_android.constants.APIConstants
import com.ralviria.time_card_android.helpers.VolleyPostRequestHelper
import com.ralviria.time_card_android.interfaces.VolleyResponseHandler
import com.ralviria.time_card_android.models.APIResponse
import com.ralviria.time_card_android.models.Login
import com.ralviria.time_card_android.models.OAuthentication
import com.ralviria.time_card_android.utilities.GSONUtility
import com.ralviria.time_card_android.utilities.SocketTimeOut

object UserAPI {

    /**
     * All three OAuthentication fields must be non-null, or a !! throws before the request is
     * built.
     */
    fun login(requestCode: Int, oAuth: OAuthentication, responseHandler: VolleyResponseHandler): Request<*> {
        val url = String.format("%s/%s/%s", APIConstants.DOMAIN, APIConstants.LOGIN_API_AUTH, APIConstants.LOGIN_API_LOGIN)
        val params = HashMap<String, String>().apply {
            put(APIConstants.LOGIN_PARAM_EMAIL, oAuth.email!!)
            put(APIConstants.LOGIN_PARAM_PASSWORD, oAuth.password!!)
            put(APIConstants.LOGIN_PARAM_CLIENT_SECRET, oAuth.clientSecret!!)
        }
        val postRequest = VolleyPostRequestHelper(Request.Method.POST, url, params,
                Response.Listener {
                    val gson = GSONUtility.createGsonBuilder().create()
                    val response = gson.fromJson(it.toString(), APIResponse::class.java)
                    if (response.isSuccess) {
                        // Data is serialized back to JSON and read again with the configured Gson,
                        // so it maps onto Login whatever generic form it was parsed into inside
                        // APIResponse.
                        val login = gson.fromJson(Gson().toJson(response.data), Login::class.java)
                        responseHandler.onSuccess(requestCode, login)
                    } else
                        responseHandler.onFailed(requestCode, response.message ?: "")
                },
                Response.ErrorListener {
                    // Volley leaves networkResponse null when no HTTP reply arrived, for example
                    // on a timeout. Only a 401 reply counts as wrong credentials, so a 500 reply
                    // is reported as a connection problem, the same as no reply at all.
                    if (it.networkResponse == null)
                        responseHandler.onFailed(requestCode, APIConstants.ERROR_CONNECTION_PROBLEM)
                    else if (it.networkResponse.statusCode == 401)
                        responseHandler.onFailed(requestCode, APIConstants.ERR_WRONG_USERNAME_PASSWORD)
                    else
                        responseHandler.onFailed(requestCode, APIConstants.ERROR_CONNECTION_PROBLEM)
                })
        postRequest.retryPolicy = SocketTimeOut.retryPolicy
        return postRequest
    }

    /**
     * Exchanges the current access token and client secret for a new Login. HTTP failures, such as
     * a rejected token, go to errorListener rather than responseHandler.
     */
    fun refreshToken(requestCode: Int, oAuth: OAuthentication, responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {
        val url = String.format("%s/%s/%s", APIConstants.DOMAIN, APIConstants.LOGIN_API_AUTH, APIConstants.LOGIN_API_REFRESH_TOKEN)
        val params = HashMap<String, String>().apply {
            put(APIConstants.LOGIN_PARAM_ACCESS_TOKEN, oAuth.accessToken!!)
            put(APIConstants.LOGIN_PARAM_CLIENT_SECRET, oAuth.clientSecret!!)
        }
        val postRequest = VolleyPostRequestHelper(Request.Method.POST, url, params,
                Response.Listener {
                    val gson = GSONUtility.createGsonBuilder().create()
                    val response = gson.fromJson(it.toString(), APIResponse::class.java)
                    if (response.isSuccess) {
                        val login = gson.fromJson(Gson().toJson(response.data), Login::class.java)
                        responseHandler.onSuccess(requestCode, login)
                    } else
                        responseHandler.onFailed(requestCode, response.message ?: "")
                },
                errorListener)
        postRequest.retryPolicy = SocketTimeOut.retryPolicy
        return postRequest
    }

}
