package com.ralviria.time_card_android

import com.ralviria.standin.backend.BackendServer
import com.ralviria.standin.backend.SharedBackend
import com.ralviria.standin.host.HostRunner
import org.junit.After
import org.junit.Before
import com.ralviria.standin.host.Host
import com.ralviria.time_card_android.business.ApplicationClass
import org.junit.runner.RunWith

/**
 * Each test starts from the seeded backend data and a freshly installed app.
 */
@RunWith(HostRunner::class)
abstract class AppTest {
    protected val backend: BackendServer get() = SharedBackend.server

    @Before
    fun resetBackend() {
        backend.reset()
    }

    /**
     * Lets the app's last requests finish, so none of them answers into the next test.
     */
    @After
    fun stopRequests() {
        runCatching { Host.settle() }
        ApplicationClass.instance?.getRequestQueue()?.stop()
    }
}
