/*
 * Gson fills departments from the reply's list; each Department has only an id and a name, null
 * when missing.
 */
package com.ralviria.time_card_android.models

import com.google.gson.annotations.SerializedName

/**
 * The getReferences and getDepartments reply.
 */
class Reference {
    @SerializedName("departments")
    var departments: List<Department>? = null

    class Department {
        @SerializedName("id")
        var id: Int? = null

        @SerializedName("name")
        var name: String? = null
    }
}
