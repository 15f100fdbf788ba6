package com.ralviria.time_card_android.bases

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.fragment.app.DialogFragment
import com.ralviria.time_card_android.R
import com.ralviria.time_card_android.constants.APIConstants
import com.ralviria.time_card_android.interfaces.VolleyResponseHandler

/**
 * Base of the app's dialogs: initMain picks the layout, initData reads the arguments before the
 * views exist, initViews sets them up; viewToAnimate slides in with animationEnter and out with
 * animationExit when hideParent closes the dialog. A custom dialog fills the screen.
 */
abstract class BaseDialogFragment : DialogFragment(), View.OnClickListener, VolleyResponseHandler {

    var layoutId: Int = 0
    var viewToAnimate: View? = null
    var animationEnter: Int = 0
    var animationExit: Int = 0

    protected abstract fun initMain()

    protected abstract fun initData(bundle: Bundle?)

    protected abstract fun initViews(view: View, savedInstanceState: Bundle?)

    protected abstract fun hasToolbar(): Boolean

    protected abstract fun isCustomDialog(): Boolean

    protected abstract fun handleRefreshToken()

    protected abstract fun handleCommonAPI(requestCode: Int)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initMain()
        setStyle(STYLE_NO_TITLE, if (isCustomDialog()) R.style.AppTheme else 0)
        setHasOptionsMenu(hasToolbar())
        initData(arguments)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(layoutId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view, savedInstanceState)
        if (viewToAnimate != null && animationEnter != 0)
            viewToAnimate!!.startAnimation(AnimationUtils.loadAnimation(requireContext(), animationEnter))
    }

    /**
     * Plays the exit animation on viewToAnimate, then dismisses the dialog.
     */
    fun hideParent() {
        if (viewToAnimate == null || animationExit == 0) {
            dismiss()
            return
        }
        val animation = AnimationUtils.loadAnimation(requireContext(), animationExit)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                if (isAdded) dismiss()
            }
        })
        viewToAnimate!!.startAnimation(animation)
    }

    override fun onClick(view: View) {
    }

    override fun onSuccess(requestCode: Int, `object`: Any) {
    }

    /**
     * Session failures go to the hosting screen, which shows the logout or error dialog.
     */
    override fun onFailed(requestCode: Int, message: String) {
        if (message.equals(APIConstants.ERR_EXPIRED_TOKEN, true) || message.equals(APIConstants.ERR_SESSION_EXPIRED, true)
            || message.equals(APIConstants.ERR_FORBIDDEN, true))
            (activity as? BaseActivity)?.onFailed(requestCode, message)
        else
            handleCommonAPI(requestCode)
    }
}
