/*
 * Models a note record with ids, comment text, author details, and project and task names; Gson
 * fills it from the JSON keys, and it moves between Android components as a Parcelable. Int fields
 * go through writeValue and readValue so missing ids stay null, while text fields use writeString.
 */
package com.ralviria.time_card_android.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * This is Timesheet task related Notes object class
 */
class Notes() : Parcelable {
    @SerializedName("id")
    var id: Int? = null

    @SerializedName("parent_id")
    var parentId: Int? = null

    @SerializedName("child_id")
    var childId: Int? = null

    @SerializedName("comments")
    var comments: String? = null

    @SerializedName("created_by")
    var createdBy: Int? = null

    @SerializedName("created_date")
    var createdDate: String? = null

    /**
     * isDeleted is an Int, not a Boolean, and is parcelled like the other nullable Ints.
     */
    @SerializedName("is_deleted")
    var isDeleted: Int? = null

    @SerializedName("created_by_name")
    var createdByName: String? = null

    @SerializedName("project_name")
    var projectName: String? = null

    @SerializedName("task")
    var task: String? = null

    /**
     * Reads must follow writeToParcel exactly across all ten fields, which mix value reads and
     * string reads; swapping any two would shift every later field.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readValue(Int::class.java.classLoader) as? Int
        parentId = parcel.readValue(Int::class.java.classLoader) as? Int
        childId = parcel.readValue(Int::class.java.classLoader) as? Int
        comments = parcel.readString()
        createdBy = parcel.readValue(Int::class.java.classLoader) as? Int
        createdDate = parcel.readString()
        isDeleted = parcel.readValue(Int::class.java.classLoader) as? Int
        createdByName = parcel.readString()
        projectName = parcel.readString()
        task = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeValue(parentId)
        parcel.writeValue(childId)
        parcel.writeString(comments)
        parcel.writeValue(createdBy)
        parcel.writeString(createdDate)
        parcel.writeValue(isDeleted)
        parcel.writeString(createdByName)
        parcel.writeString(projectName)
        parcel.writeString(task)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * createFromParcel hands off to the parcel constructor, and newArray returns nulls of the
     * requested size, so newArray(3) gives three empty slots.
     */
    companion object CREATOR : Parcelable.Creator<Notes> {
        override fun createFromParcel(parcel: Parcel): Notes {
            return Notes(parcel)
        }

        override fun newArray(size: Int): Array<Notes?> {
            return arrayOfNulls(size)
        }
    }
}
