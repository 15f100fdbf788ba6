/*
 * Shows a dialog that downloads the user's assigned setup tasks, drops those already in the
 * timesheet passed in the arguments, and lists the rest for searching, project filtering and
 * multi-selection. initData reads the arguments, initViews builds the adapter and starts the
 * request, and onSuccess fills the lists and opens the project picker. The picker's choice comes
 * back through onProjectSelected, which rebuilds the displayed list from the full copy. The add
 * button gathers the selected tasks and hands them to the host through onRecyclerItemClick.
 * setUpTaskList is the displayed subset, mutated in place before each notifyDataSetChanged, while
 * setUpTaskListCopy keeps the full downloaded set.
 */
package com.ralviria.time_card_android.controllers.commonViews

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.RequestQueue
import com.ralviria.time_card_android.R
import com.ralviria.time_card_android.api.CommonAPI
import com.ralviria.time_card_android.bases.BaseDialogFragment
import com.ralviria.time_card_android.business.ApplicationClass
import com.ralviria.time_card_android.constants.APIRequestCode
import com.ralviria.time_card_android.constants.CommonConstants
import com.ralviria.time_card_android.controllers.today.ActivityToday
import com.ralviria.time_card_android.interfaces.ErrorResponseHandler
import com.ralviria.time_card_android.interfaces.RecyclerViewClickListener
import com.ralviria.time_card_android.models.SetUpTask
import com.ralviria.time_card_android.models.SetUpTaskParent
import com.ralviria.time_card_android.models.Task

import java.util.Locale

class DialogFragmentSetupTaskSelection: BaseDialogFragment(), RecyclerViewClickListener<Any> {
    private var activityType: Int = 0 // 201 - today
    /**
     * Not reassigned here, so it keeps 0 when passed to the adapter and to the host.
     */
    private var optionType: Int = 0
    private lateinit var setUpTaskList: MutableList<SetUpTask>
    /**
     * Full download minus timesheet tasks, in server order; project filtering and the picker both
     * read from it.
     */
    private lateinit var setUpTaskListCopy: MutableList<SetUpTask>
    /**
     * Tasks already on the timesheet; only their taskId values are used, to exclude matching setup
     * tasks.
     */
    private lateinit var taskList: MutableList<Task>
    private var selectedProject: SetUpTask? = null
    private var isWithAllSelection: Boolean = true
    private lateinit var adapterOption: AdapterSetUpTask<*>
    private lateinit var applicationClass: ApplicationClass
    private lateinit var requestQueue: RequestQueue
    private lateinit var errorResponseHandler: ErrorResponseHandler

    companion object {
        /**
         * Stores data as the fragment arguments; a null bundle reaching initData makes its !!
         * throw.
         */
        fun createInstance(data: Bundle?): DialogFragmentSetupTaskSelection {
            val dialogFragmentSetupTaskSelection = DialogFragmentSetupTaskSelection()
            dialogFragmentSetupTaskSelection.arguments = data
            return dialogFragmentSetupTaskSelection
        }
    }

    override fun initMain() {
        layoutId = R.layout.dialog_fragment_task_selection
    }

    /**
     * A missing activity-type falls back to ACTIVITY_TODAY, and a missing timesheet list leaves
     * taskList empty so no task is excluded.
     */
    override fun initData(bundle: Bundle?) {
        applicationClass = ApplicationClass.instance!!
        requestQueue = applicationClass.getRequestQueue()
        errorResponseHandler = ErrorResponseHandler(this)
        setUpTaskList = mutableListOf()
        setUpTaskListCopy = mutableListOf()
        taskList = mutableListOf()

        // retrieve arguments
        activityType = bundle!!.getInt("activity-type", CommonConstants.ACTIVITY_TODAY)
        val timesheetData = bundle.getParcelableArrayList<Task>("key-parcelable-timesheet")
        if (timesheetData != null) {
            taskList.addAll(timesheetData)
        }
    }

    /**
     * The adapter must exist before the search listener and the network response use it, so the
     * request is started last.
     */
    override fun initViews(view: View, savedInstanceState: Bundle?) {
        viewToAnimate = view.findViewById<View>(R.id.rlParent)
        animationEnter = R.anim.anim_slide_up_enter
        animationExit = R.anim.anim_slide_down_exit

        initRecyclerView(setUpTaskList)
        initToolbarListener()
        initSearchListener()

        // permanent listeners
        requireView().findViewById<LinearLayout>(R.id.llSelectProject).setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btnAddSelectedTask).setOnClickListener(this)

        requestGetProjects()
    }

    private fun initSearchListener() {
        requireView().findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Each keystroke filters by the whole current text, not only the changed part.
            override fun onTextChanged(search: CharSequence, start: Int, before: Int, count: Int) {
                adapterOption.filter(search.toString())
            }

        })
    }

    /**
     * Adds nothing and defers to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return super.onOptionsItemSelected(item)
    }

    private fun initToolbarListener() {
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_close_dark)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                hideParent()
            }
        })
    }

    private fun initRecyclerView(setUpTaskList: List<SetUpTask>) {
        val linearLayoutManager = LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false)
        // The list is still empty here; onSuccess fills this same list object later.
        adapterOption = AdapterSetUpTask(
            getActivity()!!,
            setUpTaskList,
            optionType,
            this
        )
        requireView().findViewById<RecyclerView>(R.id.rvItems).layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.rvItems).adapter = adapterOption
        requireView().findViewById<RecyclerView>(R.id.rvItems).setHasFixedSize(true)
    }

    private fun showOption(optionType: Int) {
        val data = Bundle()
        // mutableListOf produces an ArrayList, so this cast holds; the picker gets the full
        // unsorted set.
        data.putParcelableArrayList("key-parcelable-timesheet", setUpTaskListCopy as ArrayList<SetUpTask>)
        data.putInt("option-type", optionType)
        // DIALOG_FRAGMENT_TASK_SELECTION - project selection dialog
        data.putInt("activity-type", CommonConstants.DIALOG_FRAGMENT_TASK_SELECTION)
        val dialogFragmentSelectProject = DialogFragmenSelectProject.createInstance(data)
        // Request code DIALOG_FRAGMENT_TASK_SELECTION matches the activity-type passed to the picker.
        dialogFragmentSelectProject.setTargetFragment(this, CommonConstants.DIALOG_FRAGMENT_TASK_SELECTION)
        dialogFragmentSelectProject.show(requireFragmentManager(), "create dialog")
    }

    private fun requestGetProjects() {
        showLoader(true, "Downloading tasks...")
        // Set before queueing so the handler reports failures under the same code CODE_GET_SETUP_TASK as
        // onSuccess.
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_SETUP_TASK)
        val request = CommonAPI.requestGetSetupTask(
            APIRequestCode.CODE_GET_SETUP_TASK,
            this,
            errorResponseHandler
        )
        // The tag lets onDestroy cancel this request if it is still pending.
        request.tag = "PROJECT-SELECTION-TAG"
        requestQueue.add(request)
    }

    private fun showToastMessage(message: String) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show()
    }

    private fun showLoader(isLoading: Boolean, title: String) {
        requireView().findViewById<TextView>(R.id.tvLoaderLabel).text = title
        requireView().findViewById<LinearLayout>(R.id.llLoaderContainer).visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    override fun onSuccess(requestCode: Int, response: Any) {
        super.onSuccess(requestCode, response)
        when(requestCode) {
            APIRequestCode.CODE_GET_SETUP_TASK -> {
                // Both lists are cleared first so a repeated response does not duplicate entries.
                setUpTaskList.clear()
                setUpTaskListCopy.clear()
                var assignedTaskList = mutableListOf<SetUpTask>()

                val setUpTaskParent = response as SetUpTaskParent
                setUpTaskParent.assigned?.let { assignedTaskList.addAll(it) }

                // drop tasks that are already in the timesheet
                for (indexedValue in taskList.withIndex()) {
                    // Each pass removes one timesheet task's id, e.g. assigned ids 1, 2, 3 with
                    // timesheet taskIds 2 leave 1 and 3.
                    assignedTaskList = assignedTaskList.filter { it.id != indexedValue.value.taskId } as ArrayList<SetUpTask>
                }
                // Sorted case-insensitively in the default locale; tasks with a null taskName sort
                // first.
                setUpTaskList.addAll(assignedTaskList.sortedBy { it.taskName?.lowercase(Locale.getDefault())})
                setUpTaskListCopy.addAll(assignedTaskList)
                adapterOption.notifyDataSetChanged()
                // Runs after the refresh so the adapter gets the newly displayed list through
                // updateItemsCopy.
                adapterOption.updateItemsCopy(setUpTaskList)
                // The loader is hidden before the picker opens over this dialog.
                showLoader(false, "Downloading tasks...")
                // select project
                showOption(CommonConstants.OPTION_TYPE_SETUP_TASK)
            }
        }
    }

    /**
     * Only the loader is hidden, so the list stays empty and no picker opens.
     */
    override fun onFailed(requestCode: Int, message: String) {
        super.onFailed(requestCode, message)

        showLoader(false, "Downloading tasks...")
    }

    override fun handleRefreshToken() {

    }

    override fun handleCommonAPI(requestCode: Int) {

    }

    override fun onClick(view: View) {
        super.onClick(view)

        val id = view.id

        // Ids are compared by looking up the views again rather than by stored references.
        if (id == requireView().findViewById<LinearLayout>(R.id.llSelectProject).id) {
            showOption(CommonConstants.OPTION_TYPE_SETUP_TASK)
            return
        }

        if (id == requireView().findViewById<AppCompatButton>(R.id.btnAddSelectedTask).id
        ) {
            getAllSelectedTask()
            return
        }
    }

    private fun getAllSelectedTask() {
        // Only tasks in the displayed list are checked, so a task selected before switching to
        // another project is not returned.
        val taskListSelected = setUpTaskList.filter { it.isSelected }

        if (taskListSelected.isEmpty()) {
            showToastMessage(getString(R.string.error_no_selected_task))
        } else {
            // optionType is passed in the position slot and the selected list as the item.
            onRecyclerItemClick(optionType, taskListSelected)
        }
    }

    /**
     * Rebuilds the displayed list from the full copy, e.g. with tasks in projects A and B,
     * choosing A shows only A's tasks sorted by name, while a project with a null name restores
     * all tasks and the "all" label.
     */
    fun onProjectSelected(project: SetUpTask) {
        setUpTaskList.clear()

        // a project without a name stands for "all"
        if (project.projectName != null) {
            selectedProject = project
            requireView().findViewById<TextView>(R.id.tvProjectName).setText(selectedProject!!.projectName)
            // Matching is by projectName equality, so distinct projects sharing a name are shown
            // together.
            setUpTaskList.addAll(setUpTaskListCopy.filter { it.projectName == selectedProject!!.projectName }.sortedBy { it.taskName?.lowercase(Locale.getDefault()) })
        } else {
            setUpTaskList.addAll(setUpTaskListCopy.sortedBy { it.taskName?.lowercase(Locale.getDefault()) })
            selectedProject = null
            requireView().findViewById<TextView>(R.id.tvProjectName).setText(getString(R.string.all))
        }
        adapterOption.notifyDataSetChanged()
        adapterOption.updateItemsCopy(setUpTaskList)
    }

    override fun onRecyclerItemClick(position: Int, item: Any) {
        // Only a host of type ACTIVITY_TODAY receives the result. Any other type just closes the dialog, and
        // an ACTIVITY_TODAY host that is not ActivityToday throws on the cast.
        if (activityType == CommonConstants.ACTIVITY_TODAY)
            (getActivity() as ActivityToday).onRecyclerItemClick(optionType, item)
        // The dialog closes whether or not the host received the result.
        hideParent()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here keeps a late response from reaching this fragment after it is destroyed.
        requestQueue.cancelAll("PROJECT-SELECTION-TAG")
    }

    override fun hasToolbar(): Boolean {
        return false
    }

    override fun isCustomDialog(): Boolean {
        return true
    }
}
