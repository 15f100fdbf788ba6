/*
 * Holds one task row of a timesheet: its ids, hours for each weekday, comment count and names.
 * Gson fills it from the JSON keys in the annotations, and it is copied between Android components
 * through a Parcel. The Parcel constructor and writeToParcel work as a pair: Parcel values carry
 * no names, so the constructor must read every field in exactly the order writeToParcel writes it.
 * Nullable numbers go through writeValue and readValue, which tag each value with its type and so
 * keep a null as null; the two strings go through writeString and readString, which carry null
 * too.
 */
package com.ralviria.time_card_android.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class Task() : Parcelable {

    @SerializedName("id")
    var id: Int? = null
    @SerializedName("parent_id")
    var parentId: Int? = null
    @SerializedName("project_id")
    var projectId: Int? = null
    @SerializedName("task_id")
    var taskId: Int? = null
    /**
     * The day fields are declared, parcelled and read Saturday first; weekHours adds them Monday
     * first, which gives the same sum.
     */
    @SerializedName("saturday")
    var saturday: Double? = null
    @SerializedName("sunday")
    var sunday: Double? = null
    @SerializedName("monday")
    var monday: Double? = null
    @SerializedName("tuesday")
    var tuesday: Double? = null
    @SerializedName("wednesday")
    var wednesday: Double? = null
    @SerializedName("thursday")
    var thursday: Double? = null
    @SerializedName("friday")
    var friday: Double? = null
    @SerializedName("etc")
    var etc: Int? = null
    @SerializedName("number_of_comments")
    var numberOfComments: Int? = null
    @SerializedName("task")
    var task: String? = null
    @SerializedName("project_name")
    var projectName: String? = null
    /**
     * The seven total fields have no SerializedName, so no annotation ties them to a JSON key;
     * they travel in the parcel after projectName.
     */
    var totalMonday: Double? = null
    var totalTuesday: Double? = null
    var totalWednesday: Double? = null
    var totalThursday: Double? = null
    var totalFriday: Double? = null
    var totalSaturday: Double? = null
    var totalSunday: Double? = null

    /**
     * The task's hours over the seven days; a day with no hours recorded counts as 0. It has no
     * backing field, so Gson and the parcel leave it out.
     */
    val weekHours: Double
        get() = (monday ?: 0.0) + (tuesday ?: 0.0) + (wednesday ?: 0.0) + (thursday ?: 0.0) +
                (friday ?: 0.0) + (saturday ?: 0.0) + (sunday ?: 0.0)

    /**
     * Reads the fields in the order writeToParcel wrote them; swapping two Int reads would mix
     * values up with no error. The as? casts yield null instead of throwing when a slot holds
     * null.
     */
    constructor(`in`: Parcel) : this() {
        this.id = `in`.readValue(Int::class.java.classLoader) as? Int
        this.parentId = `in`.readValue(Int::class.java.classLoader) as? Int
        this.projectId = `in`.readValue(Int::class.java.classLoader) as? Int
        this.taskId = `in`.readValue(Int::class.java.classLoader) as? Int
        this.saturday = `in`.readValue(Double::class.java.classLoader) as? Double
        this.sunday = `in`.readValue(Double::class.java.classLoader) as? Double
        this.monday = `in`.readValue(Double::class.java.classLoader) as? Double
        this.tuesday = `in`.readValue(Double::class.java.classLoader) as? Double
        this.wednesday = `in`.readValue(Double::class.java.classLoader) as? Double
        this.thursday = `in`.readValue(Double::class.java.classLoader) as? Double
        this.friday = `in`.readValue(Double::class.java.classLoader) as? Double
        this.etc = `in`.readValue(Int::class.java.classLoader) as? Int
        this.numberOfComments = `in`.readValue(Int::class.java.classLoader) as? Int
        this.task = `in`.readString()
        this.projectName = `in`.readString()
        this.totalMonday = `in`.readValue(Double::class.java.classLoader) as? Double
        this.totalTuesday = `in`.readValue(Double::class.java.classLoader) as? Double
        this.totalWednesday = `in`.readValue(Double::class.java.classLoader) as? Double
        this.totalThursday = `in`.readValue(Double::class.java.classLoader) as? Double
        this.totalFriday = `in`.readValue(Double::class.java.classLoader) as? Double
        this.totalSaturday = `in`.readValue(Double::class.java.classLoader) as? Double
        this.totalSunday = `in`.readValue(Double::class.java.classLoader) as? Double
    }

    /**
     * 0 says the parcelled data holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * flags is not used. A field added to Task must be written here and read in the constructor at
     * the same position, or every later field shifts by one.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(id)
        dest.writeValue(parentId)
        dest.writeValue(projectId)
        dest.writeValue(taskId)
        dest.writeValue(saturday)
        dest.writeValue(sunday)
        dest.writeValue(monday)
        dest.writeValue(tuesday)
        dest.writeValue(wednesday)
        dest.writeValue(thursday)
        dest.writeValue(friday)
        dest.writeValue(etc)
        dest.writeValue(numberOfComments)
        dest.writeString(task)
        dest.writeString(projectName)
        dest.writeValue(totalMonday)
        dest.writeValue(totalTuesday)
        dest.writeValue(totalWednesday)
        dest.writeValue(totalThursday)
        dest.writeValue(totalFriday)
        dest.writeValue(totalSaturday)
        dest.writeValue(totalSunday)
    }

    /**
     * The companion is named CREATOR so Android can find it as the class's static CREATOR field
     * when it rebuilds a Task from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Task> {
        override fun createFromParcel(parcel: Parcel): Task {
            return Task(parcel)
        }

        /**
         * Returns an array of the requested size holding only nulls, for Parcel to fill.
         */
        override fun newArray(size: Int): Array<Task?> {
            return arrayOfNulls(size)
        }
    }


}
