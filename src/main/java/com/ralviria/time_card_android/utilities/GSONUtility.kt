/*
 * Builds Gson setups that write null fields instead of dropping them.
 */
package com.ralviria.time_card_android.utilities

import com.google.gson.GsonBuilder

object GSONUtility {
    fun createGsonBuilder(): GsonBuilder {
        return GsonBuilder().serializeNulls()
    }
}
