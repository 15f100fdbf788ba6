// Stand-in for Firebase Cloud Messaging, a cloud service that can't be had here: the service
// base that delivers new tokens and messages to the app. The host (tests, the start command)
// plays FCM's part by calling onNewToken and onMessageReceived.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String) {
    }

    open fun onMessageReceived(message: RemoteMessage) {
    }
}
