/*
 * Holds one task with its project, filled by Gson and handed between screens as a Parcelable.
 */
package com.ralviria.time_card_android.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A task that can be added to a timesheet, with the project it belongs to.
 */
class SetUpTask() : Parcelable {
    @SerializedName("id")
    var id: Int? = null

    @SerializedName("task")
    var taskName: String? = null

    @SerializedName("project_id")
    var projectId: Int? = null

    @SerializedName("project_name")
    var projectName: String? = null

    /**
     * Chosen in the task selection list; not sent by the server.
     */
    var isSelected: Boolean = false

    /**
     * Reads fields in the same order writeToParcel writes them, so changing one side alone
     * scrambles the fields; readValue lets a null id come back as null, which readInt could not.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readValue(Int::class.java.classLoader) as? Int
        taskName = parcel.readString()
        projectId = parcel.readValue(Int::class.java.classLoader) as? Int
        projectName = parcel.readString()
        // isSelected travels as one byte: 1 for true, 0 for false.
        isSelected = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue rather than writeInt, so a null id or projectId survives the trip.
        parcel.writeValue(id)
        parcel.writeString(taskName)
        parcel.writeValue(projectId)
        parcel.writeString(projectName)
        parcel.writeByte(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this companion by the name CREATOR to rebuild tasks and arrays of them.
     */
    companion object CREATOR : Parcelable.Creator<SetUpTask> {
        override fun createFromParcel(parcel: Parcel): SetUpTask {
            return SetUpTask(parcel)
        }

        override fun newArray(size: Int): Array<SetUpTask?> {
            return arrayOfNulls(size)
        }
    }
}
