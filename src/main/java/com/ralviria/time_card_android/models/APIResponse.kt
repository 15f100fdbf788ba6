package com.ralviria.time_card_android.models

import com.google.gson.annotations.SerializedName

/**
 * This is the default response object for all backend APIs
 */
class APIResponse<T> {

    /**
     * Gson fills these from the response envelope. A missing key leaves the default, false or
     * null.
     */
    @SerializedName("success")
    var isSuccess: Boolean = false

    @SerializedName("message")
    var message: String? = null

    @SerializedName("data")
    var data: T? = null
}
