/*
 * Wraps a module name and its count, both kept as strings, as a Parcelable whose parcel
 * constructor reads the fields in the order writeToParcel writes them.
 */
package com.ralviria.time_card_android.models

import android.os.Parcel
import android.os.Parcelable

/**
 * This is module parcelable object class that contains module info for designing dashboard screen
 */
class Module() : Parcelable {
    var moduleName: String? = null
    var count: String? = null

    constructor(parcel: Parcel) : this() {
        moduleName = parcel.readString()
        count = parcel.readString()
    }

    /**
     * writeString accepts null, so a module with no name or count still parcels and reads back
     * with those fields null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(moduleName)
        parcel.writeString(count)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Module> {
        override fun createFromParcel(parcel: Parcel): Module {
            return Module(parcel)
        }

        override fun newArray(size: Int): Array<Module?> {
            return arrayOfNulls(size)
        }
    }
}
