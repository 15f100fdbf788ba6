/*
 * Maps a Volley request failure to one onFailed call on the wrapped VolleyResponseHandler, tagged
 * with the stored request code. When there is no network response, the failure is reported as a
 * connection problem; otherwise the HTTP status picks the message.
 */
package com.ralviria.time_card_android.interfaces

import com.android.volley.Response
import com.android.volley.VolleyError
import com.ralviria.time_card_android.constants.APIConstants

/**
 * This is the api error response class
 */
class ErrorResponseHandler : Response.ErrorListener {

    //Actual handler
    private val responseHandler: VolleyResponseHandler

    //Requested API requestCode to return for identifier
    private var requestCode: Int = 0

    constructor(responseHandler: VolleyResponseHandler){
        this.responseHandler = responseHandler
    }

    /**
     * The one-argument constructor leaves requestCode at 0. Whatever code is set when Volley calls
     * onErrorResponse is the one reported, so setRequestCode must run before the request fails.
     */
    constructor(requestCode: Int, responseHandler: VolleyResponseHandler) {
        this.requestCode = requestCode
        this.responseHandler = responseHandler
    }

    fun setRequestCode(requestCode: Int) {
        this.requestCode = requestCode
    }

    override fun onErrorResponse(error: VolleyError) {
        // A null networkResponse means no HTTP reply arrived, so there is no status code to check.
        if (error.networkResponse == null) {
            responseHandler.onFailed(requestCode, APIConstants.ERR_CONNECTION_PROBLEM)
            return
        }

        if (error.networkResponse.statusCode == 401) {
            responseHandler.onFailed(requestCode, APIConstants.ERR_SESSION_EXPIRED)
        } else if (error.networkResponse.statusCode == 400) {
            responseHandler.onFailed(requestCode, APIConstants.ERR_EXPIRED_TOKEN)
        } else if (error.networkResponse.statusCode == 403) {
            responseHandler.onFailed(requestCode, APIConstants.ERR_FORBIDDEN)
        } else if (error.networkResponse.statusCode == 301 || error.networkResponse.statusCode == 302 || error.networkResponse.statusCode == 303) {
            // For 301, 302 or 303 the message is the value of the Location header rather than an
            // error constant.
            responseHandler.onFailed(requestCode, error.networkResponse.headers!!["Location"]!!)
        } else {
            // Any other status, for example 500, falls back to the connection-problem message.
            responseHandler.onFailed(requestCode, APIConstants.ERR_CONNECTION_PROBLEM)
        }
    }
}
