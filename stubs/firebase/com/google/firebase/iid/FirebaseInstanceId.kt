// Stand-in for Firebase instance id, a cloud service that can't be had here: hands out this
// install's push token, made once per process; the host, playing FCM, sets a new one when it
// delivers a new token.
package com.google.firebase.iid

import java.util.UUID

class FirebaseInstanceId private constructor() {
    var token: String = UUID.randomUUID().toString()

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
