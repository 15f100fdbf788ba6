/*
 * Shows a searchable full-screen list of filter choices and passes the chosen one back to the host
 * activity. initData reads the bundle into activityType, optionType and timesheetList, and
 * initViews then builds the list for that option type and wires up the toolbar, search box and
 * reset button. It must run after initData, because it reads optionType and the lists that
 * initData creates. A row click or a reset turns an "all" choice into a neutral value, forwards it
 * to the host activity picked by activityType, and hides the dialog.
 */
package com.ralviria.time_card_android.controllers.commonViews

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.RequestQueue
import com.ralviria.time_card_android.R
import com.ralviria.time_card_android.bases.BaseDialogFragment
import com.ralviria.time_card_android.business.ApplicationClass
import com.ralviria.time_card_android.constants.CommonConstants
import com.ralviria.time_card_android.controllers.approval.ActivityApproval
import com.ralviria.time_card_android.controllers.overdue.ActivityOverdue
import com.ralviria.time_card_android.controllers.timesheet.ActivityTimesheet
import com.ralviria.time_card_android.interfaces.ErrorResponseHandler
import com.ralviria.time_card_android.interfaces.RecyclerViewClickListener
import com.ralviria.time_card_android.models.Timesheet

/**
 * Full-screen filter picker for status (OPTION_TYPE_STATUS), date (OPTION_TYPE_DATE) or user
 * (OPTION_TYPE_USER), reporting the choice back to the hosting screen.
 */
class DialogFragmentFilterOption : BaseDialogFragment, RecyclerViewClickListener<Any> {

    private lateinit var applicationClass : ApplicationClass
    private lateinit var requestQueue: RequestQueue
    private lateinit var errorResponseHandler: ErrorResponseHandler
    /**
     * Assigned only by initRecyclerView; the search watcher calls filter on it on every keystroke.
     */
    private lateinit var adapterOption : AdapterTimesheetFilter<*>
    /**
     * Holds one of the OPTION_TYPE_* codes from the bundle, or 0 if none was given; it decides the
     * list contents, the toolbar title and what the adapter receives.
     */
    private var optionType = 0
    /**
     * Decides which host activity class the selection is cast to and sent to in
     * onRecyclerItemClick.
     */
    private var activityType = 0
    private lateinit var timesheetList : MutableList<Timesheet>
    private lateinit var stringList : MutableList<String>
    private var isWithAllSelection = true

    constructor()

    companion object{

        // initData reads the keys "activity-type", "option-type" and, for date and user filters,
        // "key-parcelable-timesheet" from this bundle.
        fun createInstance(data : Bundle?) : DialogFragmentFilterOption{
            val fragment = DialogFragmentFilterOption()
            fragment.arguments = data
            return fragment
        }
    }

    override fun initMain() {
        // The toolbar, rvItems, etSearch and tvReset views looked up later come from this layout.
        layoutId = R.layout.dialog_fragment_select_project
    }

    override fun initData(bundle: Bundle?) {
        // The !! throws if the application instance has not been set.
        applicationClass = ApplicationClass.instance!!
        requestQueue = applicationClass.getRequestQueue()
        errorResponseHandler = ErrorResponseHandler(this)
        this.timesheetList = mutableListOf()
        this.stringList = mutableListOf()

        // Throws if no arguments were set. The default ACTIVITY_TIMESHEET routes the result to ActivityTimesheet,
        // so other hosts must pass their own code.
        activityType = bundle!!.getInt("activity-type", CommonConstants.ACTIVITY_TIMESHEET)

        optionType = bundle.getInt("option-type")

        // Date (OPTION_TYPE_DATE) and user (OPTION_TYPE_USER) options pick from the passed timesheets
        if (optionType == CommonConstants.OPTION_TYPE_DATE || optionType == CommonConstants.OPTION_TYPE_USER){
            // If the list is missing, timesheetList stays empty, so the date or user list shows
            // only the "all" entry.
            bundle.getParcelableArrayList<Timesheet>("key-parcelable-timesheet")?.let { this.timesheetList.addAll(it) }
        }
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        val rlParent = view.findViewById<View>(R.id.rlParent)
        viewToAnimate = rlParent
        animationEnter = R.anim.anim_slide_in_right
        animationExit = R.anim.anim_slide_out_right

        when(optionType){
            CommonConstants.OPTION_TYPE_STATUS -> {
                // Rows appear in the order of the status array resource.
                this.stringList.addAll(resources.getStringArray(R.array.status).asList())
                requireView().findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.select_status)
                if (this.activityType == CommonConstants.ACTIVITY_APPROVAL){
                    // On the approval screen (ACTIVITY_APPROVAL) the "open" status is not offered.
                    this.stringList.remove(getString(R.string.status_open))
                }

                this.initRecyclerView(this.stringList)
            }

            CommonConstants.OPTION_TYPE_DATE -> {
                requireView().findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.select_date)
                // Dates keep the order in which they were passed, with "all" placed first.
                this.timesheetList.add(0, this.createAllInstance())
                this.initRecyclerView(this.timesheetList)
            }

            CommonConstants.OPTION_TYPE_USER -> {

                requireView().findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.select_user)

                val timesheetsByUser = mutableListOf<Timesheet>()
                // Sorts a copy, so timesheetList keeps its passed order; "all" is added after
                // sorting so it stays at index 0.
                timesheetsByUser.addAll(this.timesheetList.sortedBy { timesheet -> timesheet.createdByName })
                timesheetsByUser.add(0, this.createAllInstance())
                this.initRecyclerView(timesheetsByUser)
            }
        }

        this.initToolbarListener()
        this.initSearchListener()
        requireView().findViewById<TextView>(R.id.tvReset).setOnClickListener(this)
    }

    private fun initSearchListener(){
        requireView().findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(search: CharSequence, start: Int, before: Int, count: Int) {
                // Filters with the whole current text each time, not just the changed part.
                this@DialogFragmentFilterOption.adapterOption.filter(search.toString())
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return super.onOptionsItemSelected(item)
    }

    private fun initToolbarListener(){
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Going back closes the dialog without reporting anything to the host.
                this@DialogFragmentFilterOption.hideParent()
            }
        })
    }


    private fun initRecyclerView(list : MutableList<*>){
        val manager = LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false)
        // The !! throws if the fragment is not attached; passing this makes row clicks come back
        // to onRecyclerItemClick.
        this.adapterOption = AdapterTimesheetFilter(getActivity()!!, list, optionType, this)
        requireView().findViewById<RecyclerView>(R.id.rvItems).layoutManager = manager
        requireView().findViewById<RecyclerView>(R.id.rvItems).adapter = adapterOption
        requireView().findViewById<RecyclerView>(R.id.rvItems).setHasFixedSize(true)

    }

    // Entry standing for "all" at the top of the list
    private fun createAllInstance(): Timesheet {
        val timesheet = Timesheet()
        timesheet.start = this.getString(R.string.all)
        timesheet.createdByName = this.getString(R.string.all)

        return timesheet
    }

    override fun onRecyclerItemClick(position: Int, anyObject: Any) {
        var selectedItem = anyObject

        // Picking the "all" entry hands back an empty timesheet, i.e. no filter
        if (selectedItem is Timesheet){
            // The match is by string equality, so a real timesheet whose start or creator name
            // equals the localized "all" text is also turned into an empty timesheet, which means
            // no filter.
            if (selectedItem.start == getString(R.string.all) || selectedItem.createdByName == getString(R.string.all)){
                selectedItem = Timesheet()
            }
        }
        // The cast throws if the real host does not match activityType; an unknown activityType
        // forwards nothing but still hides the dialog.
        when(this.activityType){
            // The host gets optionType where the position would go, so it can tell which filter
            // the value belongs to.
            CommonConstants.ACTIVITY_TIMESHEET -> (getActivity() as ActivityTimesheet).onRecyclerItemClick(this.optionType, selectedItem)
            CommonConstants.ACTIVITY_APPROVAL -> (getActivity() as ActivityApproval).onRecyclerItemClick(this.optionType, selectedItem)
            CommonConstants.ACTIVITY_OVERDUE -> (getActivity() as ActivityOverdue).onRecyclerItemClick(optionType, selectedItem)
        }

        hideParent()
    }

    override fun onClick(view: View) {
        super.onClick(view)

        // Compares the clicked view's id with the reset view's id.
        if (view.id == requireView().findViewById<TextView>(R.id.tvReset).id){
            if (this.optionType == CommonConstants.OPTION_TYPE_STATUS){
                // A status reset sends the "all status" string, while date and user resets send an
                // empty Timesheet, the same value the "all" row gives.
                this.onRecyclerItemClick(this.optionType, this.getString(R.string.status_all))
            }else {
                this.onRecyclerItemClick(this.optionType, Timesheet())
            }
            this.hideParent()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Cancels queued Volley requests that carry this tag when the fragment is destroyed.
        this.requestQueue.cancelAll("PROJECT-SELECTION-TAG")
    }

    override fun hasToolbar(): Boolean {
        return false
    }

    override fun isCustomDialog(): Boolean {
        return true
    }

    override fun handleCommonAPI(requestCode: Int) {

    }

    override fun handleRefreshToken() {
    }
}
