// Part of the host that runs the app under Robolectric (the start command and the tests): one
// backend stand-in for the whole JVM, started before any app class reads the server address.
// HostRunner keeps this package out of Robolectric's sandbox so every test sees the same server.
package com.ralviria.standin.backend

object SharedBackend {
    val server: BackendServer by lazy {
        BackendServer.start(Integer.getInteger("backend.port", 0)).also {
            System.setProperty("timecard.server.url", it.baseUrl())
            System.setProperty("timecard.image.url", it.baseUrl() + "/Upload/download")
        }
    }
}
