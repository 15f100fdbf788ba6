/*
 * Picks the first screen at launch and then finishes itself, so it never stays in the back stack.
 * A signed-out user goes to login. A signed-in user goes to the dashboard unless the launch extras
 * hold a Firebase message, whose title chooses a week page, the overdue list or still the
 * dashboard.
 */
package com.ralviria.time_card_android.controllers.login

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable

import androidx.appcompat.app.AppCompatActivity

import com.ralviria.time_card_android.R
import com.ralviria.time_card_android.business.ApplicationClass
import com.ralviria.time_card_android.constants.CommonConstants
import com.ralviria.time_card_android.controllers.dashboard.ActivityMainDashboard
import com.ralviria.time_card_android.controllers.myOverdue.ActivityMyOverdue
import com.ralviria.time_card_android.controllers.week.ActivityWeek
import com.ralviria.time_card_android.models.Timesheet
import com.ralviria.time_card_android.utilities.GSONUtility

import org.json.JSONObject

class ActivitySplashScreen : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the app theme is in place from the start.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)

        val applicationClass = ApplicationClass.instance!!
        if (applicationClass.isLoggedIn()) {

            if (intent != null) {

                val extras = intent.extras
                if (extras != null) {
                    // The google.message_id extra marks the extras as a Firebase message payload;
                    // without it they are ignored.
                    if (extras.get("google.message_id") != null) {

                        val title = extras.getString("title")
                        if (title != null) {

                            // Titles are matched by exact text, so any other wording falls through
                            // to the dashboard.
                            when (title) {
                                "Timecard Returned" -> {
                                    // The data extra must hold a JSON object; it is parsed,
                                    // written back to text and mapped by Gson onto a Timesheet.
                                    val dataJson = JSONObject(extras.getString("data"))
                                    val timesheet = GSONUtility.createGsonBuilder().create().fromJson<Timesheet>(dataJson.toString(), Timesheet::class.java)
                                    // Returned cards pass ACTIVITY_TIMESHEET as the parent page
                                    // and submitted ones pass ACTIVITY_APPROVAL; that is the only
                                    // difference between the two branches.
                                    goToWeekPage(timesheet, CommonConstants.ACTIVITY_TIMESHEET)
                                }
                                "Timecard Submitted" -> {
                                    val dataJson = JSONObject(extras.getString("data"))
                                    val timesheet = GSONUtility.createGsonBuilder().create().fromJson<Timesheet>(dataJson.toString(), Timesheet::class.java)
                                    goToWeekPage(timesheet, CommonConstants.ACTIVITY_APPROVAL)
                                }
                                "Timecard Overdue" -> {
                                    goToPage(ActivityMyOverdue::class.java)
                                }
                                else -> goToPage(ActivityMainDashboard::class.java)
                            }
                        } else {
                            goToPage(ActivityMainDashboard::class.java)
                        }

                    } else {
                        goToPage(ActivityMainDashboard::class.java)
                    }
                } else {
                    goToPage(ActivityMainDashboard::class.java)
                }

            } else {
                goToPage(ActivityMainDashboard::class.java)
            }
        } else {
            goToPage(ActivityLogin::class.java)
        }


        // Runs after whichever screen was started, closing the splash so back does not return to
        // it.
        finish()
    }

    private fun goToWeekPage(timesheet: Timesheet, parentPage: Int) {
        val intent = Intent(this, ActivityWeek::class.java)
        // The cast selects the Parcelable overload of putExtra and throws if Timesheet is not
        // Parcelable.
        intent.putExtra("key-parcelable-timesheet", timesheet as Parcelable)
        intent.putExtra("activity-type", parentPage)
        startActivity(intent)
    }

    private fun goToMyOverdue() {
        val intent = Intent(applicationContext, ActivityMyOverdue::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    private fun goToPage(page: Class<*>) {
        val intent = Intent(applicationContext, page)
        startActivity(intent)
    }
}
