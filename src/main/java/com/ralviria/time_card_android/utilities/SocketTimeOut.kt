package com.ralviria.time_card_android.utilities

import com.android.volley.DefaultRetryPolicy
import com.android.volley.RetryPolicy

object SocketTimeOut {
    private const val TIMEOUT_MS = 30000

    /**
     * A new policy for each request, since a policy counts its own retries.
     */
    val retryPolicy: RetryPolicy
        get() = DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
}
