/*
 * Shows the notes for a parent and child id pair in a dialog, where the user can load, add and
 * swipe-delete notes through TimesheetAPI. When the dialog closes, it reports the resulting note
 * count to its host activity. initData reads the ids and type codes, and initViews wires the add
 * button, list and toolbar before it starts the first load. The three requests share this fragment
 * as the success listener and one ErrorResponseHandler, whose request code is set just before each
 * request. onSuccess and onFailed branch on that code to update notesList and its adapter. All
 * requests carry one tag, so onDestroy can cancel them together.
 */
package com.ralviria.time_card_android.controllers.today

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.RequestQueue
import com.ralviria.time_card_android.R
import com.ralviria.time_card_android.api.TimesheetAPI
import com.ralviria.time_card_android.bases.BaseDialogFragment
import com.ralviria.time_card_android.business.ApplicationClass
import com.ralviria.time_card_android.constants.APIRequestCode
import com.ralviria.time_card_android.constants.CommonConstants
import com.ralviria.time_card_android.controllers.week.ActivityWeek
import com.ralviria.time_card_android.interfaces.ErrorResponseHandler
import com.ralviria.time_card_android.interfaces.RecyclerViewClickListener
import com.ralviria.time_card_android.interfaces.SwipeToDeleteCallback
import com.ralviria.time_card_android.models.Notes

class DialogFragmentAddComment : BaseDialogFragment(), RecyclerViewClickListener<Any> {
    companion object {
        /**
         * Stores the given bundle as the fragment arguments; initData reads the keys
         * "activity-type", "option-type", "key-parent-id" and "key-child-id".
         */
        fun createInstance(data: Bundle?): DialogFragmentAddComment {
            val fragment = DialogFragmentAddComment()
            fragment.arguments = data
            return fragment
        }
    }

    private lateinit var applicationClass: ApplicationClass
    private lateinit var requestQueue: RequestQueue
    private lateinit var errorResponseHandler: ErrorResponseHandler
    private lateinit var notesList: MutableList<Notes>
    private lateinit var adapterNotes: AdapterNotes
    /**
     * Set only in onSwiped; showDeleteConfirmation and the delete-failure branch of onFailed read
     * it, so they are reached only after a swipe.
     */
    private lateinit var deletedItem: Notes
    private lateinit var parentId: String
    /**
     * The adapter position held at swipe time, used to reinsert the note at the same place if
     * deletion is declined or fails.
     */
    private var deletedItemIndex: Int = 0
    /**
     * Passed to the adapter and to the get and save requests; an empty value disables swiping in
     * getSwipeDirs.
     */
    private var childId: String = "0"
    /**
     * Picks which host activity onDismiss casts to and notifies.
     */
    private var activityType: Int = 0
    /**
     * Handed back unchanged as the first argument of the host's onRecyclerItemClick.
     */
    private var optionType: Int = 0
    private var isWithAllSelection:Boolean = true


    override fun handleRefreshToken() {

    }


    override fun initMain() {
        layoutId = R.layout.dialog_fragment_comment
    }


    override fun initData(bundle: Bundle?) {
        applicationClass = ApplicationClass.instance!!
        requestQueue = applicationClass.getRequestQueue()
        errorResponseHandler = ErrorResponseHandler(this)
        notesList = ArrayList()
        // The bundle must be non-null. Absent keys fall back to ACTIVITY_TODAY and OPTION_TYPE_NOTES, and absent ids
        // become "0" because getInt returns 0.
        activityType = bundle!!.getInt("activity-type", CommonConstants.ACTIVITY_TODAY)
        optionType = bundle.getInt("option-type", CommonConstants.OPTION_TYPE_NOTES)
        parentId =
            bundle.getInt("key-parent-id").toString()
        childId = bundle.getInt("key-child-id").toString()

    }


    override fun initViews(view: View, savedInstanceState: Bundle?) {
        viewToAnimate = view.findViewById(R.id.rlParent)
        animationEnter = R.anim.anim_slide_in_right
        animationExit = R.anim.anim_slide_out_right
        // The click is routed to this fragment's onClick override below.
        requireView().findViewById<Button>(R.id.btnAddComment).setOnClickListener(this)
        initRecyclerView(notesList)
        initToolbarListener()
        // Resizing the window for the soft keyboard keeps the comment field and button visible
        // while typing.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Must follow initRecyclerView, because onSuccess uses adapterNotes, which is lateinit and
        // would throw if still unset.
        requestGetNotes()

    }


    override fun hasToolbar(): Boolean {
        return false
    }

    override fun onClick(view: View) {
        super.onClick(view)
        if (view.id == requireView().findViewById<Button>(R.id.btnAddComment).id) {
            // Whitespace-only input such as "   " counts as blank and only shows a toast;
            // non-blank text is sent untrimmed.
            if (!requireView().findViewById<EditText>(R.id.etComment).text.toString().isBlank())
                requestSaveNotes(requireView().findViewById<EditText>(R.id.etComment).text.toString())
            else
                Toast.makeText(getActivity(), "Please add notes", Toast.LENGTH_SHORT).show()

        }

    }


    private fun initToolbarListener() {
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setNavigationIcon(R.drawable.ic_back)
        // Back navigation closes the dialog through hideParent, which leads to onDismiss reporting
        // the count.
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener { hideParent() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }


    override fun onDismiss(dialog: DialogInterface) {
        // Report the current note count back to the hosting activity
        when (activityType) {
            // ACTIVITY_TODAY is also the default from initData, so a missing "activity-type" reports to
            // ActivityToday; the cast requires the host to be the activity matching the code.
            CommonConstants.ACTIVITY_TODAY -> {
                (getActivity() as ActivityToday).onRecyclerItemClick(optionType, notesList.size)
            }
            // An activityType matching neither code reports nothing but still dismisses normally.
            CommonConstants.ACTIVITY_WEEK -> {
                (getActivity() as ActivityWeek).onRecyclerItemClick(optionType, notesList.size)

            }
        }

        // The host is notified before the base dismissal runs.
        super.onDismiss(dialog)
    }

    private fun initRecyclerView(list: MutableList<Notes>) {
        val layoutManager = LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false)
        // The adapter gets the same list instance, so every later change to notesList shows once
        // the matching notify call is made.
        adapterNotes = AdapterNotes(getActivity()!!, list, childId, this)
        requireView().findViewById<RecyclerView>(R.id.rvItems).layoutManager =
            layoutManager
        requireView().findViewById<RecyclerView>(R.id.rvItems).adapter =
            adapterNotes
        requireView().findViewById<RecyclerView>(R.id.rvItems).setHasFixedSize(true)

        val itemTouchHelper = ItemTouchHelper(object : SwipeToDeleteCallback(
            getActivity()!!.applicationContext
        ) {
            override fun getSwipeDirs(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ): Int {
                // Returning no directions turns off swipe-to-delete for every row.
                return if (childId == "") {
                    0
                } else
                    super.getSwipeDirs(recyclerView, viewHolder)

            }


            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // The note and its index are saved before removal. For example, a swipe on index 2
                // of 5 leaves 4 items, and a later restore puts the note back at index 2.
                deletedItem = notesList[viewHolder.adapterPosition]
                deletedItemIndex = viewHolder.adapterPosition
                notesList.remove(deletedItem)
                adapterNotes.notifyItemRemoved(viewHolder.adapterPosition)
                // The row is already gone locally; the non-cancelable confirmation forces a choice
                // between deleting on the server and restoring it.
                showDeleteConfirmation()

            }
        })
        itemTouchHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.rvItems))
    }

    override fun onRecyclerItemClick(position: Int, `object`: Any) {

    }

    private fun showLoader(isShow: Boolean, message: String) {
        requireView().findViewById<TextView>(R.id.tvLoaderLabel).text = (message)
        requireView().findViewById<LinearLayout>(R.id.llLoaderContainer).visibility =
            if (isShow) View.VISIBLE else View.GONE
    }


    private fun showDeleteConfirmation() {
        val alertDialogBuilder = AlertDialog.Builder(getActivity())
        alertDialogBuilder.setTitle(getString(R.string.message_notes))
        val message = String.format(
            "Delete notes \"%s\"?", deletedItem.comments
        )
        alertDialogBuilder.setMessage(message)
        alertDialogBuilder.setCancelable(false)

        alertDialogBuilder.setPositiveButton(
            getString(R.string.yes)
        ) { dialog, i ->
            requestDeleteNote(deletedItem.id.toString())
            dialog.dismiss()
        }

        // Declining restores the swiped note at its former position
        alertDialogBuilder.setNegativeButton(getString(R.string.no)
        ) { dialog, i ->
            notesList.add(deletedItemIndex, deletedItem)
            adapterNotes.notifyItemInserted(deletedItemIndex)
            dialog.dismiss()
        }

        alertDialogBuilder.create().show()
    }


    override fun onSuccess(requestCode: Int, result: Any) {
        super.onSuccess(requestCode, result)
        when (requestCode) {
            APIRequestCode.CODE_GET_NOTES -> {
                // Loaded notes are appended to the current list rather than replacing it, and the
                // view then scrolls to the newest entry.
                notesList.addAll(result as MutableList<Notes>)
                adapterNotes.notifyDataSetChanged()
                requireView().findViewById<RecyclerView>(R.id.rvItems)
                    .scrollToPosition(notesList.lastIndex)
                showLoader(false, "Downloading tasks...")
                applicationClass.hasToRefresh(true)
            }
            APIRequestCode.CODE_SAVE_NOTES -> {
                // Inserting at size appends, so the saved note becomes the last item and the
                // notify and scroll both use lastIndex.
                notesList.add(notesList.size, result as Notes)
                adapterNotes.notifyItemInserted(notesList.lastIndex)
                requireView().findViewById<RecyclerView>(R.id.rvItems)
                    .scrollToPosition(notesList.lastIndex)
                showLoader(false, "Downloading tasks...")
                // The input is cleared only after a successful save, so a failed save keeps the
                // typed text.
                requireView().findViewById<EditText>(R.id.etComment).setText("")
            }
            APIRequestCode.CODE_DELETE_NOTE -> {
                // The note was removed at swipe time, so success only hides the loader and
                // confirms.
                showLoader(false, "")
                showDialogMessage(
                    getString(R.string.message_notes),
                    getString(R.string.message_successfully_deleted_notes)
                )

            }
        }
    }

    override fun onFailed(requestCode: Int, message: String) {
        super.onFailed(requestCode, message)
        // Every failure hides the loader and shows the message; only a failed delete changes the
        // list.
        showLoader(false, "Downloading tasks...")
        showDialogMessage(getString(R.string.message_notes), message)
        if (requestCode == APIRequestCode.CODE_DELETE_NOTE) {
            // A failed delete reinserts the swiped note at its old index; a failed load or save
            // leaves the list as it is.
            notesList.add(deletedItemIndex, deletedItem)
            adapterNotes.notifyItemInserted(deletedItemIndex)
        }

    }

    /**
     * A dismissible single-button dialog shared by the success and failure paths.
     */
    fun showDialogMessage(title: String, message: String) {
        AlertDialog.Builder(getActivity())
            .setTitle(title)
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }


    override fun handleCommonAPI(requestCode: Int) {

    }

    override fun isCustomDialog(): Boolean {
        return true
    }

    private fun requestGetNotes() {
        showLoader(true, "Downloading notes...")
        // The shared handler's code is set before each request is built, so the code matches the
        // request being sent.
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_NOTES)
        TimesheetAPI.getNotes(APIRequestCode.CODE_GET_NOTES,parentId,childId, this, errorResponseHandler)
            .setTag("ADD-NOTES-TAG")
            .apply {
                requestQueue.add(this)
            }
    }


    private fun requestSaveNotes(notes: String) {
        showLoader(true, "Saving notes...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_SAVE_NOTES)
        TimesheetAPI.saveNotes(APIRequestCode.CODE_SAVE_NOTES, parentId,childId, notes, this, errorResponseHandler)
            .setTag("ADD-NOTES-TAG")
            .apply {
                requestQueue.add(this)
            }
    }

    private fun requestDeleteNote(id: String) {
        showLoader(true, "Deleting notes...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_DELETE_NOTE)
        // Deletion needs only the note id, not the parent or child id.
        TimesheetAPI.deleteNote(APIRequestCode.CODE_DELETE_NOTE, id, this, errorResponseHandler)
            .setTag("ADD-NOTES-TAG")
            .apply {
                requestQueue.add(this)
            }


    }

    override fun onDestroy() {
        super.onDestroy()
        // Volley does not deliver responses for cancelled requests, so no callback touches this
        // fragment's views after it is destroyed.
        requestQueue.cancelAll("ADD-NOTES-TAG")
    }
}
