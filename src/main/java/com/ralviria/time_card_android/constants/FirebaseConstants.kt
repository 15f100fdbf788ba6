/*
 * Holds the fixed names used for push messaging: the topic name, a preference file and key,
 * notification ids, event names and message parameter keys.
 */
package com.ralviria.time_card_android.constants

object FirebaseConstants {
    //Firebase Key Devices
    const val TOPIC_GLOBAL = "global"

    //Firebase SharePref
    const val SHARED_PREF = "firebase_id"
    const val FIREBASE_ID = "firebase_registration_id"

    const val NOTIFICATION_ID = 100
    /**
     * Differs from NOTIFICATION_ID, so the two ids stay distinct.
     */
    const val NOTIFICATION_ID_BIG_IMAGE = 101

    const val PUSH_NOTIFICATION = "pushNotification"
    const val REGISTRATION_COMPLETE = "registrationComplete"

    val PARAM_MESSAGE = "message"
    val PARAM_IS_OBJECT = "is_object"
    val PARAM_OBJECT = "object"
    val PARAM_IS_FROM_BACKGROUND = "is-from-background"
}
