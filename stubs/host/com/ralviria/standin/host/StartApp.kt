// The app's start command under Robolectric, its host here: the backend stand-in is running,
// ApplicationClass is created from the manifest, FCM delivers the push token, the launcher
// activity starts and the activities it starts are followed; the screen it lands on is saved as a
// PNG. With -Dstart.email and -Dstart.password it also logs in through the login screen.
package com.ralviria.standin.host

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import com.ralviria.time_card_android.R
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
        Host.firstStart()
        var screen: Activity = Host.launch(ActivitySplashScreen::class.java)
        while (true) screen = Host.follow() ?: break
        val email = System.getProperty("start.email")
        if (email != null) {
            screen.findViewById<EditText>(R.id.etEmail).setText(email)
            screen.findViewById<EditText>(R.id.etPassword).setText(System.getProperty("start.password", ""))
            screen.findViewById<Button>(R.id.btnLogin).performClick()
            var next: Activity? = null
            Host.waitUntil { next = Host.follow(); next != null }
            screen = next!!
            Host.idleFor(3000)
        }
        val file = File(System.getProperty("start.screenshot", "target/start-screen.png"))
        Host.screenshot(screen, file)
        println("Landed on " + screen.javaClass.simpleName + "; screenshot: " + file.absolutePath)
    }
}
