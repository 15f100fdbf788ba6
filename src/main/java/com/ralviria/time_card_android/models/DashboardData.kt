/*
 * Holds the dashboard payload that Gson fills from the SerializedName keys, and lets it travel
 * between Android components as a Parcelable. The parcel constructor and writeToParcel must handle
 * the fields in the same order, because a Parcel carries no field names.
 */
package com.ralviria.time_card_android.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * This is the dashboard data object class that contains fields required to populate dashboard screen in the app
 */
class DashboardData() : Parcelable {

    @SerializedName("today")
    var today: List<Task>? = null

    @SerializedName("current")
    var current: Timesheet? = null

    @SerializedName("for_approval_count")
    var forApprovalCount: Int? = null

    @SerializedName("my_overdue_count")
    var myOverdueCount: Int? = null

    @SerializedName("team_overdue_count")
    var teamOverdueCount: Int? = null

    @SerializedName("all_overdue_count")
    var allOverdueCount: Int? = null

    @SerializedName("timesheet_count")
    var timesheetCount: Int? = null

    @SerializedName("timesheet_status_count")
    var timesheetStatusCount: TimesheetStatusCount? = null

    constructor(parcel: Parcel) : this() {
        // createTypedArrayList reads back the list stored by writeTypedList, and a null list
        // written there comes back as null.
        today = parcel.createTypedArrayList(Task)
        current = parcel.readParcelable(Timesheet::class.java.classLoader)
        // Because readValue is paired with writeValue, a null count stays null; the safe cast
        // turns any non-Int value into null instead of throwing.
        forApprovalCount = parcel.readValue(Int::class.java.classLoader) as? Int
        myOverdueCount = parcel.readValue(Int::class.java.classLoader) as? Int
        teamOverdueCount = parcel.readValue(Int::class.java.classLoader) as? Int
        allOverdueCount = parcel.readValue(Int::class.java.classLoader) as? Int
        timesheetCount = parcel.readValue(Int::class.java.classLoader) as? Int
        timesheetStatusCount = parcel.readParcelable(TimesheetStatusCount::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(today)
        // writeParcelable also records the nested object's class name, which is why reading it
        // needs a class loader that can find that class.
        parcel.writeParcelable(current, flags)
        parcel.writeValue(forApprovalCount)
        parcel.writeValue(myOverdueCount)
        parcel.writeValue(teamOverdueCount)
        parcel.writeValue(allOverdueCount)
        parcel.writeValue(timesheetCount)
        parcel.writeParcelable(timesheetStatusCount, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR makes it the static CREATOR field that Android looks up to
     * rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<DashboardData> {
        override fun createFromParcel(parcel: Parcel): DashboardData {
            return DashboardData(parcel)
        }

        override fun newArray(size: Int): Array<DashboardData?> {
            return arrayOfNulls(size)
        }
    }
}
