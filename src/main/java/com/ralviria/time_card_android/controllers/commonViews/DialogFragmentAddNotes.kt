/*
 * Collects free-text notes in a dialog and returns them to the activity that hosts it. initData
 * reads which screen opened the dialog from the "activity-type" argument, and initViews wires only
 * the submit button. onClick rejects blank input with a toast and keeps the dialog open. Otherwise
 * it casts the host activity to ActivityToday, ActivityWeek or ActivityApproval according to that
 * type, calls its onReturnNotesAdded, and closes. The host must be the class that matches the
 * type, or the cast throws ClassCastException.
 */
package com.ralviria.time_card_android.controllers.commonViews

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.ralviria.time_card_android.R
import com.ralviria.time_card_android.bases.BaseDialogFragment
import com.ralviria.time_card_android.constants.CommonConstants
import com.ralviria.time_card_android.controllers.approval.ActivityApproval
import com.ralviria.time_card_android.controllers.today.ActivityToday
import com.ralviria.time_card_android.controllers.week.ActivityWeek
import com.ralviria.time_card_android.interfaces.RecyclerViewClickListener

class DialogFragmentAddNotes : BaseDialogFragment(),
    RecyclerViewClickListener<Any> {

    private var activityType: Int = 0
    private var optionType: Int = 0
    private var isWithAllSelection = true


    companion object {
        /**
         * The bundle becomes the fragment arguments and should carry "activity-type" naming the
         * host screen.
         */
        fun createInstance(data: Bundle?): DialogFragmentAddNotes {
            val fragment = DialogFragmentAddNotes()
            fragment.arguments = data
            return fragment
        }
    }

    override fun hasToolbar(): Boolean {
        return false
    }

    override fun isCustomDialog(): Boolean {
        return false
    }

    override fun handleRefreshToken() {

    }

    override fun handleCommonAPI(requestCode: Int) {

    }

    override fun initMain() {
        layoutId = R.layout.dialog_fragment_add_comment
    }

    override fun initData(bundle: Bundle?) {
        // The bundle must be non-null or the !! throws. The default ACTIVITY_TODAY routes the note to
        // ActivityToday.
        activityType =
            bundle!!.getInt("activity-type", CommonConstants.ACTIVITY_TODAY)
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        val llParent = view.findViewById<View>(R.id.llParent)
        viewToAnimate = llParent
        animationEnter = R.anim.abc_slide_in_bottom
        animationExit = R.anim.abc_slide_out_top


        // Submit is the only view wired to this listener, so onClick does not check the view id.
        requireView().findViewById<Button>(R.id.btnSubmit).setOnClickListener(this)
    }

    private fun showToastMessage(message: String) {
        Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show()
    }

    override fun onClick(view: View) {
        super.onClick(view)

        val etNotes = requireView().findViewById<EditText>(R.id.etMessage)
        val message = etNotes.text.toString()
        // Text made only of whitespace, such as three spaces, counts as blank; non-blank text is
        // passed on untrimmed, so "  hi " arrives with its spaces.
        if (message.isBlank()) {
            val errorMessage = getString(R.string.error_please_add_notes)
            showToastMessage(errorMessage)
            return
        }
        // hand the notes back to the screen that opened this dialog
        when (activityType) {
            CommonConstants.ACTIVITY_TODAY -> {
                // Throws ClassCastException if the dialog was opened from a different activity
                // while the type says ACTIVITY_TODAY.
                val activity: ActivityToday = getActivity() as ActivityToday
                activity.onReturnNotesAdded(message)
            }
            CommonConstants.ACTIVITY_WEEK -> {
                val activity: ActivityWeek = getActivity() as ActivityWeek
                activity.onReturnNotesAdded(message)
            }
            CommonConstants.ACTIVITY_APPROVAL -> {
                val activity: ActivityApproval = getActivity() as ActivityApproval
                activity.onReturnNotesAdded(message)
            }
        }
        // Closes for any activityType. For values other than ACTIVITY_TODAY, ACTIVITY_WEEK or ACTIVITY_APPROVAL, the note is not
        // delivered anywhere.
        hideParent()
    }

    override fun onRecyclerItemClick(position: Int, obj: Any) {
        // A list click only closes the dialog and returns no notes.
        hideParent()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
