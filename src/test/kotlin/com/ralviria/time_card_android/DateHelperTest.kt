/*
 * Checks that converting a time-picker value for display leaves an already formatted time and its
 * AM/PM marker unchanged.
 */
package com.ralviria.time_card_android

import com.ralviria.time_card_android.helpers.DateHelper
import org.junit.Assert.assertEquals
import org.junit.Test

class DateHelperTest {
    @Test
    fun pickerTimeKeepsItsMarker() {
        assertEquals("02:30PM", DateHelper.convertTimePickerDateToDisplayTime("02:30PM"))
    }
}
