/*
 * Starts MainActivity as a new user, opens the Wallet tab and captures the intent the tab starts.
 * It then destroys the main screen and launches MidnightTestWalletActivity with that intent.
 * RuntimePage plays the wallet runtime: the test posts ready, addresses, progress, balances and
 * result messages, and reads the commands the app posts back. The test dollar deployment is forced
 * through reflection, and Loft readiness through the activity's sponsorGate field. The cached
 * deployment is cleared after every test so it cannot leak into the next. Amounts typed in whole
 * units come back in commands as strings of millionths, so "1.5" is sent as "1500000".
 */
package com.renvotro.midnightmessenger.wallet

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.host.NewUser.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The Midnight test wallet from the app's start through the Wallet tab: the simple wallet, the
 * payment review with its fee, a private payment, the test dollar, the balance panel, People &
 * wallets and a tip's amount. The runtime page's side of the bridge is played by [RuntimePage].
 */
@RunWith(AppRunner::class)
// A tall screen, so the Wallet tab shows its asset list and More rows without scrolling.
@Config(qualifiers = "w360dp-h2400dp-xhdpi")
class TestWalletPaymentsTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Fixed preview addresses made of a prefix plus filler; payee and own differ only in the
     * filler letter, so screen checks can tell them apart.
     */
    private val payee = "mn_addr_preview1" + "q".repeat(50)
    private val own = "mn_addr_preview1" + "p".repeat(50)
    private val shielded = "mn_shield-addr_preview1" + "z".repeat(60)
    private val night = "0".repeat(64)
    /**
     * A Cardano-form address, saved and removed again in the People & wallets test.
     */
    private val cardano = "addr1qyrswpc8qurswpc8qurswpc8qurswpc8qurswpc8qurswpc8qurswpc8qurswpc8qurswpc8qurswpc8qurswpc8qursz5dzd0"

    /**
     * Polls up to 80 times, sleeping 50 ms and settling between checks, about four seconds plus
     * settle time. It then fails with the current screen text.
     */
    private fun waitFor(text: String) {
        repeat(80) {
            if (app.screenText().any { text in it }) return
            Thread.sleep(50)
            app.settle(1)
        }
        fail("never showed \"$text\": ${app.screenText()}")
    }

    /**
     * Finds the editable field whose text includes the label, so the label must match exactly one
     * field.
     */
    private fun type(label: String, text: String) {
        app.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
        app.settle(1)
    }

    /**
     * Taps the last matching clickable node, for labels that appear more than once on screen; with
     * no match the index is -1 and the call throws.
     */
    private fun tapLast(label: String) {
        val nodes = app.onAllNodes(hasText(label) and hasClickAction())
        nodes[nodes.fetchSemanticsNodes().size - 1].performSemanticsAction(SemanticsActions.OnClick)
        app.settle()
    }

    /** What the Wallet tab starts, after a new user's first start, when [open] is done there. */
    private fun fromWalletTab(open: () -> Unit): Intent {
        // The Wallet tab must be reached from a fresh start for each test.
        NewUser.start(app)
        assertTrue(app.tap("Wallet"))
        val launched = shadowOf(context)
        // Drains intents already started, so the one read after open() is the one that open()
        // caused.
        while (launched.nextStartedActivity != null) Unit
        open()
        return checkNotNull(launched.nextStartedActivity) { "nothing opened: ${app.screenText()}" }
    }

    /**
     * Set by openWallet; loftReady reaches the activity through it.
     */
    private lateinit var wallet: ActivityScenario<MidnightTestWalletActivity>

    /**
     * Opens the test wallet as [intent] asks, creates a wallet there and lets its runtime page
     * start; the main screen is closed, so only the wallet screen shows.
     */
    private fun openWallet(intent: Intent): RuntimePage {
        // Destroying the main screen leaves only the wallet screen for screenText. The store pool
        // is reset so each test creates a new wallet. The WebView feature is declared before
        // launch, because the seed goes out as an array buffer.
        app.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        MidnightTestStorePool.resetForReplacement(context)
        RuntimePage.declareWebView()
        wallet = ActivityScenario.launch(intent)
        assertTrue(app.tap("Create test wallet"))
        lateinit var page: RuntimePage
        wallet.onActivity { page = RuntimePage(it) }
        // Waits up to 80 rounds for the WebView; if it never appears, listen fails on
        // checkNotNull.
        repeat(80) { if (page.view == null) { Thread.sleep(50); app.settle(1) } }
        // The order matters: the listening title makes the app hand over a port, and only then can
        // ready and addresses be posted on it.
        page.listen()
        page.post("""{"op":"ready"}""")
        page.post("""{"op":"addresses","unshielded":"$own","shielded":"$shielded","dust":"mn_dust_preview1qqqq"}""")
        app.settle()
        return page
    }

    private fun balances(page: RuntimePage, nightUnits: String, dustSpecks: String) {
        // Capacity is fixed at 20000000000000000 specks. A DUST balance of 5000000000000000 shows
        // "5 of 20 DUST", so 10^15 specks count as one DUST.
        page.post("""{"op":"balances","unshielded":{"$night":"$nightUnits"},"shielded":{},"dust":"$dustSpecks","dustCapacity":"20000000000000000"}""")
        app.settle()
    }

    /** The test dollar's record in this build is a placeholder; the test stands in a validated one. */
    private fun deployTestDollar() {
        // Both ids are filler strings. TestDollar.parse must accept the record for preview, and
        // the result is written into TestDollar's static cached field as a network and deployment
        // pair.
        val record = """{"version":1,"deployed":true,"network":"preview","symbol":"tUSD-MS","decimals":6,
            "contractAddress":"${"a".repeat(64)}","tokenId":"${"b".repeat(64)}"}"""
        val deployment = checkNotNull(TestDollar.parse(record, "preview"))
        TestDollar::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, "preview" to deployment)
    }

    /**
     * The relay stand-in serves no sponsor stats (and none over https), so the test stands in a
     * Loft that answered with DUST for one fee.
     */
    private fun loftReady() {
        // Sets the gate on the activity directly, so the screen treats the Loft as able to pay one
        // fee.
        wallet.onActivity { it.sponsorGate = SponsorGate.State.READY }
        app.settle()
    }

    @After
    fun forgetTestDollar() {
        TestDollar::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun aPaymentIsReviewedWithItsFeeBeforeTheRuntimeGetsIt() {
        val page = openWallet(fromWalletTab { assertTrue(app.tap("Send")) })
        // Progress 3 of 4 shows 75%. After a synced progress, NIGHT 2500000 shows 2.5, and zero
        // DUST with no Loft asks the user to turn on fees.
        page.post(RuntimePage.progress(false, 3, 4))
        app.settle()
        assertTrue(app.screenText().toString(), "Syncing · 75%" in app.screenText())
        page.post(RuntimePage.progress(true, 4, 4))
        balances(page, "2500000", "0")
        assertTrue("Synced" in app.screenText())
        assertTrue("2.5" in app.screenText())
        // No sponsor and no DUST of its own: nothing can pay the fee yet.
        assertTrue("Turn on fees once to pay" in app.screenText())
        balances(page, "2500000", "5000000000000000")
        assertTrue(app.screenText().toString(), "5 of 20 DUST" in app.screenText())

        type("Recipient address", payee)
        type("Amount (tNIGHT)", "1.5")
        assertTrue(app.tap("Review payment"))
        assertTrue(app.screenText().toString(), "1.5 tNIGHT" in app.screenText())
        assertTrue("Fee: paid from your own DUST" in app.screenText())
        // Reviewing alone posts no command; only Send hands the payment to the runtime.
        assertTrue(page.commands().none { it.getString("op") == SponsorGate.OWN_SEND })
        assertTrue(app.tap("Cancel"))
        // Cancel drops the review, so the amount disappears.
        assertFalse("1.5 tNIGHT" in app.screenText())
        assertTrue(app.tap("Review payment"))
        assertTrue(app.tap("Send"))
        val sent = page.commands().last()
        assertEquals(SponsorGate.OWN_SEND, sent.getString("op"))
        assertEquals(payee, sent.getString("to"))
        assertEquals("1500000", sent.getString("amount"))
    }

    @Test
    fun aSponsoredPaymentLoftCouldNotPayIsRetriedWithTheWalletsOwnFee() {
        val page = openWallet(fromWalletTab { assertTrue(app.tap("Send")) })
        page.post(RuntimePage.progress(true, 4, 4))
        balances(page, "9000000", "0")
        loftReady()
        type("Recipient address", payee)
        type("Amount (tNIGHT)", "2")
        assertTrue(app.tap("Review payment"))
        assertTrue("Fee: covered by your Loft" in app.screenText())
        assertTrue(app.tap("Send"))
        assertEquals(SponsorGate.SPONSORED_SEND, page.commands().last().getString("op"))
        page.post("""{"op":"result","stage":"sponsorFallback"}""")
        waitFor("Loft couldn't pay the fee; nothing was sent.")
        assertTrue(app.tap("Pay your own fee"))
        val retry = page.commands().last()
        assertEquals(SponsorGate.OWN_SEND, retry.getString("op"))
        assertEquals(payee, retry.getString("to"))
        assertEquals("2000000", retry.getString("amount"))
    }

    @Test
    fun aPrivateAddressGetsThePrivateFormAndIsPaidShielded() {
        // The deployment provides the token id ("b" x 64) that the shielded send must carry.
        deployTestDollar()
        val page = openWallet(fromWalletTab { assertTrue(app.tap("Send")) })
        type("Recipient address", shielded)
        assertTrue(app.screenText().toString(), "Private payment" in app.screenText())
        type("Amount", "4")
        // Until the wallet is synced, a private payment can't be reviewed.
        assertEquals(0, app.onAllNodes(hasText("Review private payment") and isEnabled()).fetchSemanticsNodes().size)
        page.post(RuntimePage.progress(true, 4, 4))
        app.settle()
        assertTrue(app.tap("Review private payment"))
        assertTrue(app.screenText().toString(), "4 tUSD-MS" in app.screenText())
        assertTrue(app.tap("Send"))
        val sent = page.commands().last()
        assertEquals("sendShielded", sent.getString("op"))
        assertEquals(shielded, sent.getString("to"))
        assertEquals("b".repeat(64), sent.getString("token"))
        assertEquals("4000000", sent.getString("amount"))
    }

    @Test
    fun theTestDollarIsReceivedOnEitherSide() {
        // Receive on the test dollar opens the wallet with openAction "tusd-receive". The private
        // side shows the shielded address twice; after switching to Public, own shows twice and
        // shielded once.
        deployTestDollar()
        val intent = fromWalletTab { tapLast("Receive") }
        assertEquals("tusd-receive", intent.getStringExtra("openAction"))
        openWallet(intent)
        // Test-dollar receive starts on the private side (the address cards show both once more).
        assertEquals(app.screenText().toString(), 2, app.screenText().count { it == shielded })
        assertTrue(app.tap("Public"))
        assertEquals(2, app.screenText().count { it == own })
        assertEquals(1, app.screenText().count { it == shielded })
    }

    @Test
    fun theTestDollarIsSentPublicly() {
        // A public test dollar send goes out as sendUnshielded, with 7 as "7000000".
        deployTestDollar()
        val intent = fromWalletTab { tapLast("Send") }
        assertEquals("tusd-send", intent.getStringExtra("openAction"))
        val page = openWallet(intent)
        page.post(RuntimePage.progress(true, 4, 4))
        assertTrue(app.tap("Public"))
        type("Recipient address", payee)
        type("Amount (tUSD)", "7")
        assertTrue(app.tap("Review payment"))
        assertTrue(app.tap("Send"))
        val sent = page.commands().last()
        assertEquals("sendUnshielded", sent.getString("op"))
        assertEquals("7000000", sent.getString("amount"))
    }

    @Test
    fun theSimpleWalletSendsThroughTheLoftAndLeadsToMoreOptions() {
        val page = openWallet(fromWalletTab { assertTrue(app.tap("Manage test wallet")) })
        // Before any progress, the simple wallet shows its loading text.
        assertTrue(app.screenText().toString(), "Getting your wallet ready…" in app.screenText())
        page.post(RuntimePage.progress(true, 4, 4))
        balances(page, "3000000", "0")
        assertTrue(app.screenText().toString(), "3 tNIGHT" in app.screenText())
        // With a zero DUST balance and no ready Loft, the simple wallet says no fee can be paid.
        assertTrue("Your Loft can't cover a fee right now." in app.screenText())
        loftReady()
        // The simple send takes the recipient and the amount on separate steps, then posts
        // QuickWallet.SEND_OP; the "done" result shows "Sent.".
        assertTrue(app.tap("Send"))
        type("Recipient address", payee)
        assertTrue(app.tap("Next"))
        type("Amount (tNIGHT)", "1")
        assertTrue(app.tap("Next"))
        assertTrue("Send 1 tNIGHT" in app.screenText())
        assertTrue(app.tap("Confirm"))
        val sent = page.commands().last()
        assertEquals(QuickWallet.SEND_OP, sent.getString("op"))
        assertEquals("1000000", sent.getString("amount"))
        page.post("""{"op":"result","stage":"done"}""")
        waitFor("Sent.")
        assertTrue(app.tap("More"))
        assertTrue("Not backed up yet" in app.screenText())
    }

    // On the phone size of the other app tests, where the wallet list scrolls to its People row.
    @Test
    @Config(qualifiers = "w360dp-h760dp-xhdpi")
    fun peopleAndWalletsOpensTheSavedAddressManager() {
        NewUser.start(app)
        assertTrue(app.tap("Wallet"))
        // The wallet list's rows: header, test wallet, assets, More, how it uses Midnight, manage, people.
        app.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Manage test wallet"))).performScrollToIndex(6)
        app.settle()
        assertTrue(app.tap("People & wallets"))
        waitFor("Add a person or an external wallet. You can scan its receiving QR.")
        // The manager mode: its own title and the add button, no chooser.
        assertEquals(2, app.screenText().count { it == "People & wallets" })
        assertFalse("Choose a recipient" in app.screenText())
        assertTrue(app.tap("Add person or wallet"))
        // Saving requires a name, then an address, then a review; removing asks for confirmation
        // before the list returns empty.
        type("Name", "Alex")
        assertTrue(app.tap("Continue"))
        type("Address", cardano)
        assertTrue(app.tap("Review address"))
        assertTrue(app.tap("Save address"))
        waitFor("Find a person or wallet")
        assertTrue(app.tap("Review address"))
        assertTrue(app.screenText().toString(), cardano in app.screenText())
        assertTrue(app.tap("Remove"))
        assertTrue(app.tap("Remove saved address"))
        waitFor("Add a person or an external wallet. You can scan its receiving QR.")
        assertFalse("Alex" in app.screenText())
    }

    @Test
    @Config(qualifiers = "w360dp-h760dp-xhdpi")
    fun aTipOf1Point5TnightOpensTheWalletWith1Point5() {
        // From the You tab search, the tip opens the wallet with payAmount "1500000" for 1.5.
        NewUser.start(app)
        assertTrue(app.tap("You"))
        app.onNode(hasSetTextAction()).performTextInput("About the developer")
        app.settle()
        // The search field holds the same words; the found row comes after it.
        tapLast("About the developer")
        assertTrue(app.screenText().toString(), app.tap("Send tip"))
        assertTrue(app.tap("Custom amount"))
        type("Amount", "1.5")
        // Without the test dollar the tip goes by wallet.
        assertTrue(app.tap("Use wallet"))
        val launched = shadowOf(context)
        // Drains earlier intents, so the next one read is the wallet launch that Open wallet
        // caused.
        while (launched.nextStartedActivity != null) Unit
        assertTrue(app.tap("Open wallet"))
        val intent = checkNotNull(launched.nextStartedActivity)
        assertEquals("1500000", intent.getStringExtra("payAmount"))
        openWallet(intent)
        assertTrue(app.screenText().toString(), "1.5" in app.screenText())
    }

    @Test
    fun theSimpleWalletSharesItsAddressAndHasAGuide() {
        // Share starts a chooser whose EXTRA_INTENT carries the wallet's own address as
        // EXTRA_TEXT.
        openWallet(fromWalletTab { assertTrue(app.tap("Manage test wallet")) })
        assertTrue(app.tap("Receive"))
        assertTrue(app.screenText().toString(), own in app.screenText())
        val launched = shadowOf(context)
        while (launched.nextStartedActivity != null) Unit
        assertTrue(app.tap("Share"))
        val shared = checkNotNull(launched.nextStartedActivity).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        assertEquals(own, shared?.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(app.tap("Go back"))
        // The guide closes back to the simple wallet, so its address text is gone and How it works
        // shows again.
        assertTrue(app.tap("How it works"))
        assertTrue("Your 24 words restore this wallet on any phone. Back them up and keep them offline." in app.screenText())
        assertTrue(app.tap("Done"))
        assertTrue("Your tNIGHT address" !in app.screenText() && "How it works" in app.screenText())
    }
}
