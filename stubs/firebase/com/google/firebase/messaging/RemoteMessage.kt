// Stand-in for Firebase Cloud Messaging, a cloud service that can't be had here: a pushed
// message with its data payload and its notification part.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, val notification: Notification?) {
    class Notification(val title: String?, val body: String?)
}
