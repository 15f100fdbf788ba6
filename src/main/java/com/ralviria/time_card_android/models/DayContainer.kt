/*
 * Carries a day label, an hour value and a date as a Parcelable, and reads the three fields back
 * in the same order they are written.
 */
package com.ralviria.time_card_android.models

import android.os.Parcel
import android.os.Parcelable

/**
 * This is the day specific parcelable object container
 */
class DayContainer() : Parcelable {
    var day: String? = null
    var hour: Double? = null
    var date: String? = null

    constructor(parcel: Parcel) : this() {
        day = parcel.readString()
        // hour goes through writeValue and readValue rather than writeDouble, so a null hour
        // survives the round trip; a plain double write cannot encode null.
        hour = parcel.readValue(Double::class.java.classLoader) as? Double
        date = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(day)
        parcel.writeValue(hour)
        parcel.writeString(date)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DayContainer> {
        override fun createFromParcel(parcel: Parcel): DayContainer {
            return DayContainer(parcel)
        }

        override fun newArray(size: Int): Array<DayContainer?> {
            return arrayOfNulls(size)
        }
    }
}
