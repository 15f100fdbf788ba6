/*
 * Builds Volley POST requests for four server endpoints: references, setup tasks, projects and an
 * app version check. Each method formats a URL from APIConstants.DOMAIN and two path segments,
 * sends the stored access token as a form parameter, and sets a retry policy before returning the
 * request; nothing here adds it to a queue. Each reply is parsed into an APIResponse envelope. On
 * success its data is mapped to a model and passed to the VolleyResponseHandler with the caller's
 * requestCode; otherwise the server message goes to onFailed, while transport errors reach the
 * supplied error listener.
 */
package com.ralviria.time_card_android.api

import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralviria.time_card_android.business.ApplicationClass
import com.ralviria.time_card_android.constants.APIConstants
import com.ralviria.time_card_android.helpers.VolleyPostRequestHelper
import com.ralviria.time_card_android.interfaces.VolleyResponseHandler
import com.ralviria.time_card_android.models.APIResponse
import com.ralviria.time_card_android.models.Project
import com.ralviria.time_card_android.models.Reference
import com.ralviria.time_card_android.models.SetUpTaskParent
import com.ralviria.time_card_android.models.Update
import com.ralviria.time_card_android.utilities.GSONUtility
import com.ralviria.time_card_android.utilities.SocketTimeOut

object CommonAPI {
    fun getReferences(
        requestCode: Int,
        responseHandler: VolleyResponseHandler,
        errorListener: Response.ErrorListener
    ): Request<*> {
        // The !! throws a NullPointerException if ApplicationClass has no instance yet, and the
        // one on the token does the same when no access token is stored, so these calls need a
        // logged-in session.
        val applicationClass = ApplicationClass.instance!!
        // The URL is DOMAIN, then General, then getReferences, joined by slashes.
        val url = String.format("%s/%s/%s", APIConstants.DOMAIN, "General", "getReferences")

        val params = HashMap<String, String>()
        params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = applicationClass.getAccessToken()!!

        val jsonObjRequest = VolleyPostRequestHelper(Request.Method.POST,
            url,
            params,
            Response.Listener { response ->

                val apiResponse = GSONUtility.createGsonBuilder().create().fromJson(
                    response.toString(),
                    APIResponse::class.java
                )

                // A reply that parses but reports isSuccess false is a server-side refusal and
                // goes to onFailed; HTTP and timeout errors never reach this listener and are left
                // to errorListener.
                if (apiResponse.isSuccess) {
                    // The envelope's data was parsed without a target type, so it is serialised
                    // back to JSON with a plain Gson and parsed again into Reference with the
                    // configured builder.
                    val reference = GSONUtility.createGsonBuilder().create().fromJson(
                        Gson().toJson(apiResponse.data), Reference::class.java
                    )
                    responseHandler.onSuccess(requestCode, reference)
                } else {
                    // A null message becomes an empty string, so onFailed always receives non-null
                    // text.
                    responseHandler.onFailed(requestCode, apiResponse.message ?: "")
                }
            }, errorListener )
        // The shared SocketTimeOut policy replaces Volley's default timeout and retry settings on
        // every request built here.
        jsonObjRequest.retryPolicy = SocketTimeOut.retryPolicy
        return jsonObjRequest
    }


    fun requestGetSetupTask(
        requestCode: Int,
        responseHandler: VolleyResponseHandler,
        errorListener: Response.ErrorListener
    ): Request<*> {
        val applicationClass = ApplicationClass.instance!!
        // Unlike the General endpoints, the setup endpoints sit under a nested path, giving
        // DOMAIN/new_building/time_card/SetupController/getTasks.
        val url = String.format(
            "%s/%s/%s",
            APIConstants.DOMAIN,
            "new_building/time_card/SetupController",
            "getTasks"
        )

        val params = HashMap<String, String>()
        params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = applicationClass.getAccessToken()!!

        val jsonObjRequest = VolleyPostRequestHelper(Request.Method.POST,
            url,
            params,
            Response.Listener { response ->

                val apiResponse = GSONUtility.createGsonBuilder().create().fromJson(
                    response.toString(),
                    APIResponse::class.java
                )

                // Same envelope handling as getReferences, but data becomes a single
                // SetUpTaskParent.
                if (apiResponse.isSuccess) {
                    val setupTaskParent = GSONUtility.createGsonBuilder().create().fromJson(
                        Gson().toJson(apiResponse.data), SetUpTaskParent::class.java
                    )
                    responseHandler.onSuccess(requestCode, setupTaskParent)
                } else {
                    responseHandler.onFailed(requestCode, apiResponse.message ?: "")
                }
            }, errorListener )
        jsonObjRequest.retryPolicy = SocketTimeOut.retryPolicy
        return jsonObjRequest
    }

    fun requestGetProject(
        requestCode: Int,
        responseHandler: VolleyResponseHandler,
        errorListener: Response.ErrorListener
    ): Request<*> {
        val applicationClass = ApplicationClass.instance!!
        val url = String.format(
            "%s/%s/%s",
            APIConstants.DOMAIN,
            "new_building/time_card/SetupController",
            "getProjects"
        )

        val params = HashMap<String, String>()
        params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = applicationClass.getAccessToken()!!

        val jsonObjRequest = VolleyPostRequestHelper(Request.Method.POST,
            url,
            params,
            Response.Listener { response ->

                val apiResponse = GSONUtility.createGsonBuilder().create().fromJson(
                    response.toString(),
                    APIResponse::class.java
                )

                if (apiResponse.isSuccess) {
                    // The anonymous TypeToken keeps the ArrayList<Project> element type past
                    // erasure; passing ArrayList::class.java alone would leave Gson without the
                    // element type, yielding generic maps instead of Project objects.
                    val projectsList =
                        GSONUtility.createGsonBuilder().create().fromJson<ArrayList<Project>>(
                            Gson().toJson(apiResponse.data),
                            object : TypeToken<ArrayList<Project>>() {}.type
                        )
                    responseHandler.onSuccess(requestCode, projectsList)
                } else {
                    responseHandler.onFailed(requestCode, apiResponse.message ?: "")
                }
            }, errorListener )
        jsonObjRequest.retryPolicy = SocketTimeOut.retryPolicy
        return jsonObjRequest
    }

    fun checkVersionUpdate(
        requestCode: Int,
        responseHandler: VolleyResponseHandler,
        errorListener: Response.ErrorListener
    ): Request<*> {
        val applicationClass = ApplicationClass.instance!!
        val url = String.format(
            "%s/%s/%s",
            APIConstants.DOMAIN,
            "General",
            "isMobileUpdated"
        )

        val params = HashMap<String, String>()
        params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = applicationClass.getAccessToken()!!
        // Besides the token, the version check sends the module name, version code and platform
        // value taken from APIConstants.
        params["module"] = APIConstants.MODULE_NAME
        params["version_number"] = APIConstants.VERSION_CODE
        params["platform"] = APIConstants.HEADER_VALUE_PLATFORM

        val jsonObjRequest = VolleyPostRequestHelper(Request.Method.POST,
            url,
            params,
            Response.Listener { response ->

                val apiResponse = GSONUtility.createGsonBuilder().create().fromJson(
                    response.toString(),
                    APIResponse::class.java
                )

                if (apiResponse.isSuccess) {
                    // The decoded Update is handed on as is; nothing here decides whether an
                    // update is needed, that is left to the handler.
                    val version = GSONUtility.createGsonBuilder().create().fromJson(
                        Gson().toJson(apiResponse.data), Update::class.java
                    )
                    responseHandler.onSuccess(requestCode, version)
                } else {
                    responseHandler.onFailed(requestCode, apiResponse.message ?: "")
                }
            }, errorListener )
        jsonObjRequest.retryPolicy = SocketTimeOut.retryPolicy
        return jsonObjRequest
    }
}
