/*
 * Gson maps a response's content, new and old version and success, all as nullable strings; it is
 * not Parcelable.
 */
package com.ralviria.time_card_android.models

import com.google.gson.annotations.SerializedName

class Update {

    @SerializedName("content")
    var content: String? = null
    @SerializedName("new_version")
    var newVersion: String? = null
    @SerializedName("old_version")
    var oldVersion: String? = null
    @SerializedName("success")
    var success: String? = null

}
