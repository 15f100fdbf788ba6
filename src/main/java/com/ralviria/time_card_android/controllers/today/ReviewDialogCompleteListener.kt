/*
 * Play Core completion callback that discards the finished task's outcome and takes no action
 * either way.
 */
package com.ralviria.time_card_android.controllers.today

import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task

internal object ReviewDialogCompleteListener : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {}
}
