/*
 * Numeric codes and string tags that label network requests, so a caller can tell which request a
 * response belongs to. Most codes are const vals; the login, refresh and Firebase codes and the
 * two tags are vars set once in init and read-only outside this object.
 */
package com.ralviria.time_card_android.constants

@Suppress("ConstPropertyName")
object APIRequestCode {
    /**
     * No two codes in this object share a value (100, 101, 201 to 218, 301 to 303 and 2019), so a
     * branch on the code picks exactly one request.
     */
    var CODE_LOGIN: Int
        private set
    var TAG_LOGIN: String
        private set
    var CODE_REFRESH_TOKEN: Int
        private set
    var TAG_REFRESH_TOKEN: String
        private set
    var CODE_FIREBASE_SAVE_TOKEN: Int
        private set
    var CODE_FIREBASE_UPDATE_TOKEN: Int
        private set
    var CODE_FIREBASE_DELETE_TOKEN: Int
        private set

    const val CODE_GET_REFERENCES = 201
    const val CODE_GET_PROJECTS = 202
    const val CODE_GET_LIST = 203
    const val CODE_GET_TASK = 204
    const val CODE_GET_SETUP_TASK = 205
    const val CODE_SAVE_TASK = 206
    const val CODE_UPDATE_TASK = 207
    const val CODE_GET_DETAILS = 208
    const val CODE_GET_NOTES = 209
    const val CODE_SAVE_NOTES = 210
    const val CODE_IS_APPROVER = 211
    const val CODE_GET_DASHBOARD_DATA = 212
    const val CODE_UPDATE_STATUS = 213
    const val CODE_NOTIFY_REMINDER = 214
    const val CODE_GET_TIMECARD_USER_DATA = 215
    const val CODE_DELETE_NOTE = 216
    const val CODE_REMOVE_TASK = 217
    const val CODE_COPY_PREVIOUS_TASK = 218
    const val CODE_CHECK_VERSION_UPDATE = 2019

    init {
        CODE_LOGIN = 100
        TAG_LOGIN = "login-tag"
        CODE_REFRESH_TOKEN = 101
        TAG_REFRESH_TOKEN = "refresh-token-tag"
        CODE_FIREBASE_SAVE_TOKEN = 301
        CODE_FIREBASE_UPDATE_TOKEN = 302
        CODE_FIREBASE_DELETE_TOKEN = 303
    }

    /**
     * These tags group requests by screen or source; each is a distinct string, so requests under
     * one tag can be told apart from those under another.
     */
    const val REQUEST_TAG_MAIN_DASHBOARD = "MAIN-DASHBOARD-TAG"
    const val REQUEST_TAG_TIMESHEET = "TIMESHEET-PAGE-TAG"
    const val REQUEST_TAG_TODAY = "TODAY-PAGE-TAG"
    const val REQUEST_TAG_WEEK = "WEEK-PAGE-TAG"
    const val REQUEST_TAG_OVERDUE = "OVERDUE-PAGE-TAG"
    const val REQUEST_TAG_APPROVER = "TO-APPROVE-PAGE-TAG"
    const val REQUEST_TAG_PROJECT_SELECTION = "PROJECT-SELECTION-TAG"
    const val REQUEST_TAG_TASK_SELECTION = "TASK-SELECTION-TAG"
    const val REQUEST_TAG_NOTES = "ADD-NOTES-TAG"
    const val REQUEST_TAG_SERVICE = "SERVICE-REQUEST-TAG"
}
