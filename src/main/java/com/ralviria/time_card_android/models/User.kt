package com.ralviria.time_card_android.models

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * The logged-in user from the login reply, kept in the store for the dashboard.
 */
open class User : RealmObject() {
    @PrimaryKey
    @SerializedName("id")
    var id: String? = null

    @SerializedName("first_name")
    var firstName: String? = null

    @SerializedName("last_name")
    var lastName: String? = null

    @SerializedName("email")
    var email: String? = null
}
