/*
 * Holds three counts read by Gson from the capitalized keys "Open", "Returned" and "Overdue". It
 * is parcelled as three nullable Ints in that order, so a missing count stays null rather than
 * becoming 0.
 */
package com.ralviria.time_card_android.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class TimesheetStatusCount() : Parcelable {

    @SerializedName("Open")
    var open: Int? = null
    @SerializedName("Returned")
    var returned: Int? = null
    @SerializedName("Overdue")
    var overdue: Int? = null

    /**
     * Reads open, returned and overdue in the order writeToParcel writes them; a null written
     * comes back null.
     */
    constructor(`in`: Parcel) : this() {
        this.open = `in`.readValue(Int::class.java.classLoader) as? Int
        this.returned = `in`.readValue(Int::class.java.classLoader) as? Int
        this.overdue = `in`.readValue(Int::class.java.classLoader) as? Int
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(open)
        dest.writeValue(returned)
        dest.writeValue(overdue)
    }

    companion object CREATOR : Parcelable.Creator<TimesheetStatusCount> {
        override fun createFromParcel(parcel: Parcel): TimesheetStatusCount {
            return TimesheetStatusCount(parcel)
        }

        override fun newArray(size: Int): Array<TimesheetStatusCount?> {
            return arrayOfNulls(size)
        }
    }

}
