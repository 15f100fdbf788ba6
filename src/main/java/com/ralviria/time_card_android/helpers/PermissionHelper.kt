/*
 * True only when each listed permission is already granted; an empty array gives true, since all
 * over nothing holds.
 */
package com.ralviria.time_card_android.helpers

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionHelper {
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean {
        return permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }
}
