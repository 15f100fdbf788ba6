/*
 * Handles completion of a Play Core Void task by ignoring it, whether it succeeded or failed.
 */
package com.ralviria.time_card_android.controllers.today

import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task

internal object InAppReviewCompleteListener : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {

    }
}
