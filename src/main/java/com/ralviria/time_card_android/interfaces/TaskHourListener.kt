package com.ralviria.time_card_android.interfaces

/**
 * This is task hour update listener
 */
interface TaskHourListener<T> {

    /**
     * This method is used to pass the updated value to task state changed receiver
     * @param newValue is the updated working hour
     * @param object is the reference target object
     */
    fun onTaskHourupdated(newValue: Double, `object`: T)
}
