/*
 * Holds the access token, refresh token and user that Gson parses from the matching JSON keys.
 */
package com.ralviria.time_card_android.models

import com.google.gson.annotations.SerializedName

class Login {
    @SerializedName("access_token")
    var accessToken: String? = null

    @SerializedName("refresh_token")
    var refreshToken: String? = null

    @SerializedName("user")
    var user: User? = null
}
