package com.ralviria.time_card_android.models

import com.google.gson.annotations.SerializedName

/**
 * The getTasks reply: the tasks assigned to the user.
 */
class SetUpTaskParent {
    @SerializedName("assigned")
    var assigned: List<SetUpTask>? = null
}
