package com.ralviria.time_card_android.helpers

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Every method builds its own SimpleDateFormat, which is not thread-safe, so calls can run
 * concurrently. Locale.ENGLISH keeps month names, day names and AM/PM English on any device.
 */
object DateHelper {

    /**
     * Formats in the device's default time zone, so the same millis can give different days on
     * different devices.
     */
    fun convertMillisToDate(date: Long): String {
        val newFormat = "yyyy-MM-dd"
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = date

        val formatter = SimpleDateFormat(newFormat, Locale.ENGLISH)
        val newDate = formatter.format(calendar.time)
        return newDate
    }

    fun getMillisDate(): String {
        Calendar.getInstance()
        val milis = System.currentTimeMillis()
        return milis.toString()
    }

    /**
     * type is a SimpleDateFormat pattern. Malformed input throws ParseException rather than
     * returning "".
     */
    fun convertDateToDisplayListDate(date: String?, type: String): String {
        if (date == null || date.isEmpty() ) return ""

        val user_format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

        val mDate = user_format.parse(date)
        var user_format2 = SimpleDateFormat(type, Locale.ENGLISH)
        val newDate = user_format2.format(mDate.getTime())
        return newDate
    }

    fun convertCreatedDateToDisplayDate(date: String?): String {
        if (date == null || date.isEmpty()) return ""

        val user_format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

        val mDate = user_format.parse(date)
        var user_format2 = SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH)
        val newDate = user_format2.format(mDate.getTime())
        return newDate
    }

    /**
     * Turns 12-hour picker text into a 24-hour hour, e.g. "02:30PM" gives 14 and "12:15AM" gives
     * 0. Empty input also gives 0.
     */
    fun convertTimePickerDateToHour(date: String?): Int {
        if (date == null || date.isEmpty()) return 0
        val user_format = SimpleDateFormat("hh:mma", Locale.ENGLISH)
        val mDate: Date = user_format.parse(date)
        var user_format2 = SimpleDateFormat("HH", Locale.ENGLISH)
        val newDate = user_format2.format(mDate.getTime())
        return newDate.toInt()
    }

    fun convertTimePickerDateToMinute(date: String?): Int {
        if (date == null || date.isEmpty()) return 0
        val user_format = SimpleDateFormat("hh:mma", Locale.ENGLISH)

        val mDate = user_format.parse(date)

        var user_format2 = SimpleDateFormat("mm", Locale.ENGLISH)
        val newDate = user_format2.format(mDate.getTime())
        return newDate.toInt()
    }

    fun convertTimePickerDateToDisplayTime(date: String?): String {
        if (date == null || date.isEmpty()) return ""

        // Input and output both use the 12-hour hh with the marker.
        val user_format = SimpleDateFormat("hh:mma", Locale.ENGLISH)

        val mDate = user_format.parse(date)
        var user_format2 = SimpleDateFormat("hh:mma", Locale.ENGLISH)
        val newDate = user_format2.format(mDate.getTime())
        return newDate
    }

    fun convertDisplayDateToParamDate(date: String?): String {
        if (date == null || date.isEmpty()) return ""

        val user_format = SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH)

        val mDate: Date = user_format.parse(date)
        var user_format2 = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val newDate = user_format2.format(mDate.getTime())
        return newDate
    }

    /**
     * Input is a month number only, e.g. "3" or "03" gives "Mar". Empty gives "-".
     */
    fun convertDateToMonthDate(date: String?): String {
        if (date == null || date.isEmpty()) return "-"

        val user_format = SimpleDateFormat("MM", Locale.ENGLISH)

        val mDate: Date = user_format.parse(date)
        var user_format2 = SimpleDateFormat("MMM", Locale.ENGLISH)
        val newDate = user_format2.format(mDate.getTime())
        return newDate
    }

    /**
     * Returns null, not an exception, when mDate does not match dateFormat.
     */
    fun convertStringToDate(mDate: String, dateFormat: String): Date? {
        var date_new: Date? = null
        try {
            val df_input = SimpleDateFormat(dateFormat, Locale.ENGLISH)
            val resultDate = df_input.format(df_input.parse(mDate))
            date_new = df_input.parse(resultDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return date_new
    }

    val currentDay: String
        get() {
            val format = "EEEE"
            val calendar = Calendar.getInstance()
            val formatter = SimpleDateFormat(format, Locale.ENGLISH)
            val newDate = formatter.format(calendar.time)

            return newDate
        }

    val greetingMessage: String
        get() {
            val calendarviews = Calendar.getInstance()
            // HOUR_OF_DAY is always 0-23, so one branch always matches and "Hello" is never
            // returned.
            val mtime = calendarviews.get(Calendar.HOUR_OF_DAY)
            var timeSystem = "Hello"
            if (0 <= mtime && mtime <= 11) timeSystem = "Good Morning,"
            else if (12 <= mtime && mtime <= 17) timeSystem = "Good Afternoon,"
            else if (18 <= mtime && mtime <= 23) timeSystem = "Good Evening,"

            return timeSystem
        }

    val currentDate: String
        get() {
            val format = "MMMM dd, yyyy"
            val calendar = Calendar.getInstance()
            val formatter = SimpleDateFormat(format, Locale.ENGLISH)
            val newDate = formatter.format(calendar.time)

            return newDate
        }

    val offlineCurrentDate: String
        get() {
            val format = "yyyy-MM-dd HH:mm:ss"
            val calendar = Calendar.getInstance()
            val formatter = SimpleDateFormat(format, Locale.ENGLISH)
            val newDate = formatter.format(calendar.time)

            return newDate
        }

    val offlineCurrentDateSignature: String
        get() {
            val format = "yyyy-MM-dd"
            val calendar = Calendar.getInstance()
            val formatter = SimpleDateFormat(format, Locale.ENGLISH)
            val newDate = formatter.format(calendar.time)
            return newDate
        }

    fun getCurrentDate(dateFormat: String): String {
        val currentDate: String
        val calendar = Calendar.getInstance()
        val formatter = SimpleDateFormat(dateFormat, Locale.ENGLISH)
        currentDate = formatter.format(calendar.time)
        return currentDate
    }

    // Weeks start on Saturday
    val currentWeekStartDate: String
        get() {
            val currentDate: String
            val calendar = Calendar.getInstance()
            // firstDayOfWeek must be Saturday when DAY_OF_WEEK is resolved, giving the Saturday on
            // or before today. For example, on a Wednesday it gives the Saturday four days
            // earlier.
            calendar.firstDayOfWeek = Calendar.SATURDAY
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY)
            val initWeekStartDate = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            currentDate = initWeekStartDate.format(calendar.time)
            return currentDate
        }

    val currentWeekEndDate: String
        get() {
            val calendar = Calendar.getInstance()
            calendar.firstDayOfWeek = Calendar.SATURDAY
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY)

            val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            // Start Saturday plus 6 days is the Friday ending the week. add rolls across month and
            // year ends.
            calendar.add(Calendar.DAY_OF_MONTH, 6)
            return formatter.format(calendar.time)
        }

    val currentYear: String
        get() {
            val format = "yyyy"
            val calendar = Calendar.getInstance()
            val formatter = SimpleDateFormat(format, Locale.ENGLISH)
            val newDate = formatter.format(calendar.time)

            return newDate
        }

    fun convertDateToAnotherFormat(date: String?, oldFormat: String, newFormat: String): String {
        // "All" is treated like no date and shows "-".
        if (date == null || date.isEmpty() || date == "All") return "-"
        val user_format = SimpleDateFormat(oldFormat, Locale.ENGLISH)
        val mDate = user_format.parse(date)
        val user_format2 = SimpleDateFormat(newFormat, Locale.ENGLISH)
        val newDate = user_format2.format(mDate.getTime())

        return newDate
    }

    fun convertStringToSetCurrentDate(mDate: String): Date? {
        var date_new: Date? = null
        try {
            // Expects a short month name, e.g. "Mar/05/…". Returns null on mismatch.
            val df_input = SimpleDateFormat("MMM/dd/yyyy", Locale.ENGLISH)
            val resultDate = df_input.format(df_input.parse(mDate))
            date_new = df_input.parse(resultDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return date_new
    }

    fun getTimeIncrementByMins(time: String, isShutdown: Boolean): String {
        val hourData: String

        val user_format = SimpleDateFormat("hh:mma", Locale.ENGLISH)
        val date2 = user_format.parse(time)

        val cal = Calendar.getInstance()
        cal.time = date2

        // Only the time of day is kept, so this wraps past midnight. For example, "11:45PM" plus
        // 30 gives "12:15AM".
        val increment = if (isShutdown) 15 else 30
        cal.add(Calendar.MINUTE, increment)
        hourData = user_format.format(cal.time)

        return hourData
    }

    fun getTimeIncrementByEndBlockTime(time: String): String {
        val hourData: String

        val user_format = SimpleDateFormat("hh:mma", Locale.ENGLISH)
        val date2 = user_format.parse(time)

        val cal = Calendar.getInstance()
        cal.time = date2

        // Wraps the same way: "11:30PM" gives "12:30AM".
        val increment = 60
        cal.add(Calendar.MINUTE, increment)
        hourData = user_format.format(cal.time)

        return hourData
    }

    fun incrementDateByN(date: String?, increment: Int): String {
        if (date == null || date.isEmpty()) return ""
        val user_format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val date2 = user_format.parse(date)

        val cal = Calendar.getInstance()
        cal.time = date2

        // increment may be negative. Adding 1 to the last day of a month rolls into the next
        // month.
        cal.add(Calendar.DATE, increment)
        return user_format.format(cal.time)
    }

}
