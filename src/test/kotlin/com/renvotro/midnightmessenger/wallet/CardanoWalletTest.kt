/*
 * Runs the Cardano wallet screens under Robolectric and reads them through Compose semantics.
 * Small helpers collect every visible text, tap a clickable label and answer the fingerprint
 * prompt through FingerprintStandIn. Each test first runs the setup activity as a user would and
 * keeps the 24 words it showed. From those words it rebuilds the wallet's public identity with
 * CardanoRecoverySession, so it can fund the exact addresses on the Koios test host through its
 * _stub fund endpoint. Only then does it launch the access or Preprod activity and drive it. The
 * fingerprint must be enrolled before setup, and the funding must land before the opened wallet
 * asks Koios for its balance.
 */
package com.renvotro.midnightmessenger.wallet

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.host.AppRunner
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL

/**
 * The Cardano wallets as the Wallet tab's buttons run them: setup shows 24 words, checks four of
 * them and saves the wallet under a fingerprint-bound key; opened with the fingerprint, the wallet
 * reads its balance from Koios (the stand-in the test host starts, funded here) after a consent
 * that says what Koios receives, and shows its receiving address; the Preprod wallet also reviews
 * a test payment's fee.
 */
@RunWith(AppRunner::class)
@Config(shadows = [DirectoryLinux::class])
class CardanoWalletTest {
    /**
     * An empty rule starts no activity. Each test launches its own ActivityScenario, and the rule
     * reads whichever Compose hierarchy is on screen.
     */
    @get:Rule
    val ui = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Gathers the Text values of all nodes, depth first, from the unmerged tree. This keeps labels
     * inside merged buttons visible on their own. A node with several text entries adds each of
     * them.
     */
    private fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.children.forEach(::walk)
        }
        // All roots are walked, so text in a dialog shown over the screen is read as well.
        ui.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out
    }

    /**
     * The matcher must find exactly one clickable node with this text, or the action throws. The
     * wait for idle lets the next read see the recomposed screen.
     */
    private fun tap(label: String) {
        ui.onNode(hasText(label) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        ui.waitForIdle()
    }

    /**
     * Substring match against any text node; it fails after 60 seconds.
     */
    private fun waitFor(text: String) = ui.waitUntil(60_000) { texts().any { text in it } }

    /**
     * The fund endpoint's origin is taken from the configured Koios URL by cutting it at
     * "/mainnet/" or "/preprod/", so the property must contain that segment. Lovelace is sent as a
     * decimal string, so 3_500_000 goes out as "3500000", which is 3.5 ADA. The host must answer
     * 200.
     */
    private fun fund(address: String, lovelace: Long, assets: JSONObject = JSONObject(), net: String = "mainnet") {
        val origin = System.getProperty("midnight.koios.$net")!!.substringBefore("/$net/")
        val connection = URL("$origin/_stub/$net/fund").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use {
            it.write(JSONObject().put("address", address).put("lovelace", "$lovelace").put("assets", assets).toString().toByteArray())
        }
        assertEquals(200, connection.responseCode)
    }

    /**
     * Polls until the screen's BiometricPrompt holds a CryptoObject, meaning the prompt is up with
     * the key it wants opened. It then answers that prompt as a successful fingerprint, so the
     * screen receives its own key back.
     */
    private fun <A : FragmentActivity> approve(scenario: ActivityScenario<A>) {
        ui.waitUntil(20_000) {
            var shown = false
            scenario.onActivity { shown = FingerprintStandIn.prompted(it) }
            shown
        }
        scenario.onActivity(FingerprintStandIn::approve)
        ui.waitForIdle()
    }

    /** Setup from [intent] as a user goes through it; returns the 24 words it showed, by position. */
    private fun createThroughSetup(intent: Intent): Map<Int, String> {
        // The shown words are read from lines such as "3. apple" and keyed by position. A missing
        // or repeated position leaves fewer than 24 entries, and the size check fails.
        val setup = ActivityScenario.launch<CardanoWalletSetupActivity>(intent)
        tap("I'm in a private place · Begin")
        val words = texts().mapNotNull { Regex("^(\\d+)\\. ([a-z]+)$").find(it) }
            .associate { it.groupValues[1].toInt() to it.groupValues[2] }
        assertEquals(24, words.size)
        tap("Next")
        // The check screen names the positions it wants as "Word N". The Nth editable field in
        // screen order gets the word at that position. For example, if it asks for Word 5 first,
        // field 0 receives words[5].
        val asked = texts().mapNotNull { Regex("^Word (\\d+)$").find(it)?.groupValues?.get(1)?.toInt() }
        val fields = ui.onAllNodes(hasSetTextAction())
        asked.forEachIndexed { slot, position -> fields[slot].performTextInput(words.getValue(position)) }
        tap("Check these words and continue")
        tap("Authenticate & save wallet")
        approve(setup)
        // Waits for the save to finish before closing, so the stored wallet exists when the next
        // activity launches.
        waitFor("saved locally")
        setup.close()
        return words
    }

    /**
     * Restores a session from the 24 words in position order. It then derives the public account
     * from a copy of the restored secret. The addresses the tests fund and expect all come from
     * this identity.
     */
    private fun identity(words: Map<Int, String>) = CardanoRecoverySession.restore((1..24).map { words.getValue(it).toCharArray() })
        .consume { CardanoKeyOperations.publicAccount(VaultSecret(it.copyOf())) }

    /**
     * Set by openFundedWallet; the receive test reads it afterwards to know which address should
     * be shown.
     */
    private lateinit var words: Map<Int, String>

    /** A new mainnet wallet holding 5 ADA and 25 USDCx, opened with the fingerprint. */
    private fun openFundedWallet(): ActivityScenario<CardanoWalletAccessActivity> {
        // Enrolls a strong biometric, so both setup and the wallet screen can use the
        // fingerprint-bound key.
        FingerprintStandIn.enroll(context)
        words = createThroughSetup(Intent(context, CardanoWalletSetupActivity::class.java).putExtra("mode", "create"))
        val addresses = identity(words).initialAddresses()
        // The funds are split over both initial addresses. The first gets 3.5 ADA plus 25000000
        // units of USDCx, and the second gets 1.5 ADA. The balance check later sums these to "5
        // ADA" and "25 USDCx".
        fund(addresses[0], 3_500_000, JSONObject().put(CardanoAmounts.USDCX, "25000000"))
        fund(addresses[1], 1_500_000)
        val wallet = ActivityScenario.launch<CardanoWalletAccessActivity>(Intent(context, CardanoWalletAccessActivity::class.java))
        tap("Open wallet")
        approve(wallet)
        waitFor("Local wallet opened")
        return wallet
    }

    /**
     * Creates a throwaway random wallet whose identity serves as a payee. Its words are copied out
     * as Strings (session.word is zero-based, hence it - 1) before the session is closed.
     */
    private fun newAddress() = identity(CardanoRecoverySession.create().let { session ->
        (1..24).associateWith { String(session.word(it - 1)) }.also { session.close() }
    })

    @Test
    fun createdWalletOpensWithTheFingerprintAndShowsItsKoiosBalance() {
        // The balance read needs consent first. The snapshot must report both addresses indexed
        // and show the summed amounts as the single text "5 ADA\n25 USDCx".
        val wallet = openFundedWallet()
        tap("Wallet details & checks")
        tap("Check the last funding attempt")
        assertTrue("Check with Koios?" in texts())
        assertTrue(texts().any { it.startsWith("Koios (api.koios.rest) will receive your two initial Cardano addresses") })
        tap("Allow this check")
        waitFor("Koios provider snapshot")
        val shown = texts()
        assertTrue(shown.toString(), "Koios provider snapshot · 2 of 2 addresses indexed" in shown)
        assertTrue(shown.toString(), "5 ADA\n25 USDCx" in shown)
        wallet.close()
    }

    @Test
    fun receiveShowsTheOpenedWalletsAddressWithItsQrCode() {
        // The receive screen must show the first initial address of the same words, plus a QR
        // image found by its content description. The QR may render later than the text, hence its
        // own wait.
        val wallet = openFundedWallet()
        tap("Receive ADA or USDCx")
        waitFor(identity(words).initialAddresses()[0])
        ui.waitUntil(20_000) {
            ui.onAllNodes(hasContentDescription(context.getString(R.string.wal_receive_qr_description))).fetchSemanticsNodes().isNotEmpty()
        }
        wallet.close()
    }

    @Test
    fun preprodTestWalletChecksItsBackupFindsItsTestAdaAndReviewsAPaymentFee() {
        FingerprintStandIn.enroll(context)
        // On the Preprod screen, Create does not show setup itself; it starts the setup activity
        // with the PREPROD extra. The test takes that started intent from Robolectric and runs
        // setup with it directly.
        val first = ActivityScenario.launch<CardanoPreprodWalletActivity>(Intent(context, CardanoPreprodWalletActivity::class.java))
        waitFor("Create test wallet")
        tap("Create test wallet")
        var setupIntent: Intent? = null
        first.onActivity { setupIntent = org.robolectric.Shadows.shadowOf(it).nextStartedActivity }
        first.close()
        assertTrue(setupIntent!!.getBooleanExtra(CardanoWalletSetupActivity.PREPROD, false))
        val words = createThroughSetup(setupIntent!!)
        // Funds the first address that preprodDiscoveryAddresses(0, 3, 1) returns with 10_000_000
        // lovelace. The later check shows this as "10 test ADA".
        fund(identity(words).preprodDiscoveryAddresses(0, 3, 1)[0], 10_000_000, net = "preprod")

        val wallet = ActivityScenario.launch<CardanoPreprodWalletActivity>(Intent(context, CardanoPreprodWalletActivity::class.java))
        waitFor("Open test wallet")
        tap("Open test wallet")
        approve(wallet)
        waitFor("Test wallet open")
        tap("Check test backup")
        // The backup check takes all 24 words in position order, joined by single spaces.
        ui.onNode(hasSetTextAction()).performTextInput((1..24).joinToString(" ") { words.getValue(it) })
        tap("Check backup")
        waitFor("Written backup matches this test wallet.")
        tap("Check test ADA")
        assertTrue("Check test ADA?" in texts())
        assertTrue(texts().any { "up to 100 per branch (400 addresses)" in it })
        tap("Check once")
        ui.waitUntil(30_000) { "10 test ADA" in texts() }

        // The payee comes from a separate fresh wallet, so the payment goes to an address this
        // wallet does not own.
        val payee = newAddress()
        val fields = ui.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(CardanoPreprodIdentity(payee).discoveryAddresses(0, 0, 1)[0])
        fields[1].performTextInput("2")
        tap("Review test fee")
        assertTrue("Check this test payment?" in texts())
        tap("Check fee")
        waitFor("Network fee: ")
        // The fee is cut out of "Network fee: X test ADA". The total must equal fee plus 2,
        // written without trailing zeros; for example, a fee of 0.17 must show "Total: 2.17 test
        // ADA".
        val fee = texts().first { it.startsWith("Network fee: ") }.removePrefix("Network fee: ").removeSuffix(" test ADA")
        assertTrue(fee, BigDecimal(fee) > BigDecimal("0.155381"))
        assertTrue(texts().toString(), "Total: ${(BigDecimal(fee) + BigDecimal(2)).stripTrailingZeros().toPlainString()} test ADA" in texts())
        wallet.close()
    }

    /** 10 USDCx to a new address, reviewed with its fee from Koios. */
    private fun reviewTenUsdcx() {
        // The recipient is entered on the first screen and the amount on the next. The consent
        // naming what Koios receives must appear before any fee call.
        tap("Review a USDCx payment")
        ui.onNode(hasSetTextAction()).performTextInput(newAddress().initialAddresses()[0])
        tap("Continue")
        ui.onNode(hasSetTextAction()).performTextInput("10")
        tap("Review")
        tap("Review and check the network")
        assertTrue("Calculate payment fees?" in texts())
        assertTrue(texts().any { it.startsWith("Koios will receive up to 400 Cardano receiving/change address forms") })
        tap("Allow fee check")
        waitFor("Total ADA paid: ")
        assertTrue(texts().toString(), "10 USDCx" in texts())
    }

    @Test
    fun aUsdcxPaymentReviewGetsItsFeeFromKoiosAndIsSavedUnsent() {
        // The review is saved and marked not sent. The missing "Continue to payment" button is
        // what shows that sending is unavailable.
        val wallet = openFundedWallet()
        reviewTenUsdcx()
        // Live sending stays switched off in this release.
        assertTrue("Continue to payment" !in texts())
        tap("Save payment review")
        waitFor("Review · Not sent")
        wallet.close()
    }

    @Test
    fun aUsdcxPaymentWhoseCoinsWereSpentSinceItsReviewIsNotSigned() {
        val wallet = openFundedWallet()
        reviewTenUsdcx()
        // The reviewed coins are spent elsewhere before signing: the same transaction reaches Koios.
        var spent = ByteArray(0)
        // Takes the unsigned transaction the review planned from the activity's quoteResult.
        wallet.onActivity { spent = it.quoteResult!!.plan!!.unsignedBytes() }
        val origin = System.getProperty("midnight.koios.mainnet")!!
        // The origin must end with "/" for "submittx" to form the path. Submitting the same bytes
        // (202 expected) consumes the reviewed inputs before the user signs.
        val connection = URL("${origin}submittx").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(spent) }
        assertEquals(202, connection.responseCode)
        tap("Sign with fingerprint")
        tap("Continue")
        waitFor("Signing could not start. Nothing was signed or sent.")
        // No prompt was raised, so the failed check came before the key was ever requested.
        wallet.onActivity { assertFalse(FingerprintStandIn.prompted(it)) }
        wallet.close()
    }
}
