package com.ralviria.time_card_android.models

/**
 * This is the OAuth model to send to backend for token generation
 */
class OAuthentication {
    /**
     * There are no SerializedName annotations, so Gson would use the camelCase property names as
     * keys.
     */
    var grantType: String? = null
    var email: String? = null
    var password: String? = null
    var clientId: String? = null
    var clientSecret: String? = null
    var accessToken: String? = null
    var refreshToken: String? = null
}
