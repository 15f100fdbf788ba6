/*
 * Forwards every broadcast it receives to the listener set in firebaseReceiverListener; while that
 * field is null, incoming broadcasts are dropped.
 */
package com.ralviria.time_card_android.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class FirebaseReceiver : BroadcastReceiver() {
    var firebaseReceiverListener: FirebaseNotificationListener? = null

    override fun onReceive(context: Context, intent: Intent) {
        firebaseReceiverListener?.onReceive(intent)
    }

    interface FirebaseNotificationListener {
        fun onReceive(intent: Intent)
    }

    companion object
}
