package com.renvotro.midnightmessenger

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.saveScreen
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.i18n.AppLanguage
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start command (build/start.sh) runs this: the app's first start, as a new user, to the inbox. */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class AppStartTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheInbox() {
        val application = ApplicationProvider.getApplicationContext<MidnightApplication>()
        NewUser.start(app)
        val screen = File("target/start-screen.png").absoluteFile
        app.saveScreen(screen)
        val text = app.screenText()
        println("Screen saved to $screen")
        println("Visible text: " + text.joinToString(" | "))
        // the language chosen on the greeting wall is kept
        assertTrue(AppLanguage.confirmed(application))
        assertTrue(text.toString(), "Search chats" in text && "No conversations yet." in text)
    }
}
