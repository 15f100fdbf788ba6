/*
 * A project as Gson reads it; absent fields stay null.
 */
package com.ralviria.time_card_android.models

import com.google.gson.annotations.SerializedName

class Project {
    @SerializedName("id")
    var id: Int? = null

    @SerializedName("project_name")
    var projectName: String? = null
}
