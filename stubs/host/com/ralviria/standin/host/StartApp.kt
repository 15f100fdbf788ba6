// The app's start command under Robolectric, its host here: the backend stand-in is running,
// ApplicationClass is created from the manifest, FCM delivers the push token, the launcher
// activity starts and the activities it starts are followed; the screen it lands on is saved as a
// PNG. With -Dstart.email and -Dstart.password it also logs in through the login screen.
package com.ralviria.standin.host

import android.app.Activity
import com.ralviria.time_card_android.controllers.login.ActivitySplashScreen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val email = System.getProperty("start.email")
        var screen: Activity
        if (email == null) {
            Host.firstStart()
            screen = Host.launch(ActivitySplashScreen::class.java)
            while (true) screen = Host.follow() ?: break
        } else {
            screen = Host.logIn(email, System.getProperty("start.password", ""))
        }
        val file = File(System.getProperty("start.screenshot", "target/start-screen.png"))
        Host.screenshot(screen, file)
        println("Landed on " + screen.javaClass.simpleName + "; screenshot: " + file.absolutePath)
    }
}
