/*
 * Holds the string keys, endpoint names and messages the network layer uses to build requests,
 * split between compile-time const vals and properties filled in by the init block. The const vals
 * are inlined at each use, so reading one never runs init. Reading any other property first runs
 * init, which sets every var and then asks ApplicationClass for the domain, the image domain and
 * both secret keys. That makes ApplicationClass a dependency of first access: it has to be ready
 * to answer before any non-const member is read.
 */
package com.ralviria.time_card_android.constants

import com.ralviria.time_card_android.business.ApplicationClass

@Suppress("ConstPropertyName")
object APIConstants {
    /**
     * Read-only properties with no initializer; Kotlin requires init to assign each exactly once,
     * which it does at its end from ApplicationClass values.
     */
    val DOMAIN: String
    val DOWNLOAD_IMAGE_URL: String
    val API_SIGN_IN_SECRET_KEY: String
    val API_REFRESH_SECRET_KEY: String
    /**
     * Each var below has a private setter, so only this object can assign it and outside code sees
     * it as read-only; unlike a const val, it is read through the object, which triggers init.
     */
    var FIREBASE_MOBILE: String
        private set

    var VERSION_CODE: String
        private set
    var MODULE_NAME: String
        private set
    var ERROR_CONNECTION_PROBLEM: String
        private set
    var ERR_WRONG_USERNAME_PASSWORD: String
        private set
    var ERR_OFFLINE_MODE: String
        private set
    var ERR_CONNECTION_PROBLEM: String
        private set
    var ERR_EXPIRED_TOKEN: String
        private set
    var ERR_SESSION_EXPIRED: String
        private set
    var ERR_FORBIDDEN: String
        private set
    var ERR_ERROR: String
        private set

    /**
     * HEADER_ entries without VALUE give header names and the HEADER_VALUE_ entries give fixed
     * header values; this object does not pair them, so callers choose which value goes with which
     * name.
     */
    var HEADER_GLOBAL_PROJECT_ID: String
        private set
    var HEADER_MODULE_NAME: String
        private set
    var HEADER_GLOBAL_USER_ID: String
        private set
    var HEADER_IS_I_95_MOBILE: String
        private set
    var HEADER_PLATFORM: String
        private set
    var HEADER_DEVICE_ID: String
        private set
    var HEADER_VALUE_MODULE_NAME: String
        private set
    var HEADER_VALUE_IS_MOBILE: String
        private set
    var HEADER_VALUE_PLATFORM: String
        private set
    var LOGIN_API_AUTH: String
        private set
    var LOGIN_API_LOGIN: String
        private set
    var LOGIN_API_SIGNIN: String
        private set
    var LOGIN_API_REFRESH_TOKEN: String
        private set
    var LOGIN_PARAM_PASSWORD: String
        private set
    var LOGIN_PARAM_EMAIL: String
        private set
    var LOGIN_PARAM_ACCESS_TOKEN: String
        private set
    var LOGIN_PARAM_CLIENT_SECRET: String
        private set
    var LOGIN_PARAM_REFRESH_TOKEN: String
        private set
    var ATTACHMENT_PARAM_MY_FILE: String
        private set

    /**
     * Runs once, on first access to a non-const member; the ApplicationClass calls come last, so
     * if one throws, the object fails to initialize and later accesses to it fail as well.
     */
    init {
        FIREBASE_MOBILE = "FireBaseMobile"
        VERSION_CODE = "1.0.17"
        MODULE_NAME = "com.ralviria.time_card_android"
        ERROR_CONNECTION_PROBLEM = "Problem Connecting to Server"
        ERR_WRONG_USERNAME_PASSWORD = "WRONG USERNAME/PASSWORD"
        ERR_OFFLINE_MODE = "No Internet Connection."
        ERR_CONNECTION_PROBLEM = "Problem Connecting to Server"
        ERR_EXPIRED_TOKEN = "Expired token"
        ERR_SESSION_EXPIRED = "Session Expired. Please logout your account."
        ERR_FORBIDDEN = "Not authorized for the action."
        ERR_ERROR = "Error"
        HEADER_GLOBAL_PROJECT_ID = "Global_project_id"
        HEADER_MODULE_NAME = "Module_name"
        HEADER_GLOBAL_USER_ID = "Global_user_id"
        HEADER_IS_I_95_MOBILE = "Isi95mobile"
        HEADER_PLATFORM = "Platform"
        HEADER_DEVICE_ID = "Device_id"
        HEADER_VALUE_MODULE_NAME = "module.timecard"
        HEADER_VALUE_IS_MOBILE = "true"
        HEADER_VALUE_PLATFORM = "Android"
        LOGIN_API_AUTH = "Auth"
        LOGIN_API_LOGIN = "Login_v2"
        LOGIN_API_SIGNIN = "signin"
        LOGIN_API_REFRESH_TOKEN = "refreshAccessToken"
        LOGIN_PARAM_PASSWORD = "password"
        LOGIN_PARAM_EMAIL = "email"
        LOGIN_PARAM_ACCESS_TOKEN = "access_token"
        LOGIN_PARAM_CLIENT_SECRET = "secret_key"
        LOGIN_PARAM_REFRESH_TOKEN = "refresh_token"
        ATTACHMENT_PARAM_MY_FILE = "my_file"
        DOMAIN = ApplicationClass.getDomain()
        DOWNLOAD_IMAGE_URL = ApplicationClass.getImageDomain()
        API_SIGN_IN_SECRET_KEY = ApplicationClass.getSignInSecretKey()
        API_REFRESH_SECRET_KEY = ApplicationClass.getRefreshSecretKey()
    }

    /**
     * Compile-time constants: the compiler copies their text into each use site, so changing one
     * needs its callers recompiled, and reading them never touches init.
     */
    const val API_GET_DASHBOARD_DATA = "getDashboardDataMobile"
    const val API_GET_DEPARTMENTS = "getDepartments"
    const val API_GET_LIST = "getlist"
    const val API_IS_MOBILE_UPDATED = "isMobileUpdated"
    const val API_GET_PROJECTS = "getProjects"
    const val API_GET_REFERENCES = "getReferences"
    const val API_GET_TASK = "getTask"
    const val API_GET_SET_UP_TASK = "getTasks"
    const val API_GET_DETAILS = "getDetails"
    const val API_DELETE_NOTES = "deleteNotes"
    const val API_GET_NOTES = "getNotes"
    const val API_IS_APPROVER = "isApprover"
    const val API_NOTIFY_TIMESHEET = "notifyTimesheet"
    const val API_TIMECARD_USER_DATA = "timecardUserdata"
    const val API_SAVE_TASK = "saveTask"
    const val API_SAVE_NOTES = "saveNotes"
    const val API_REMOVE_TASK = "removeTask"
    const val API_COPY_PREVIOUS_TASK = "copyPreviousTask"
    const val API_UPDATE_TASK = "updateTask"

    const val API_UPDATE_SHEET_DATA = "updateSheetData"
    /**
     * These three hold slash-separated paths, unlike the single-word action names above.
     */
    const val API_DASHBOARD = "new_building/time_card/Dashboard"
    const val API_TIMESHEET = "new_building/time_card/Timesheet"
    const val API_SETUP_CONTROLLER = "new_building/time_card/SetupController"
    const val API_GENERAL = "General"
    const val API_GET_ALL_OVERDUE = "getAllOverdue"

    const val PARAM_DEPARTMENT_ID = "department_id"
    const val PARAM_PROJECT_ID = "project_id"
    const val PARAM_PROJECT_NAME = "project_name"
    const val PARAM_STATUS = "status"
    const val PARAM_PARENT_ID = "parent_id"
    const val PARAM_COMMENTS = "comments"
    const val PARAM_DATA = "data"
    const val PARAM_IDS = "ids"
    const val PARAM_USER = "user"
    const val PARAM_FILTER = "filter"
    const val PARAM_ID = "id"
    const val PARAM_CURRENT_DATE = "current_date"
    const val PARAM_TASK_ID = "task_id"
    const val PARAM_NOTE_ID = "note_id"
    const val PARAM_ASSIGNED_ONLY = "assigned_only"
    const val PARAM_MOBILE_ONLY = "mobile_only"
    /**
     * These bracket-notation keys name the start and end fields inside a period group, as distinct
     * from the flat PARAM_START and PARAM_END keys below.
     */
    const val PARAM_PERIOD_START = "period[start]"
    const val PARAM_PERIOD_END = "period[end]"
    const val PARAM_START = "start"
    const val PARAM_END = "end"
    const val PARAM_TYPE = "type"
    const val PARAM_TASK = "task"
    const val PARAM_CHILD_ID = "child_id"

    /**
     * UPDATE_PARAM_MODULE and FIREBASE_PARAM_MODULE share the key text module, but each group
     * keeps it under its own name.
     */
    const val UPDATE_PARAM_MODULE = "module"
    const val UPDATE_PARAM_VERSION_NUMBER = "version_number"
    const val UPDATE_PARAM_PLATFORM = "platform"

    const val FIREBASE_API_UPDATE_FIREBASE_TOKEN = "updateFirebaseToken"
    const val FIREBASE_API_SAVE_FIREBASE_TOKEN = "saveFirebaseToken"
    const val FREBASE_API_DELETE_FIREBASE_TOKEN = "deleteFirebaseToken"

    const val FIREBASE_PARAM_OLD_TOKEN = "old_token"
    const val FIREBASE_PARAM_NEW_TOKEN = "new_token"
    const val FIREBASE_PARAM_TOKEN = "token"
    const val FIREBASE_PARAM_MODULE = "module"
    /**
     * Holds timecard without the module. prefix that HEADER_VALUE_MODULE_NAME carries, so the two
     * values are not interchangeable.
     */
    const val FIREBASE_VALUE_MODULE_VALUE = "timecard"
}
