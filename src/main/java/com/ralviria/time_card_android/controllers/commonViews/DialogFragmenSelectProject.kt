/*
 * Shows a dialog listing one row per distinct project taken from the task list passed in the
 * arguments, with a text filter, and reports the chosen project to the target fragment. initData
 * fills setUpTaskList from the arguments. initViews then dedups and sorts that list into
 * projectList, puts an "all" entry at index 0, and builds the adapter before the search listener
 * is attached. Picking a row, or pressing Reset, calls onProjectSelected on targetFragment, cast
 * to DialogFragmentSetupTaskSelection, and then closes the dialog. initData must run before
 * initViews, or the lateinit lists throw when they are read.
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
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.RequestQueue
import com.ralviria.time_card_android.R
import com.ralviria.time_card_android.bases.BaseDialogFragment
import com.ralviria.time_card_android.business.ApplicationClass
import com.ralviria.time_card_android.constants.CommonConstants
import com.ralviria.time_card_android.interfaces.ErrorResponseHandler
import com.ralviria.time_card_android.interfaces.RecyclerViewClickListener
import com.ralviria.time_card_android.models.SetUpTask

class DialogFragmenSelectProject : BaseDialogFragment(),
    RecyclerViewClickListener<Any> {

    private lateinit var applicationClass: ApplicationClass
    private lateinit var requestQueue: RequestQueue
    private lateinit var errorResponseHandler: ErrorResponseHandler
    /**
     * Tasks exactly as received, possibly many per project; only projectName is used to build the
     * rows.
     */
    private lateinit var setUpTaskList: MutableList<SetUpTask>
    /**
     * Backing list for the adapter: index 0 is the "all" placeholder, then one task per distinct
     * projectName.
     */
    private lateinit var projectList: MutableList<SetUpTask>
    /**
     * Assigned in initRecyclerView, which initViews calls before initSearchListener, so the text
     * watcher never sees it uninitialised.
     */
    private lateinit var adapterOption: AdapterProject<*>
    private var activityType: Int = 0
    private var optionType: Int = 0
    private var isWithAllSelection = true

    companion object {
        /**
         * The caller must also set a target fragment of type DialogFragmentSetupTaskSelection,
         * because both the row-click path and the Reset path cast targetFragment to it.
         */
        fun createInstance(data: Bundle?): DialogFragmenSelectProject {
            val fragment = DialogFragmenSelectProject()
            fragment.arguments = data
            return fragment
        }
    }

    override fun hasToolbar(): Boolean {
        return false
    }

    override fun isCustomDialog(): Boolean {
        return true
    }

    override fun handleRefreshToken() {

    }

    override fun handleCommonAPI(requestCode: Int) {

    }

    override fun initMain() {
        layoutId = R.layout.dialog_fragment_select_project
    }

    override fun initData(bundle: Bundle?) {
        applicationClass = ApplicationClass.instance!!
        requestQueue = applicationClass.getRequestQueue()
        errorResponseHandler = ErrorResponseHandler(this)
        setUpTaskList = mutableListOf()
        projectList = mutableListOf()
        // The bundle must be non-null or the !! throws. The default DIALOG_FRAGMENT_TASK_SELECTION is the only type that
        // onRecyclerItemClick reports a selection for.
        activityType = bundle!!.getInt(
            "activity-type",
            CommonConstants.DIALOG_FRAGMENT_TASK_SELECTION
        )
        // If the key is absent, the list is null and setUpTaskList stays empty, so the dialog
        // shows only the "all" row.
        val list: MutableList<SetUpTask>? =
            bundle.getParcelableArrayList("key-parcelable-timesheet")
        if (list != null) {
            setUpTaskList.addAll(list)
        }
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        val rlParent =
            view.findViewById<View>(R.id.rlParent)
        viewToAnimate = rlParent
        animationEnter = R.anim.anim_slide_up_enter
        animationExit = R.anim.anim_slide_down_exit

        // one entry per project, sorted by name, with the "all" entry on top
        val uniqueSetUpTaskList = setUpTaskList.distinctBy { it.projectName }.sortedBy { it.projectName }
        // distinctBy keeps the first task seen for each name; for example, projects B, A, B become
        // A, B, and after the insert below the rows are All, A, B.
        projectList.addAll(uniqueSetUpTaskList)
        val allInstance = createAllInstance()
        projectList.add(0, allInstance)
        initRecyclerView(projectList)
            initToolbarListener()
            initSearchListener()

        // Reset clicks are routed to this fragment's onClick, which compares the view id.
        requireView(). findViewById<TextView>(R.id.tvReset).setOnClickListener(this)
    }


    private fun initSearchListener() {
        val etSearch: EditText? = requireView().findViewById<EditText>(R.id.etSearch)
        etSearch!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Runs on every keystroke with the whole current text, so the adapter filters from
                // the full query each time rather than incrementally.
                adapterOption.filter(s.toString())
            }
            override fun afterTextChanged(s: Editable) {}
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    private fun initToolbarListener() {
        val toolbar: Toolbar? = requireView().findViewById<Toolbar>(R.id.toolbar)
        toolbar!!.setNavigationIcon(R.drawable.ic_close_dark)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Closes without calling onProjectSelected, so the target keeps its previous
                // selection.
                hideParent()
            }
        })
    }


    private fun initRecyclerView(list: MutableList<SetUpTask>) {
        val context = requireActivity()
        val recyclerViewLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        adapterOption = AdapterProject(context, list, optionType, this)
        val rvItems = requireView().findViewById<RecyclerView>(R.id.rvItems)
        rvItems!!.layoutManager = recyclerViewLayoutManager
        rvItems.adapter = adapterOption
        rvItems.setHasFixedSize(true)
    }


    private fun createAllInstance(): SetUpTask {
        val setUpTask: SetUpTask = SetUpTask()
        // The "all" row is recognised later only by comparing projectName with this same string,
        // so a real project with that exact name is handled as "all" too.
        setUpTask.projectName = getString(R.string.all)
        return setUpTask
    }

    private fun showLoader(isLoader: Boolean, label: String) {
        val tvLoaderLabel = requireView(). findViewById<TextView>(R.id.tvLoaderLabel)
        tvLoaderLabel.setText(label)
        val llLoaderContainer = requireView(). findViewById<LinearLayout>(R.id.llLoaderContainer)
        llLoaderContainer.visibility = if (isLoader) View.VISIBLE else View.GONE
    }

    override fun onSuccess(requestCode: Int, obj: Any) {
        super.onSuccess(requestCode, obj)
    }

    override fun onFailed(requestCode: Int, message: String) {
        super.onFailed(requestCode, message)
        // Hides the loader on failure; the label passed here is still written to tvLoaderLabel
        // first.
        showLoader(false, "Downloading projects...")
    }

    override fun onRecyclerItemClick(position: Int, obj: Any) {
        when (activityType) {
            CommonConstants.DIALOG_FRAGMENT_TASK_SELECTION -> {
                val dialogFragment: DialogFragmentSetupTaskSelection =
                    targetFragment as DialogFragmentSetupTaskSelection

                // Choosing "all" sends a fresh empty SetUpTask instead of the placeholder row, the
                // same value Reset sends.
                if ((obj as SetUpTask).projectName == getString(R.string.all)) {
                    dialogFragment.onProjectSelected(SetUpTask())
                } else {
                    dialogFragment.onProjectSelected(obj)
                }
            }

        }
        // Closes after every click, including when activityType is not
        // DIALOG_FRAGMENT_TASK_SELECTION and nothing was reported.
        hideParent()
    }

    override fun onClick(view: View) {
        super.onClick(view)
        when (view.id) {
            requireView(). findViewById<TextView>(R.id.tvReset).id -> {
                val dialogFragment: DialogFragmentSetupTaskSelection =
                    targetFragment as DialogFragmentSetupTaskSelection
                dialogFragment.onProjectSelected(SetUpTask())
                hideParent()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any Volley requests still queued under this tag, so their callbacks do not
        // arrive after the fragment is destroyed.
        requestQueue.cancelAll("PROJECT-SELECTION-TAG")
    }


}
