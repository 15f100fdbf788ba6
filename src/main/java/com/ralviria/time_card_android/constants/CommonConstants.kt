/*
 * Collects the app's shared literals in one object so callers use a single definition instead of
 * repeating text: flag strings, loader messages, option, activity, item and request codes, date
 * patterns, data keys, sync messages and list type names. The object holds no state and has no
 * methods. Most members are const and are inlined into callers at compile time.
 */
package com.ralviria.time_card_android.constants

object CommonConstants {
    /**Flag values*/
    const val TRUE = "1"
    const val FALSE = "0"
    /**
     * A second pair of flag strings. As text, "true" never equals TRUE ("1"), so a comparison must
     * use the pair the data was written with.
     */
    const val TRUE_VALUE = "true"
    const val FALSE_VALUE = "false"

    /**Status*/
    const val KEY_STATUS_DEFAULT = FALSE

    /**COMMON LOADER MESSAGE*/
    const val LOADER_DOWNLOADING_PROJECT = "Downloading projects..."
    const val LOADER_GET_LIST = "Downloading list..."
    const val LOADER_GET_TASK = "Downloading tasks..."
    const val LOADER_GET_DETAILS = "Downloading details..."
    const val LOADER_GET_NOTES = "Downloading notes..."
    /**
     * Has the same text as LOADER_GET_TASK, so the user sees the same message for both.
     */
    const val LOADER_GET_SETUP_TASK = "Downloading tasks..."
    const val LOADER_SENDING_REMINDER = "Sending reminder..."
    const val LOADER_SAVING_TASK = "Saving task..."
    const val LOADER_UPDATING_TASK = "Updating task..."
    const val LOADER_REMOVING_TASK = "Removing task..."
    const val LOADER_COPY_PREVIOUS_TASK = "Copying previous task..."
    const val LOADER_DELETING_NOTES = "Deleting notes..."
    const val LOADER_SAVE_NOTES = "Saving notes..."
    const val LOADER_UPDATING_STATUS = "Updating status..."
    const val LOADER_LOGGING_OUT = "Logging out..."
    const val LOADER_PREPARING_DASHBOARD = "Preparing dashboard..."
    const val LOADER_GET_DEPARTMENTS = "Downloading departments..."
    const val LOADER_GET_REFERENCE = "Downloading references..."

    /**Notes: Option Type*/
    const val OPTION_TYPE_SETUP_TASK = 101
    /**
     * OPTION_TYPE_SETUP_TASK is positive and these are negative. All five values differ, so a when
     * can tell any one apart.
     */
    const val OPTION_TYPE_NOTES = -102
    const val OPTION_TYPE_STATUS = -103
    const val OPTION_TYPE_DATE = -104
    const val OPTION_TYPE_USER = -105

    /**DATE FORMAT*/
    const val DATE_NO_DATE_FORMAT = "0000-00-00"
    /**
     * The day names are all lowercase. English formatter output for EEEE is capitalised, so
     * matching against it needs lowercase() or a case-insensitive compare.
     */
    const val DAY_SUNDAY = "sunday"
    const val DAY_MONDAY = "monday"
    const val DAY_TUESDAY = "tuesday"
    const val DAY_WEDNESDAY = "wednesday"
    const val DAY_THURSDAY = "thursday"
    const val DAY_FRIDAY = "friday"
    const val DAY_SATURDAY = "saturday"
    const val DATE_TYPE_CURRENT_DATE = "current-date"
    const val DATE_TYPE_SELECTED_DATE = "selected-date"
    const val DATE_TYPE_REQUEST_DATE = "request-date"
    /**
     * The pattern letters follow the Java date format rules: MMMM is the full month name, MMM the
     * short one, EEE the short day name, EEEE the full one, dd a two-digit day and yyyy the year.
     */
    const val DATA_FORMAT_DISPLAY = "MMMM dd, yyyy"
    const val DATE_FORMAT_DISPLAY_LIST = "EEE, dd MMM yyyy"
    /**
     * START_DATE and PARAMS hold the same pattern: a four-digit year, a two-digit month and a
     * two-digit day joined by hyphens. DATE_NO_DATE_FORMAT has the same shape.
     */
    const val DATE_FORMAT_START_DATE = "yyyy-MM-dd"
    const val DATE_FORMAT_FILTER = "MMMM yyyy"
    const val DATE_FORMAT_PARAMS = "yyyy-MM-dd"
    const val DATE_FORMAT_DAY = "dd"
    const val DATE_FORMAT_MONTH = "MM"
    /**
     * RANGE_1 gives the month name and day, and RANGE_2 gives the day, a comma and the year. Each
     * one carries only part of a full date.
     */
    const val DATE_FORMAT_RANGE_1 = "MMMM dd"
    const val DATE_FORMAT_RANGE_2 = "dd, yyyy"
    const val DATE_FORMAT_DAY_ABB = "EEE"
    const val DATE_FORMAT_DAY_COMPLETE = "EEEE"


    /***ACTIVITY TYPES*/
    const val ACTIVITY_TODAY = 201
    /**
     * The activity codes skip 202, which is DIALOG_FRAGMENT_TASK_SELECTION below, so no number is
     * shared between the two groups.
     */
    const val ACTIVITY_TIMESHEET = 203
    const val ACTIVITY_APPROVAL = 204
    const val ACTIVITY_OVERDUE = 205
    const val ACTIVITY_DASHBOARD = 206
    const val ACTIVITY_WEEK = 207
    const val ACTIVITY_MY_OVERDUE = 208

    //DATA KEYS
    const val DATA_KEY_OPTION_TYPE = "option-type"
    const val DATA_KEY_ACTIVITY = "activity-type"
    const val DATA_KEY_PARCELABLE_TIMESHEEET = "key-parcelable-timesheet"
    const val DATA_KEY_PARCELABLE_TASK = "key-parcelable-timesheet"
    const val DATA_KEY_CHILD_ID = "key-child-id"
    const val DATA_KEY_PARENT_ID = "key-parent-id"

    //RESULT CODES
    const val DIALOG_FRAGMENT_TASK_SELECTION = 202

    //ITEM TYPE
    const val ITEM_TYPE_ITEMS = -2001
    /**
     * The item types are distinct negative numbers, so an item's type can be told from the others
     * by value alone.
     */
    const val ITEM_TYPE_HEADER = -2002

    //Filter
    const val FILTER_REQUEST_CODE = 444
    const val KEY_SELECTED_DATE = "key-selected-date"
    const val KEY_TIMESHEET_DETAILS = "key-timesheet-details"

    /**
     * These two are declared without const, unlike their neighbours. They are read through the
     * object's getter rather than inlined, and they cannot be used as annotation arguments. The
     * value is the same either way.
     */
    val GALLERY_TARGET_REQUEST_CODE = 222
    val CAMERA_TARGET_REQUEST_CODE = 333

    //Sync messages
    const val DONE_SAVING_PERMIT = "Done syncing Inspection List..."
    const val DONE_SAVING_ATTACHMENT = "Done syncing attachment"
    const val DONE_SAVING_SIGNATURE = "Done syncing signature"

    //ImageFileFormat
    const val IMAGE_FILE_FORMAT = "png"

    //Day and task list keys
    const val KEY_DAY_LIST = "key-day-list"
    const val KEY_SELECTED_DAY = "key-selected-day"
    const val KEY_TASK_LIST = "key-task-list"

    //Const
    const val LIST_TYPE_USER = "user"
    const val LIST_TYPE_APPROVER = "approver"
    const val LIST_TYPE_OVERDUE = "overdue"
    /**
     * Has the same text as LIST_TYPE_OVERDUE, so the two compare equal even though they are named
     * for different uses.
     */
    const val STATUS_OVERDUE = "overdue"
}
