/*
 * Holds one timesheet as Gson maps it from JSON: its start and end as strings, total hours,
 * status, comment counts and creator. It also has an isSelected flag that comes from no JSON key.
 * It is passed between Android components as a Parcel, with the constructor reading fields in the
 * order writeToParcel writes them. modifiedBy, typed Any?, is not part of the parcel, so a
 * Timesheet rebuilt from a Parcel always has it null.
 */
package com.ralviria.time_card_android.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class Timesheet() : Parcelable {

    @SerializedName("modified_by")
    var modifiedBy: Any? = null
    @SerializedName("id")
    var id: Int? = null
    @SerializedName("user")
    var user: Int? = null
    @SerializedName("start")
    var start: String? = null
    @SerializedName("end")
    var end: String? = null
    @SerializedName("total")
    var total: Double? = null
    @SerializedName("status")
    var status: String? = null
    @SerializedName("comments")
    var comments: String? = null
    @SerializedName("created_by")
    var createdBy: Int? = null
    @SerializedName("is_deleted")
    var isDeleted: Int? = null
    @SerializedName("created_date")
    var createdDate: String? = null
    @SerializedName("number_of_comments")
    var numberOfComments: Int? = null
    @SerializedName("created_by_name")
    var createdByName: String? = null
    @SerializedName("number_of_task_comments")
    var numberOfTaskComment: Int? = null
    var isSelected: Boolean = false

    /**
     * Reads in the same order writeToParcel writes, starting at id; modifiedBy is skipped on both
     * sides.
     */
    constructor(`in`: Parcel) : this() {
        this.id = `in`.readValue(Int::class.java.classLoader) as? Int
        this.user = `in`.readValue(Int::class.java.classLoader) as? Int
        this.start = `in`.readString()
        this.end = `in`.readString()
        this.total = `in`.readValue(Double::class.java.classLoader) as? Double
        this.status = `in`.readString()
        this.comments = `in`.readString()
        this.createdBy = `in`.readValue(Int::class.java.classLoader) as? Int
        // isDeleted is an Int, not a Boolean, and goes through readValue like the counts, so a
        // null written stays null.
        this.isDeleted = `in`.readValue(Int::class.java.classLoader) as? Int
        this.createdDate = `in`.readString()
        this.numberOfComments = `in`.readValue(Int::class.java.classLoader) as? Int
        this.createdByName = `in`.readString()
        this.numberOfTaskComment = `in`.readValue(Int::class.java.classLoader) as? Int
        // Any nonzero byte reads as true; writeToParcel only ever writes 1 or 0.
        this.isSelected = `in`.readByte().toInt() != 0
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(id)
        dest.writeValue(user)
        dest.writeString(start)
        dest.writeString(end)
        dest.writeValue(total)
        dest.writeString(status)
        dest.writeString(comments)
        dest.writeValue(createdBy)
        dest.writeValue(isDeleted)
        dest.writeString(createdDate)
        dest.writeValue(numberOfComments)
        dest.writeString(createdByName)
        dest.writeValue(numberOfTaskComment)
        dest.writeByte((if (isSelected) 1 else 0).toByte())
    }


    /**
     * Named CREATOR so Android finds it when rebuilding a Timesheet from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Timesheet> {
        override fun createFromParcel(parcel: Parcel): Timesheet {
            return Timesheet(parcel)
        }

        override fun newArray(size: Int): Array<Timesheet?> {
            return arrayOfNulls(size)
        }
    }

}
