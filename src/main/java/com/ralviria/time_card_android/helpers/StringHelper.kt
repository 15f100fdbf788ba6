package com.ralviria.time_card_android.helpers

import java.util.Locale

object StringHelper {
    /**
     * Hours as shown on screen: whole numbers without decimals, others with up to two.
     */
    fun formatDoubleToDisplay(value: Double): String {
        return if (value % 1.0 == 0.0) String.format(Locale.US, "%d", value.toLong())
        else String.format(Locale.US, "%.2f", value).trimEnd('0')
    }
}
