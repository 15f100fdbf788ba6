/*
 * Each test sends requests through the app's own queue and blocks until the shared handler stores
 * a result, so calls are read one reply at a time; a failure arrives as its message string and a
 * success as the parsed model.
 */
package com.ralviria.time_card_android

import com.android.volley.Request
import com.ralviria.standin.host.Host
import com.ralviria.time_card_android.api.CommonAPI
import com.ralviria.time_card_android.api.TimesheetAPI
import com.ralviria.time_card_android.business.ApplicationClass
import com.ralviria.time_card_android.interfaces.ErrorResponseHandler
import com.ralviria.time_card_android.interfaces.VolleyResponseHandler
import com.ralviria.time_card_android.models.Project
import com.ralviria.time_card_android.models.Reference
import com.ralviria.time_card_android.models.Timesheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The API calls that no screen makes yet: each builds its request and parses the stand-in's reply;
 * and replies that carry no message.
 */
class ApiWithoutScreenTest : AppTest() {
    /**
     * Cleared before each send; a non-null value marks the reply's arrival.
     */
    private var result: Any? = null
    private val handler = object : VolleyResponseHandler {
        override fun onFailed(requestCode: Int, message: String) { result = message }
        override fun onSuccess(requestCode: Int, `object`: Any) { result = `object` }
    }

    /**
     * Returns whatever the handler stored, so callers cast to the model they expect, or compare
     * with a message string.
     */
    private fun send(build: (ErrorResponseHandler) -> Request<*>): Any {
        result = null
        ApplicationClass.instance!!.getRequestQueue().add(build(ErrorResponseHandler(1, handler)))
        Host.waitUntil { result != null }
        return result!!
    }

    @Test
    fun referencesProjectsAndDepartmentsAreParsed() {
        Host.logIn("ben.cruz@example.com", "builder123")

        val references = send { CommonAPI.getReferences(1, handler, it) } as Reference
        assertTrue(references.departments!!.isNotEmpty())

        @Suppress("UNCHECKED_CAST")
        val projects = send { CommonAPI.requestGetProject(1, handler, it) } as List<Project>
        assertTrue(projects.isNotEmpty())
        assertTrue(projects.all { it.id != null && !it.projectName.isNullOrEmpty() })

        val all = references.departments!!
        // The first department's id serves as parent; the expected count is the backend's
        // departments with that parent, read under its lock.
        val parent = all.first().id.toString()
        val departments = send { TimesheetAPI.getDepartments(1, parent, "0", handler, it) } as Reference
        synchronized(backend.state()) {
            assertEquals(backend.state().departments.count { it.parentId.toString() == parent }, departments.departments!!.size)
        }
    }

    @Test
    fun repliesWithoutAMessageStillReachTheHandler() {
        Host.logIn("ana.reyes@example.com", "approver123")
        // The next reply carries no message, yet the test expects the handler to be called with an
        // empty string.
        backend.omitNextMessage()
        assertEquals("", send { TimesheetAPI.getList(1, "unknown", null, handler, it) })
        @Suppress("UNCHECKED_CAST")
        val overdue = send { TimesheetAPI.getOverdueTimesheets(1, handler, it) } as List<Timesheet>
        backend.omitNextMessage()
        assertEquals("", send { TimesheetAPI.notifyTimesheet(1, overdue.take(1), handler, it) })
    }
}
