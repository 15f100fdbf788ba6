/*
 * Volley reads the form body from getParams, turns the reply bytes into a JSONObject in
 * parseNetworkResponse, and passes that object to the listener in deliverResponse.
 */
package com.ralviria.time_card_android.helpers

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

/**
 * A request that sends the given fields form-encoded and delivers the reply as a JSONObject.
 */
class VolleyPostRequestHelper(
    method: Int,
    url: String,
    private val params: Map<String, String>,
    private val listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener?
) : Request<JSONObject>(method, url, errorListener) {

    override fun getParams(): Map<String, String> {
        return params
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
        return try {
            // The charset comes from the Content-Type header; utf-8 is used when the header names
            // none.
            val json = String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "utf-8")))
            // Cache headers are kept so the queue may cache the reply; a body that is not a JSON
            // object becomes a ParseError for the error listener.
            Response.success(JSONObject(json), HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            Response.error(ParseError(e))
        } catch (e: JSONException) {
            Response.error(ParseError(e))
        }
    }

    override fun deliverResponse(response: JSONObject) {
        listener.onResponse(response)
    }
}
