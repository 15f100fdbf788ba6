/*
 * Builds Volley POST requests for the time card timesheet, notes and dashboard endpoints, and
 * decodes what the server sends back. Every method joins APIConstants.DOMAIN, a controller path
 * and an action name into a URL. It fills a form map with the access token from ApplicationClass
 * plus its own fields and returns an unsent request carrying SocketTimeOut's retry policy, which
 * the caller must enqueue. On a response, the listener parses the body into an APIResponse
 * envelope. On success it converts `data` into the target shape and passes it to
 * responseHandler.onSuccess with the caller's requestCode; otherwise onFailed gets the message.
 * Transport errors go straight to errorListener.
 */
package com.ralviria.time_card_android.api

import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralviria.time_card_android.business.ApplicationClass
import com.ralviria.time_card_android.constants.APIConstants
import com.ralviria.time_card_android.helpers.DateHelper
import com.ralviria.time_card_android.helpers.VolleyPostRequestHelper
import com.ralviria.time_card_android.interfaces.VolleyResponseHandler
import com.ralviria.time_card_android.models.APIResponse
import com.ralviria.time_card_android.models.DashboardData
import com.ralviria.time_card_android.models.Notes
import com.ralviria.time_card_android.models.Reference
import com.ralviria.time_card_android.models.SetUpTask
import com.ralviria.time_card_android.models.Task
import com.ralviria.time_card_android.models.Timesheet
import com.ralviria.time_card_android.utilities.GSONUtility
import com.ralviria.time_card_android.utilities.SocketTimeOut
import org.json.JSONObject
import java.util.HashMap

/**
 * A stateless singleton: nothing is kept between calls, and each response listener builds its own
 * Gson from GSONUtility, so requests can be built and run in any order.
 */
object TimesheetAPI {
  /**
   * Asks for departments under departmentId and yields a single Reference object. isAssignedOnly
   * is sent as the text given, so the caller chooses its exact form.
   */
  fun getDepartments(requestCode: Int, departmentId: String, isAssignedOnly: String, responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {

    // For example, this joins to DOMAIN + "/new_building/time_card/Timesheet/getDepartments"; the
    // other methods follow the same pattern with their own action name.
    val urlString = String.format("%s/%s/%s",
        APIConstants.DOMAIN, "new_building/time_card/Timesheet", "getDepartments")
    val params: MutableMap<String, String> = HashMap()
    // Both `!!` throw a NullPointerException while the request is being built, before anything is
    // sent, if the application instance or its access token is null. Every method here has the
    // same precondition.
    params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = ApplicationClass.instance!!.getAccessToken()!!
    params["parent_id"] = departmentId
    params["assigned_only"] = isAssignedOnly

    // The map, the success listener and the caller's errorListener are handed to
    // VolleyPostRequestHelper. The success listener decides success only from the envelope's
    // isSuccess flag, not from the HTTP status.
    val req = VolleyPostRequestHelper(Request.Method.POST, urlString, params,
        Response.Listener { resp ->
          val gson = GSONUtility.createGsonBuilder().create()
          // The raw response is turned back into text and parsed as the common envelope first, so
          // its isSuccess, message and data fields can be read before the payload's type is known.
          val responseData = gson.fromJson(resp.toString(), APIResponse::class.java)
          if (responseData.isSuccess) {
            // The envelope's data field has no concrete type, so it is written back to JSON with a
            // default Gson and parsed again into Reference with the configured Gson. The same
            // two-step conversion is used by every typed result below.
            val data = gson.fromJson(Gson().toJson(responseData.data), Reference::class.java)
            responseHandler.onSuccess(requestCode, data)
          } else {
            responseHandler.onFailed(requestCode, responseData.message ?: "")
          }
        },
        errorListener
    )
    // The retry policy is a shared value from SocketTimeOut, so timeouts and retry counts change
    // for every endpoint here at once.
    req.retryPolicy = SocketTimeOut.retryPolicy
    return req
  }

  /**
   * Fetches a list of Timesheet records of the given type. It can add an optional status filter,
   * and for the "overdue" type it also sends a date bound.
   */
  fun getList(requestCode: Int, type: String, status: String?, responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {

    val urlString = String.format("%s/%s/%s",
        APIConstants.DOMAIN, "new_building/time_card/Timesheet", "getlist")
    val params: MutableMap<String, String> = HashMap()
    params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = ApplicationClass.instance!!.getAccessToken()!!
    params["type"] = type
    if (status != null) {
      // The bracketed key becomes filter[status], so the server reads status as a field nested
      // under filter. When status is null, no filter is sent at all.
      val keyPost = String.format("%s[%s]", "filter", "status")
      params[keyPost] = status
    }
    // Only the exact string "overdue" triggers this. It adds filter[date][to] set to today's date
    // as yyyy-MM-dd, and it can combine with the status filter above.
    if(type == "overdue") {
      val keyPost = String.format("%s[%s][%s]", "filter", "date", "to")
      params[keyPost] = DateHelper.getCurrentDate("yyyy-MM-dd")
    }

    val req = VolleyPostRequestHelper(Request.Method.POST, urlString, params,
        Response.Listener { resp ->
          val gson = GSONUtility.createGsonBuilder().create()
          val responseData = gson.fromJson(resp.toString(), APIResponse::class.java)
          if (responseData.isSuccess) {

            // The anonymous TypeToken subclass keeps the ArrayList<Timesheet> element type, which
            // type erasure would otherwise lose, so Gson builds Timesheet objects rather than
            // generic maps.
            val data: List<Timesheet> = gson.fromJson<ArrayList<Timesheet>>(Gson().toJson(responseData.data),
                object : TypeToken<ArrayList<Timesheet>>() {}.type)

            responseHandler.onSuccess(requestCode, data)
          } else {
            // A failure with no message is reported as an empty string, here and below.
            responseHandler.onFailed(requestCode, responseData.message ?: "")
          }
        },
        errorListener
    )
    req.retryPolicy = SocketTimeOut.retryPolicy
    return req
  }

  /**
   * Sends only the access token to getAllOverdue and returns a Timesheet list. This differs from
   * getList with "overdue", which also sends type and a date filter.
   */
  fun getOverdueTimesheets(requestCode: Int, responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {

    val urlString = String.format("%s/%s/%s",
        APIConstants.DOMAIN, "new_building/time_card/Timesheet", "getAllOverdue")
    val params: MutableMap<String, String> = HashMap()
    params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = ApplicationClass.instance!!.getAccessToken()!!

    val req = VolleyPostRequestHelper(Request.Method.POST, urlString, params,
        Response.Listener { resp ->
          val gson = GSONUtility.createGsonBuilder().create()
          val responseData = gson.fromJson(resp.toString(), APIResponse::class.java)
          if (responseData.isSuccess) {

            val data = gson.fromJson<ArrayList<Timesheet>>(Gson().toJson(responseData.data),
                object : TypeToken<ArrayList<Timesheet>>() {}.type)

            responseHandler.onSuccess(requestCode, data)
          } else {
            responseHandler.onFailed(requestCode, responseData.message ?: "")
          }
        },
        errorListener
    )
    req.retryPolicy = SocketTimeOut.retryPolicy
    return req
  }

  /**
   * Lists the Task records under parentId, decoded through the same TypeToken round trip as
   * getList.
   */
  fun getTask(requestCode: Int, parentId: String, responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {

    val urlString = String.format("%s/%s/%s",
        APIConstants.DOMAIN, "new_building/time_card/Timesheet", "getTask")
    val params: MutableMap<String, String> = HashMap()
    params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = ApplicationClass.instance!!.getAccessToken()!!
    params["parent_id"] = parentId

    val req = VolleyPostRequestHelper(Request.Method.POST, urlString, params,
        Response.Listener { resp ->
          val gson = GSONUtility.createGsonBuilder().create()
          val responseData = gson.fromJson(resp.toString(), APIResponse::class.java)
          if (responseData.isSuccess) {

            val data = gson.fromJson<ArrayList<Task>>(Gson().toJson(responseData.data),
                object : TypeToken<ArrayList<Task>>() {}.type)

            responseHandler.onSuccess(requestCode, data)
          } else {
            responseHandler.onFailed(requestCode, responseData.message ?: "")
          }
        },
        errorListener
    )
    req.retryPolicy = SocketTimeOut.retryPolicy
    return req
  }

  /**
   * Saves the chosen tasks for one period and yields the server's resulting Task list. start and
   * end are passed through without checks on their format or order.
   */
  fun saveTask(requestCode: Int, tasks: List<SetUpTask>, start: String, end: String,
               responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {

    val urlString = String.format("%s/%s/%s",
        APIConstants.DOMAIN, "new_building/time_card/Timesheet", "saveTask")
    val params: MutableMap<String, String> = HashMap()
    params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = ApplicationClass.instance!!.getAccessToken()!!
    // The key variable is reused: it is first the one-slot period format and then becomes the
    // three-slot data format before the loop.
    var key = "period[%s]"
    params[String.format(key, "start")] = start
    params[String.format(key, "end")] = end

    key = "%s[%s][%s]"
    // The zero-based index keeps each task's fields together. Two tasks give data[0][project_name]
    // through data[0][task] and data[1][project_name] through data[1][task], which is 8 task
    // fields plus the token and both period fields. An empty list sends only those three.
    tasks.withIndex().forEach { (index, task) ->
      params[String.format(key, "data", index.toString(), "project_name")] = task.projectName!!
      params[String.format(key, "data", index.toString(), "project_id")] = task.projectId.toString()
      params[String.format(key, "data", index.toString(), "task_id")] = task.id.toString()
      params[String.format(key, "data", index.toString(), "task")] = task.taskName!!
    }

    val req = VolleyPostRequestHelper(Request.Method.POST, urlString, params,
        Response.Listener { resp ->
          val gson = GSONUtility.createGsonBuilder().create()
          val responseData = gson.fromJson(resp.toString(), APIResponse::class.java)
          if (responseData.isSuccess) {

            val data = gson.fromJson<ArrayList<Task>>(Gson().toJson(responseData.data),
                object : TypeToken<ArrayList<Task>>() {}.type)

            responseHandler.onSuccess(requestCode, data)
          } else {
            responseHandler.onFailed(requestCode, responseData.message ?: "")
          }
        },
        errorListener
    )
    req.retryPolicy = SocketTimeOut.retryPolicy
    return req
  }

  /**
   * Sets one day's value for the entry with the given id by sending data[day]=dayValue. For
   * example, day "x" with value "8" posts data[x]=8. The updated Task is returned.
   */
  fun updateTask(requestCode: Int, id: String, day: String, dayValue: String,
                 responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {

    val urlString = String.format("%s/%s/%s",
        APIConstants.DOMAIN, "new_building/time_card/Timesheet", "updateTask")
    val params: MutableMap<String, String> = HashMap()
    params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = ApplicationClass.instance!!.getAccessToken()!!
    params["id"] = id
    val keyPost = String.format("%s[%s]", "data", day)
    params[keyPost] = dayValue

    val req = VolleyPostRequestHelper(Request.Method.POST, urlString, params,
        Response.Listener { resp ->
          val gson = GSONUtility.createGsonBuilder().create()
          val responseData = gson.fromJson(resp.toString(), APIResponse::class.java)
          if (responseData.isSuccess) {

            // If data is null, the default Gson writes "null", fromJson returns null for that, and
            // the elvis swaps in an empty Task(), so onSuccess never gets null here.
            val data = gson.fromJson(Gson().toJson(responseData.data), Task::class.java) ?: Task()

            responseHandler.onSuccess(requestCode, data)
          } else {
            responseHandler.onFailed(requestCode, responseData.message ?: "")
          }
        },
        errorListener
    )
    req.retryPolicy = SocketTimeOut.retryPolicy
    return req
  }

  /**
   * Loads one timesheet, either by id or by period. When id is given, start and end are not sent
   * even though the caller still has to supply them.
   */
  fun getDetails(requestCode: Int, start: String, end: String, id: String?,
                 responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {

    val urlString = String.format("%s/%s/%s",
        APIConstants.DOMAIN, "new_building/time_card/Timesheet", "getDetails")
    val params: MutableMap<String, String> = HashMap()
    params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = ApplicationClass.instance!!.getAccessToken()!!
    if (id != null) {
      params["id"] = id
    } else {
      params["start"] = start
      params["end"] = end
    }

    val req = VolleyPostRequestHelper(Request.Method.POST, urlString, params,
        Response.Listener { resp ->
          val gson = GSONUtility.createGsonBuilder().create()
          val responseData = gson.fromJson(resp.toString(), APIResponse::class.java)
          if (responseData.isSuccess) {

            // As in updateTask, a null payload becomes an empty Timesheet() rather than null.
            val data = gson.fromJson(Gson().toJson(responseData.data), Timesheet::class.java) ?: Timesheet()

            responseHandler.onSuccess(requestCode, data)
          } else {
            responseHandler.onFailed(requestCode, responseData.message ?: "")
          }
        },
        errorListener
    )
    req.retryPolicy = SocketTimeOut.retryPolicy
    return req
  }

  /**
   * Fetches the Notes attached to a parent and child pair as a list. Both ids are required and are
   * sent as given.
   */
  fun getNotes(requestCode: Int, parentId: String, childId: String,
               responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {

    val urlString = String.format("%s/%s/%s",
        APIConstants.DOMAIN, "new_building/time_card/Timesheet", "getNotes")
    val params: MutableMap<String, String> = HashMap()
    params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = ApplicationClass.instance!!.getAccessToken()!!
    params["parent_id"] = parentId
    params["child_id"] = childId

    val req = VolleyPostRequestHelper(Request.Method.POST, urlString, params,
        Response.Listener { resp ->
          val gson = GSONUtility.createGsonBuilder().create()
          val responseData = gson.fromJson(resp.toString(), APIResponse::class.java)
          if (responseData.isSuccess) {

            val data = gson.fromJson<ArrayList<Notes>>(Gson().toJson(responseData.data),
                object : TypeToken<ArrayList<Notes>>() {}.type)

            responseHandler.onSuccess(requestCode, data)
          } else {
            responseHandler.onFailed(requestCode, responseData.message ?: "")
          }
        },
        errorListener
    )
    req.retryPolicy = SocketTimeOut.retryPolicy
    return req
  }

  /**
   * Posts a comment under parentId and yields the saved Notes object. child_id is left out
   * entirely when childId is null, rather than sent empty.
   */
  fun saveNotes(requestCode: Int, parentId: String, childId: String?, comments: String,
                responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {

    val urlString = String.format("%s/%s/%s",
        APIConstants.DOMAIN, "new_building/time_card/Timesheet", "saveNotes")
    val params: MutableMap<String, String> = HashMap()
    params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = ApplicationClass.instance!!.getAccessToken()!!
    params["parent_id"] = parentId
    if(childId != null) {
      params["child_id"] = childId
    }
    params["comments"] = comments

    val req = VolleyPostRequestHelper(Request.Method.POST, urlString, params,
        Response.Listener { resp ->
          val gson = GSONUtility.createGsonBuilder().create()
          val responseData = gson.fromJson(resp.toString(), APIResponse::class.java)
          if (responseData.isSuccess) {

            // There is no default here, unlike updateTask and getDetails, so a null data field
            // reaches onSuccess as null.
            val data = gson.fromJson(Gson().toJson(responseData.data), Notes::class.java)

            responseHandler.onSuccess(requestCode, data)
          } else {
            responseHandler.onFailed(requestCode, responseData.message ?: "")
          }
        },
        errorListener
    )
    req.retryPolicy = SocketTimeOut.retryPolicy
    return req
  }

  /**
   * Asks whether the current user is an approver and yields a Boolean rather than a model object.
   */
  fun isApprover(requestCode: Int, responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {

    val urlString = String.format("%s/%s/%s",
        APIConstants.DOMAIN, "new_building/time_card/Timesheet", "isApprover")
    val params: MutableMap<String, String> = HashMap()
    params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = ApplicationClass.instance!!.getAccessToken()!!

    val req = VolleyPostRequestHelper(Request.Method.POST, urlString, params,
        Response.Listener { resp ->
          val gson = GSONUtility.createGsonBuilder().create()
          val responseData = gson.fromJson(resp.toString(), APIResponse::class.java)
          if (responseData.isSuccess) {

            val data = Gson().toJson(responseData.data)

            // The payload is re-serialized and read with org.json. getBoolean accepts true/false
            // or their string forms and throws JSONException when "is_approver" is missing or
            // holds anything else.
            val value = JSONObject(data).getBoolean("is_approver")

            responseHandler.onSuccess(requestCode, value)
          } else {
            responseHandler.onFailed(requestCode, responseData.message ?: "")
          }
        },
        errorListener
    )
    req.retryPolicy = SocketTimeOut.retryPolicy
    return req
  }

  /**
   * Reads the user's hour figure from timecardUserdata and yields it as an Int.
   */
  fun getTimeCardUserData(requestCode: Int, responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {

    val urlString = String.format("%s/%s/%s",
        APIConstants.DOMAIN, "new_building/time_card/Timesheet", "timecardUserdata")
    val params: MutableMap<String, String> = HashMap()
    params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = ApplicationClass.instance!!.getAccessToken()!!

    val req = VolleyPostRequestHelper(Request.Method.POST, urlString, params,
        Response.Listener { resp ->
          val gson = GSONUtility.createGsonBuilder().create()
          val responseData = gson.fromJson(resp.toString(), APIResponse::class.java)
          if (responseData.isSuccess) {

            val data = Gson().toJson(responseData.data)

            // getInt accepts a number or a numeric string and truncates fractions, so a user_hours
            // of 7.5 yields 7. A missing or non-numeric value throws JSONException.
            val value = JSONObject(data).getInt("user_hours")

            responseHandler.onSuccess(requestCode, value)
          } else {
            responseHandler.onFailed(requestCode, responseData.message ?: "")
          }
        },
        errorListener
    )
    req.retryPolicy = SocketTimeOut.retryPolicy
    return req
  }

  /**
   * This is the only method that uses the Dashboard controller path instead of Timesheet.
   * currentDate is sent without changes as current_date, and the result is a DashboardData object.
   */
  fun getDashboardData(requestCode: Int, currentDate: String, responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {

    val urlString = String.format("%s/%s/%s",
        APIConstants.DOMAIN, "new_building/time_card/Dashboard", "getDashboardDataMobile")
    val params: MutableMap<String, String> = HashMap()
    params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = ApplicationClass.instance!!.getAccessToken()!!
    params["current_date"] = currentDate

    val req = VolleyPostRequestHelper(Request.Method.POST, urlString, params,
        Response.Listener { resp ->
          val gson = GSONUtility.createGsonBuilder().create()
          val responseData = gson.fromJson(resp.toString(), APIResponse::class.java)
          if (responseData.isSuccess) {

            val data = gson.fromJson(Gson().toJson(responseData.data), DashboardData::class.java)

            responseHandler.onSuccess(requestCode, data)
          } else {
            responseHandler.onFailed(requestCode, responseData.message ?: "")
          }
        },
        errorListener
    )
    req.retryPolicy = SocketTimeOut.retryPolicy
    return req
  }

  /**
   * Sends a new status for each listed timesheet, with one optional comment shared by all of them,
   * and yields the updated Timesheet list.
   */
  fun updateSheetData(requestCode: Int, timesheetList: List<Timesheet>, comments: String?,
                      responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {

    val urlString = String.format("%s/%s/%s",
        APIConstants.DOMAIN, "new_building/time_card/Timesheet", "updateSheetData")
    val params: MutableMap<String, String> = HashMap()
    params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = ApplicationClass.instance!!.getAccessToken()!!
    if(comments != null) {
      params["comments"] = comments
    }
    val key = "%s[%s][%s]"
    timesheetList.withIndex().forEach { (index, timesheet) ->
      params[String.format(key, "data", index.toString(), "status")] = timesheet.status!!
      params[String.format(key, "data", index.toString(), "id")] = timesheet.id.toString()
    }

    val req = VolleyPostRequestHelper(Request.Method.POST, urlString, params,
        Response.Listener { resp ->
          val gson = GSONUtility.createGsonBuilder().create()
          val responseData = gson.fromJson(resp.toString(), APIResponse::class.java)
          if (responseData.isSuccess) {

            val data = gson.fromJson<ArrayList<Timesheet>>(Gson().toJson(responseData.data),
                object : TypeToken<ArrayList<Timesheet>>() {}.type)

            responseHandler.onSuccess(requestCode, data)
          } else {
            responseHandler.onFailed(requestCode, responseData.message ?: "")
          }
        },
        errorListener
    )
    req.retryPolicy = SocketTimeOut.retryPolicy
    return req
  }

  /**
   * Asks the server to notify the owner of each listed timesheet, identified by period and user.
   */
  fun notifyTimesheet(requestCode: Int, timesheetList: List<Timesheet>, responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {

    val urlString = String.format("%s/%s/%s",
        APIConstants.DOMAIN, "new_building/time_card/Timesheet", "notifyTimesheet")
    val params: MutableMap<String, String> = HashMap()
    params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = ApplicationClass.instance!!.getAccessToken()!!

    val key = "%s[%s][%s]"
    timesheetList.withIndex().forEach { (index, timesheet) ->
      params[String.format(key, "data", index.toString(), "start")] = timesheet.start!!
      params[String.format(key, "data", index.toString(), "end")] = timesheet.end!!
      params[String.format(key, "data", index.toString(), "user")] = timesheet.user.toString()
    }

    val req = VolleyPostRequestHelper(Request.Method.POST, urlString, params,
        Response.Listener { resp ->
          val gson = GSONUtility.createGsonBuilder().create()
          val responseData = gson.fromJson(resp.toString(), APIResponse::class.java)
          if (responseData.isSuccess) {

            // onSuccess receives the server's message string (empty when it has none), not `data`.
            // deleteNote and removeTask do the same.
            responseHandler.onSuccess(requestCode, responseData.message ?: "")
          } else {
            responseHandler.onFailed(requestCode, responseData.message ?: "")
          }
        },
        errorListener
    )
    req.retryPolicy = SocketTimeOut.retryPolicy
    return req
  }

  /**
   * Deletes one note by note_id. The success result is the server's message, not data.
   */
  fun deleteNote(requestCode: Int, noteId: String, responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {

    val urlString = String.format("%s/%s/%s",
        APIConstants.DOMAIN, "new_building/time_card/Timesheet", "deleteNotes")
    val params: MutableMap<String, String> = HashMap()
    params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = ApplicationClass.instance!!.getAccessToken()!!

    params["note_id"] = noteId

    val req = VolleyPostRequestHelper(Request.Method.POST, urlString, params,
        Response.Listener { resp ->
          val gson = GSONUtility.createGsonBuilder().create()
          val responseData = gson.fromJson(resp.toString(), APIResponse::class.java)
          if (responseData.isSuccess) {

            responseHandler.onSuccess(requestCode, responseData.message ?: "")
          } else {
            responseHandler.onFailed(requestCode, responseData.message ?: "")
          }
        },
        errorListener
    )
    req.retryPolicy = SocketTimeOut.retryPolicy
    return req
  }

  /**
   * Removes one task, given by id, from the parent parentId. The success result is the server's
   * message string.
   */
  fun removeTask(requestCode: Int, id: String, parentId: String, responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {

    val urlString = String.format("%s/%s/%s",
        APIConstants.DOMAIN, "new_building/time_card/Timesheet", "removeTask")
    val params: MutableMap<String, String> = HashMap()
    params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = ApplicationClass.instance!!.getAccessToken()!!

    // The format gives the key "ids[0]", so the single id is posted as the first element of an ids
    // array.
    val key = "%s[0]"
    params[String.format(key, "ids")] = id
    params["parent_id"] = parentId

    val req = VolleyPostRequestHelper(Request.Method.POST, urlString, params,
        Response.Listener { resp ->
          val gson = GSONUtility.createGsonBuilder().create()
          val responseData = gson.fromJson(resp.toString(), APIResponse::class.java)
          if (responseData.isSuccess) {

            responseHandler.onSuccess(requestCode, responseData.message ?: "")
          } else {
            responseHandler.onFailed(requestCode, responseData.message ?: "")
          }
        },
        errorListener
    )
    req.retryPolicy = SocketTimeOut.retryPolicy
    return req
  }

  /**
   * Asks the server to copy earlier tasks into the given period. It uses the same period[start]
   * and period[end] keys as saveTask, written out directly.
   */
  fun copyPreviousTask(requestCode: Int, start: String, end: String, responseHandler: VolleyResponseHandler, errorListener: Response.ErrorListener): Request<*> {

    val urlString = String.format("%s/%s/%s",
        APIConstants.DOMAIN, "new_building/time_card/Timesheet", "copyPreviousTask")
    val params: MutableMap<String, String> = HashMap()
    params[APIConstants.LOGIN_PARAM_ACCESS_TOKEN] = ApplicationClass.instance!!.getAccessToken()!!
    params["period[start]"] = start
    params["period[end]"] = end

    val req = VolleyPostRequestHelper(Request.Method.POST, urlString, params,
        Response.Listener { resp ->
          val gson = GSONUtility.createGsonBuilder().create()
          val responseData = gson.fromJson(resp.toString(), APIResponse::class.java)
          if (responseData.isSuccess) {

            // The payload is expected to be a single number. It is re-serialized and parsed as an
            // int, and that count is what onSuccess receives.
            val numberDay = gson.fromJson(Gson().toJson(responseData.data) , Int::class.java)

            responseHandler.onSuccess(requestCode, numberDay)
          } else {
            responseHandler.onFailed(requestCode, responseData.message ?: "")
          }
        },
        errorListener
    )
    req.retryPolicy = SocketTimeOut.retryPolicy
    return req
  }
}
