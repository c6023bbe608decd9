package com.renvotro.midnightmessenger.i18n

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.host.NewUser.tap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The app language, chosen on the greeting wall or in You › Language, as MainActivity wraps its context with it. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class AppLanguageTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /** The choice is kept per process; the next test's new user starts without one. */
    @After
    fun forgetTheChoice() {
        AppLanguage::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(AppLanguage, false)
    }

    private fun activityLanguage() = app.activity.resources.configuration.locales[0].toLanguageTag()

    @Test
    fun aGreetingChosenOnTheWallBecomesTheAppLanguage() {
        app.settle()
        // A tap on another greeting brings it to the centre; Continue then offers its language.
        assertTrue(app.screenText().toString(), app.tap("cher ami"))
        assertTrue(app.screenText().toString(), app.tap("Continue · Français"))
        app.settle()
        assertEquals("fr", AppLanguage.chosenTag(app.activity))
        assertTrue(AppLanguage.confirmed(app.activity))
        // The activity is recreated in the chosen language.
        assertEquals("fr", activityLanguage())
    }

    @Test
    fun languageSettingsSwitchTheOpenApp() {
        NewUser.start(app)
        assertTrue(app.tap("You"))
        assertTrue(app.screenText().toString(), app.tap("Language"))
        assertTrue(app.screenText().toString(), app.tap("Español"))
        app.settle()
        assertEquals("es", activityLanguage())
        assertEquals("es", AppLanguage.current(app.activity).tag)
    }
}
