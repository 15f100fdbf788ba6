/*
 * Converts dates and times between fixed text patterns and reads the current clock as formatted
 * strings, each call building its own English-locale SimpleDateFormat and Calendar, so no
 * formatter is shared between calls. Stored dates use yyyy-MM-dd, screen dates MM/dd/yyyy and
 * time-picker values the 12-hour hh:mma form such as 09:15PM. Most converters parse with one
 * pattern and format with another, and return a fixed fallback (an empty string, a dash or 0) for
 * null or empty input. A string that does not match the input pattern throws ParseException to the
 * caller, except in the two methods that catch it and return null. Week bounds treat Saturday as
 * the first day.
 */
package com.ralviria.time_card_android.helpers

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateHelper {

    /**
     * Formats epoch milliseconds as yyyy-MM-dd in the default time zone that Calendar.getInstance
     * picks up, so the same millis can give different days on devices in different zones.
     */
    fun convertMillisToDate(date: Long): String {
        val newFormat = "yyyy-MM-dd"
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = date

        val formatter = SimpleDateFormat(newFormat, Locale.ENGLISH)
        return formatter.format(calendar.time)
    }

    /**
     * Returns the current epoch milliseconds as decimal text.
     */
    fun getMillisDate(): String {
        Calendar.getInstance()
        return System.currentTimeMillis().toString()
    }

    /**
     * Reformats a stored yyyy-MM-dd string into the caller's pattern type; null or empty input
     * returns an empty string.
     */
    fun convertDateToDisplayListDate(date: String?, type: String): String {
        if (date == null || date.isEmpty() ) return ""

        val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

        // Input not matching yyyy-MM-dd throws ParseException, which is not caught here.
        val mDate = inputFormat.parse(date)
        var outputFormat = SimpleDateFormat(type, Locale.ENGLISH)
        return outputFormat.format(mDate.getTime())
    }

    /**
     * Turns stored yyyy-MM-dd into the MM/dd/yyyy display form; convertDisplayDateToParamDate
     * performs the reverse step.
     */
    fun convertCreatedDateToDisplayDate(date: String?): String {
        if (date == null || date.isEmpty()) return ""

        val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

        val mDate = inputFormat.parse(date)
        var outputFormat = SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH)
        return outputFormat.format(mDate.getTime())
    }

    /**
     * Parses a 12-hour time with its AM/PM marker and returns the 24-hour hour, e.g. 09:15PM gives
     * 21 and 12:30AM gives 0; null or empty input also returns 0.
     */
    fun convertTimePickerDateToHour(date: String?): Int {
        if (date == null || date.isEmpty()) return 0
        val inputFormat = SimpleDateFormat("hh:mma", Locale.ENGLISH)
        val mDate: Date = inputFormat.parse(date)
        var outputFormat = SimpleDateFormat("HH", Locale.ENGLISH)
        return outputFormat.format(mDate.getTime()).toInt()
    }

    /**
     * Uses the same hh:mma parse as the hour method but returns only the minute, e.g. 09:15PM
     * gives 15.
     */
    fun convertTimePickerDateToMinute(date: String?): Int {
        if (date == null || date.isEmpty()) return 0
        val inputFormat = SimpleDateFormat("hh:mma", Locale.ENGLISH)

        val mDate = inputFormat.parse(date)

        var outputFormat = SimpleDateFormat("mm", Locale.ENGLISH)
        return outputFormat.format(mDate.getTime()).toInt()
    }

    /**
     * Passes a picker time through a Date and back with the same pattern, so the output always has
     * a two-digit hour, e.g. 9:05PM comes back as 09:05PM.
     */
    fun convertTimePickerDateToDisplayTime(date: String?): String {
        if (date == null || date.isEmpty()) return ""

        // Input and output both use the 12-hour hh with the marker.
        val inputFormat = SimpleDateFormat("hh:mma", Locale.ENGLISH)

        val mDate = inputFormat.parse(date)
        var outputFormat = SimpleDateFormat("hh:mma", Locale.ENGLISH)
        return outputFormat.format(mDate.getTime())
    }

    /**
     * Converts the MM/dd/yyyy display form back to the stored yyyy-MM-dd form; a mismatch throws
     * ParseException.
     */
    fun convertDisplayDateToParamDate(date: String?): String {
        if (date == null || date.isEmpty()) return ""

        val inputFormat = SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH)

        val mDate: Date = inputFormat.parse(date)
        var outputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        return outputFormat.format(mDate.getTime())
    }

    /**
     * Takes a month number on its own, e.g. "03", and returns its English short name "Mar"; null
     * or empty input returns a dash.
     */
    fun convertDateToMonthDate(date: String?): String {
        if (date == null || date.isEmpty()) return "-"

        val inputFormat = SimpleDateFormat("MM", Locale.ENGLISH)

        val mDate: Date = inputFormat.parse(date)
        var outputFormat = SimpleDateFormat("MMM", Locale.ENGLISH)
        return outputFormat.format(mDate.getTime())
    }

    /**
     * Parses with the caller's pattern, formats the result and parses that text again. A
     * ParseException is printed and null is returned, but an invalid pattern string raises
     * IllegalArgumentException, which this catch does not handle.
     */
    fun convertStringToDate(mDate: String, dateFormat: String): Date? {
        var parsedDate: Date? = null
        try {
            val formatter = SimpleDateFormat(dateFormat, Locale.ENGLISH)
            val resultDate = formatter.format(formatter.parse(mDate))
            parsedDate = formatter.parse(resultDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return parsedDate
    }

    /**
     * Returns today's full English weekday name, e.g. Monday.
     */
    val currentDay: String
        get() {
            val format = "EEEE"
            val calendar = Calendar.getInstance()
            val formatter = SimpleDateFormat(format, Locale.ENGLISH)

            return formatter.format(calendar.time)
        }

    /**
     * Chooses a greeting by the 0–23 hour: 0–11 morning, 12–17 afternoon and 18–23 evening. For
     * example, hour 14 gives "Good Afternoon,", with the trailing comma included.
     */
    val greetingMessage: String
        get() {
            val calendar = Calendar.getInstance()
            val hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
            var greeting = "Hello"
            if (0 <= hourOfDay && hourOfDay <= 11) greeting = "Good Morning,"
            else if (12 <= hourOfDay && hourOfDay <= 17) greeting = "Good Afternoon,"
            else if (18 <= hourOfDay && hourOfDay <= 23) greeting = "Good Evening,"

            return greeting
        }

    /**
     * Returns today as the full month name, a two-digit day and a four-digit year.
     */
    val currentDate: String
        get() {
            val format = "MMMM dd, yyyy"
            val calendar = Calendar.getInstance()
            val formatter = SimpleDateFormat(format, Locale.ENGLISH)

            return formatter.format(calendar.time)
        }

    /**
     * Returns today's local date with 24-hour time to the second.
     */
    val offlineCurrentDate: String
        get() {
            val format = "yyyy-MM-dd HH:mm:ss"
            val calendar = Calendar.getInstance()
            val formatter = SimpleDateFormat(format, Locale.ENGLISH)

            return formatter.format(calendar.time)
        }

    /**
     * Returns the same clock read as offlineCurrentDate, cut down to yyyy-MM-dd.
     */
    val offlineCurrentDateSignature: String
        get() {
            val format = "yyyy-MM-dd"
            val calendar = Calendar.getInstance()
            val formatter = SimpleDateFormat(format, Locale.ENGLISH)
            return formatter.format(calendar.time)
        }

    /**
     * Formats now with any caller pattern; an invalid pattern throws IllegalArgumentException.
     */
    fun getCurrentDate(dateFormat: String): String {
        val calendar = Calendar.getInstance()
        val formatter = SimpleDateFormat(dateFormat, Locale.ENGLISH)
        return formatter.format(calendar.time)
    }

    // Weeks start on Saturday
    val currentWeekStartDate: String
        get() {
            // Setting firstDayOfWeek before DAY_OF_WEEK makes Calendar resolve to the Saturday of
            // the Saturday-based week that holds today. A Wednesday maps back four days, and a
            // Saturday maps to itself.
            val calendar = Calendar.getInstance()
            calendar.firstDayOfWeek = Calendar.SATURDAY
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY)
            val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            return formatter.format(calendar.time)
        }

    val currentWeekEndDate: String
        get() {
            val calendar = Calendar.getInstance()
            calendar.firstDayOfWeek = Calendar.SATURDAY
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY)

            val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            // Adds six days to that Saturday to give the Friday that closes the same week;
            // DAY_OF_MONTH addition carries into the next month or year when needed.
            calendar.add(Calendar.DAY_OF_MONTH, 6)
            return formatter.format(calendar.time)
        }

    /**
     * Returns the current four-digit year as text.
     */
    val currentYear: String
        get() {
            val format = "yyyy"
            val calendar = Calendar.getInstance()
            val formatter = SimpleDateFormat(format, Locale.ENGLISH)

            return formatter.format(calendar.time)
        }

    /**
     * Reformats between any two caller patterns; null, empty or the literal "All" returns a dash
     * without any parsing.
     */
    fun convertDateToAnotherFormat(date: String?, oldFormat: String, newFormat: String): String {
        if (date == null || date.isEmpty() || date == "All") return "-"
        val inputFormat = SimpleDateFormat(oldFormat, Locale.ENGLISH)
        val mDate = inputFormat.parse(date)
        val outputFormat = SimpleDateFormat(newFormat, Locale.ENGLISH)

        return outputFormat.format(mDate.getTime())
    }

    /**
     * Applies the same parse, format and parse steps as convertStringToDate, fixed to MMM/dd/yyyy,
     * where the month is expected as an English short name such as Mar.
     */
    fun convertStringToSetCurrentDate(mDate: String): Date? {
        var parsedDate: Date? = null
        try {
            val formatter = SimpleDateFormat("MMM/dd/yyyy", Locale.ENGLISH)
            val resultDate = formatter.format(formatter.parse(mDate))
            parsedDate = formatter.parse(resultDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return parsedDate
    }

    /**
     * Adds 15 minutes when isShutdown is true and 30 otherwise. For example, 11:45PM plus 30 gives
     * 12:15AM, and the day change is lost because only hh:mma is formatted.
     */
    fun getTimeIncrementByMins(time: String, isShutdown: Boolean): String {
        val timeFormat = SimpleDateFormat("hh:mma", Locale.ENGLISH)
        val parsedTime = timeFormat.parse(time)

        val cal = Calendar.getInstance()
        cal.time = parsedTime

        val increment = if (isShutdown) 15 else 30
        cal.add(Calendar.MINUTE, increment)

        return timeFormat.format(cal.time)
    }

    /**
     * Adds one fixed hour, e.g. 11:30AM gives 12:30PM, and wraps past midnight the same way as the
     * method above.
     */
    fun getTimeIncrementByEndBlockTime(time: String): String {
        val timeFormat = SimpleDateFormat("hh:mma", Locale.ENGLISH)
        val parsedTime = timeFormat.parse(time)

        val cal = Calendar.getInstance()
        cal.time = parsedTime

        val increment = 60
        cal.add(Calendar.MINUTE, increment)

        return timeFormat.format(cal.time)
    }

    /**
     * Shifts a yyyy-MM-dd date by increment days, where a negative value moves backward;
     * Calendar.DATE carries across month and year ends. Null or empty input returns an empty
     * string.
     */
    fun incrementDateByN(date: String?, increment: Int): String {
        if (date == null || date.isEmpty()) return ""
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val parsedDate = dateFormat.parse(date)

        val cal = Calendar.getInstance()
        cal.time = parsedDate

        cal.add(Calendar.DATE, increment)
        return dateFormat.format(cal.time)
    }

}
