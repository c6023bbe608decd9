package com.renvotro.midnightmessenger.wallet

import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.host.NewUser.tap
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The background catch-up the main screen runs (WalletCatchUpHost) once a test wallet exists, with
 * the runtime page's side of the bridge played by [RuntimePage]. A class of its own: the catch-up
 * is installed once per process, by the sandbox's first application.
 */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h2400dp-xhdpi")
class WalletCatchUpRuntimeTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun theMainScreenCatchesTheWalletUpAndShowsItUpToDate() {
        NewUser.start(app)
        assertTrue(app.tap("Wallet"))
        RuntimePage.declareWebView()
        // The wallet screen covers the main one while a wallet is created there.
        app.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        ActivityScenario.launch(MidnightTestWalletActivity::class.java).use { assertTrue(app.tap("Create test wallet")) }
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        val page = RuntimePage(app.activity)
        repeat(80) { if (page.view == null) { Thread.sleep(50); app.settle(1) } }
        page.listen()
        page.post(RuntimePage.progress(false, 1, 4))
        app.settle()
        assertTrue(app.screenText().toString(), "Syncing… 25%" in app.screenText())
        page.post(RuntimePage.progress(true, 4, 4))
        app.settle()
        assertTrue("Up to date" in app.screenText())
    }
}
