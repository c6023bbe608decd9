package com.renvotro.midnightmessenger.wallet

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.renvotro.midnightmessenger.ui.AndroidAppearanceStore
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.MidnightTheme
import com.renvotro.midnightmessenger.ui.PaymentDraftDialog
import com.renvotro.midnightmessenger.ui.WalletReceiveDialog
import java.math.BigInteger
import java.text.DateFormat
import java.util.Date

/**
 * Screen for opening the locally saved Cardano wallet and running its checks, fee quotes and
 * payment signing. Each fingerprint operation is parked in one pending field until the biometric
 * callback takes it, so there is at most one pending request of each kind.
 */
class CardanoWalletAccessActivity : FragmentActivity() {
    private lateinit var store: CardanoVaultStore
    private lateinit var prompt: BiometricPrompt
    private var request: CardanoWalletAccess? = null
    private var signingRequest: CardanoSigningCheck? = null
    private var paymentSigningRequest: CardanoPaymentAuthorization? = null
    private var paymentSession: CardanoPaymentSession? = null
    private var receiveSession: CardanoReceiveSession? = null
    private var openPaymentAfterUnlock = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once at creation. When the extra is absent it defaults to false, so no payment
        // review opens.
        openPaymentAfterUnlock = intent.getBooleanExtra("openPaymentReview", false)
        // Keeps this screen out of screenshots, the recent-apps preview and non-secure displays
        // while wallet details are visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Autofill services are not offered this window or any of its children, including the
        // recovery-word field.
        window.decorView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        store = CardanoVaultStore(this)
        // The main executor runs every callback on the UI thread. The pending fields and Compose
        // state are therefore read and written without locking.
        prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                // Pending requests are checked in a fixed order: payment signing, then the signing
                // check, then plain unlock. Only the first non-null one is handled by a given
                // success callback.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    val pendingPayment = paymentSigningRequest
                    if (pendingPayment != null) {
                        // Cleared before it is used, so a repeated success callback finds nothing
                        // to complete a second time.
                        paymentSigningRequest = null
                        val session = paymentSession
                        val crypto = result.cryptoObject?.cipher
                        // Each failure path closes the pending request before locking, so it is
                        // released even when signing never runs. A success that arrives after the
                        // activity left the foreground is treated as a cancellation.
                        if (session == null || crypto == null || !foreground()) {
                            pendingPayment.close(); lock("Payment signing cancelled."); return
                        }
                        completePaymentSigning(session, pendingPayment, crypto); return
                    }
                    val pending = signingRequest
                    if (pending != null) {
                        signingRequest = null
                        val crypto = result.cryptoObject?.cipher
                        if (crypto == null || !foreground()) {
                            pending.close(); lock("Wallet signing check cancelled."); return
                        }
                        completeSigning(pending, crypto); return
                    }
                    // A success with no pending request of any kind does nothing.
                    val access = request ?: return
                    val crypto = result.cryptoObject?.cipher
                    request = null
                    if (crypto == null || !foreground()) { access.close(); lock("Unlock again to open your wallet.") }
                    else complete(access, crypto)
                }

                // Errors that arrive while nothing is pending are ignored. This keeps a wallet
                // that is already open from being locked by a stray callback.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    if (request == null && signingRequest == null && paymentSigningRequest == null) return
                    lock("Wallet remains locked. You can try again.")
                }
            })
        setContent {
            // Appearance is read from the main screen's preferences so both screens match. It is
            // remembered without keys, so it is loaded once and not reloaded on recomposition.
            val colors = remember { AndroidAppearanceStore(getSharedPreferences("MainActivity", MODE_PRIVATE)).load() }
            MidnightTheme(colors) {
                Surface(Modifier.fillMaxSize()) {
                Column(
                    Modifier.fillMaxSize().systemBarsPadding().imePadding().verticalScroll(rememberScrollState())
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text("Your Cardano wallet", style = MaterialTheme.typography.headlineMedium)
                    message?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }

                    // A null reference means the wallet is still locked, so only the open button
                    // and guidance are shown.
                    if (reference == null) {
                        Text("Open the wallet saved on this phone with your fingerprint. Your recovery words are not displayed.")
                        Button({ unlock() }, Modifier.fillMaxWidth(), enabled = !busy) {
                            Text(if (busy) "Opening…" else "Open wallet")
                        }
                        Text(
                            "If your phone's fingerprint security changed, return to Wallet and recover using your offline backup. Opening never creates or replaces a wallet.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        var detailsOpen by remember { mutableStateOf(false) }
                        Text("Local wallet opened", style = MaterialTheme.typography.titleLarge)
                        Text(
                            "Account 0 · 24 English words · No extra passphrase",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Hiding the details also clears any typed recovery words and ends the
                        // backup check, so the words do not stay in state behind a collapsed
                        // panel.
                        TextButton({ detailsOpen = !detailsOpen; if (!detailsOpen) { recoveryInput = ""; checkingBackup = false } }) {
                            Text(if (detailsOpen) "Hide wallet details" else "Wallet details & checks")
                        }
                        if (detailsOpen) {
                            CardanoAccountScopeView()
                            Text("Wallet reference", style = MaterialTheme.typography.labelLarge)
                            Text(reference ?: "", style = MaterialTheme.typography.bodyLarge)
                            Text(
                                "This reference stays the same when you recover the same wallet. It is not a receiving address or proof of funds.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            CardanoWalletChecksView(
                                backupConfirmed = backupConfirmed,
                                signingConfirmed = signingConfirmed,
                                coverageComplete = scanResult?.snapshot?.coverageComplete == true,
                                busy = busy,
                                onVerifyBackup = { detailsOpen = true; checkingBackup = true; backupResult = null; recoveryInput = "" },
                                onCheckSigning = ::checkSigning,
                                onScanAccount = { scanConsent = true },
                            )
                            signingResult?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                            backupResult?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                            if (detailsOpen && checkingBackup) {
                                HorizontalDivider()
                                Text("Check your backup privately", style = MaterialTheme.typography.titleMedium)
                                Text(
                                    "Enter the 24 English words from your offline backup. This checks they match this wallet; it does not replace anything. For now use only your new unfunded test wallet.",
                                )
                                RecoveryWordField(
                                    value = recoveryInput,
                                    onValueChange = { recoveryInput = it },
                                    label = "24 recovery words",
                                    enabled = !busy,
                                )
                                // Stays disabled while another operation runs or while the field
                                // is blank.
                                Button(::checkBackup, Modifier.fillMaxWidth(), enabled = !busy && recoveryInput.isNotBlank()) {
                                    Text(if (busy) "Checking…" else "Check backup")
                                }
                                // Cancel discards the typed words and the previous result, as well
                                // as closing the check.
                                TextButton({
                                    recoveryInput = ""
                                    checkingBackup = false
                                    backupResult = null
                                }, enabled = !busy) { Text("Cancel") }
                            }
                            // Only raises the consent flag. The query itself runs from the
                            // confirmation dialog.
                            TextButton({ networkConsent = true }, enabled = !busy) { Text("Check the last funding attempt") }
                        }
                        HorizontalDivider()
                        Text("Cardano account", style = MaterialTheme.typography.titleMedium)
                        Text(
                            "Find used receiving and change addresses. Review access before each read-only scan.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Button({ scanConsent = true }, Modifier.fillMaxWidth(), enabled = !busy) {
                            Text("Find used addresses")
                        }
                        OutlinedButton({
                            quoteResult = null
                            quoteDraft = true
                        }, Modifier.fillMaxWidth(), enabled = !busy) {
                            Text(
                                if (paymentDraft.address.isBlank() && paymentDraft.amount.isBlank())
                                    "Review a USDCx payment" else "Edit USDCx payment",
                            )
                        }
                        if (networkChecking) {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                            // A quote progress message takes precedence over scan progress. Scan
                            // progress is shown only while an address scan runs.
                            Text(quoteProgress ?: if (scanning) {
                                "Checking addresses · $scanProgress checked"
                            } else {
                                "Checking Cardano…"
                            }, style = MaterialTheme.typography.bodySmall)
                            // The message is set after cancelling, so it is what remains on screen
                            // once the check stops.
                            TextButton({ cancelNetwork(); networkError = "Check cancelled." }) {
                                Text("Cancel check")
                            }
                        }
                        networkError?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                        // A re-check is offered only when the draft still forms a valid request
                        // and a previous quote either succeeded or failed. It goes through the
                        // same consent dialog as the first check.
                        if (!busy && paymentDraft.request() != null && (quoteResult != null || networkError != null)) {
                            TextButton({ quoteRequest = paymentDraft.request() }) {
                                Text("Check Cardano fee again")
                            }
                        }
                        // Clearing the draft also drops the quote and any error, so nothing from
                        // the old payment stays visible.
                        if (!busy && (paymentDraft.address.isNotEmpty() || paymentDraft.amount.isNotEmpty())) {
                            TextButton({
                                paymentDraft = PaymentReviewDraft()
                                quoteResult = null
                                networkError = null
                            }) { Text("Clear payment details") }
                        }
                        scanResult?.let { scan -> CardanoAccountScanView(scan.snapshot, scan) }
                        // Saving is offered only when the quote carries a review hash and nothing
                        // else is in progress. Otherwise the callback is null.
                        quoteResult?.let { quote ->
                            CardanoPaymentQuoteView(
                                quote = quote,
                                onSaveReview = quote.reviewHash
                                    ?.takeIf { !busy && !paymentSaving }
                                    ?.let { { savePaymentReview(quote) } },
                            )
                            // Signing needs a quote with a plan. Without one, only the review can
                            // be saved.
                            if (!busy && !paymentSaving && quote.plan != null) {
                                OutlinedButton({ localPaymentConsent = quote }, Modifier.fillMaxWidth()) {
                                    Text("Sign with fingerprint")
                                }
                            }
                        }
                        // History is loaded only when the panel opens, not when it closes.
                        TextButton({
                            paymentHistory = !paymentHistory
                            if (paymentHistory) loadPaymentHistory()
                        }, enabled = !busy && !paymentSaving) {
                            Text(if (paymentHistory) "Hide payment reviews" else "Saved payment reviews")
                        }
                        paymentNotice?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        if (paymentHistory) {
                            if (historyLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                            if (historyError) TextButton(::loadPaymentHistory, enabled = !busy && !paymentSaving && !historyLoading) {
                                Text("Retry saved reviews")
                            }
                            // Reusing a record rebuilds the draft from its stored recipient and
                            // amount and drops the current quote. The stored amount must be a
                            // plain integer string of base units, or BigInteger throws. Reuse only
                            // reopens the draft dialog, so a new fee check still needs consent.
                            paymentRecords?.let { page ->
                                CardanoPaymentHistoryView(
                                    page = page,
                                    busy = busy || paymentSaving || historyLoading,
                                    onLoadPage = { filter, offset -> loadPaymentHistory(filter = filter, page = offset) },
                                    onCheckStatus = { record -> paymentStatusConsent = record },
                                    onReuse = { record ->
                                        paymentDraft = PaymentReviewDraft(
                                            record.recipient,
                                            amount = CardanoAmounts.display(BigInteger(record.amount)),
                                        )
                                        quoteResult = null
                                        quoteDraft = true
                                    },
                                )
                            }
                        }
                        networkResult?.let { network ->
                            Text(
                                "Koios provider snapshot · ${network.indexedAddresses} of ${network.requestedAddresses} addresses indexed",
                                style = MaterialTheme.typography.labelLarge,
                            )
                            // Totals appear only when the snapshot is complete. A partial index
                            // would understate the balance.
                            if (network.complete) {
                                Text("${CardanoAmounts.display(network.ada)} ADA\n${CardanoAmounts.display(network.usdcx)} USDCx")
                                // Counts every asset key except this one fixed identifier, so the
                                // count can be zero even when that asset is present.
                                val otherAssetCount = network.assets.keys.count {
                                    it != "1f3aec8bfe7ea4fe14c5f121e2a92e301afe414147860d557cac7e345553444378"
                                }
                                if (otherAssetCount > 0) {
                                    Text("Other assets found: $otherAssetCount", style = MaterialTheme.typography.bodySmall)
                                }
                            } else {
                                Text(
                                    "Koios has not indexed both addresses. This can happen with a new wallet. A full wallet balance is not available.",
                                )
                            }
                            // Shows only the time, in the device's short format, without the date.
                            Text(
                                "Checked ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(network.checkedAt))}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Text(
                                "Read-only snapshot of two addresses. Not a spendable wallet balance or funding confirmation.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Text(
                            "Funding and sending remain unavailable. NIGHT/DUST and shielded USDCx are separate unfinished integrations.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text("Locks when you leave or after two minutes. No spending permission is retained.", style = MaterialTheme.typography.bodySmall)
                        OutlinedButton({ lock("Wallet locked.") }, Modifier.fillMaxWidth()) { Text("Lock wallet") }
                    }
                    TextButton({ finish() }) { Text("Cancel") }
                }
                }
                // Confirming the draft stores the amount re-rendered from the parsed units and
                // keeps the existing name. It only queues a quote request, so the fee check waits
                // for the consent dialog below.
                if (quoteDraft) {
                    PaymentDraftDialog(
                        draft = paymentDraft,
                        onDismiss = { quoteDraft = false },
                        onConfirm = { recipient, units ->
                            paymentDraft = PaymentReviewDraft(recipient, paymentDraft.name, CardanoAmounts.display(units))
                            quoteDraft = false
                            quoteRequest = CardanoQuoteRequest(recipient, units)
                        },
                        onDraftChange = { paymentDraft = it },
                    )
                }
                // The request is cleared before the check starts, so the dialog closes and a
                // recomposition cannot start the check twice.
                quoteRequest?.let { requested ->
                    AppAlertDialog(
                        onDismissRequest = { quoteRequest = null },
                        title = { Text("Check Cardano fee?") },
                        text = {
                            Text("This checks address formats and sends no wallet secrets or private transaction material. Cardano addresses are public.")
                        },
                        confirmButton = {
                            TextButton({ quoteRequest = null; checkPaymentQuote(requested) }) { Text("Check fee") }
                        },
                        dismissButton = { TextButton({ quoteRequest = null }) { Text("Cancel") } },
                        secure = true,
                    )
                }
                // Signs locally for a saved review only. Unlike the live flow below,
                // startPaymentSigning is called without the second argument.
                localPaymentConsent?.let { quote ->
                    AppAlertDialog(
                        onDismissRequest = { localPaymentConsent = null },
                        title = { Text("Sign with fingerprint?") },
                        text = {
                            Text(
                                "${CardanoAmounts.display(quote.amount)} USDCx\n" +
                                    "To: ${quote.recipient}\n" +
                                    "Fee: ${CardanoAmounts.display(quote.fee)} ADA\n" +
                                    "Includes ${CardanoAmounts.display(quote.recipientAda)} ADA for the recipient.\n\n" +
                                    "A fresh fingerprint signs this exact transaction. The signed bytes are then discarded; only the review is saved. Nothing is broadcast. Sending and funding remain unavailable.",
                            )
                        },
                        confirmButton = {
                            TextButton({ localPaymentConsent = null; startPaymentSigning(quote) }) { Text("Continue") }
                        },
                        dismissButton = { TextButton({ localPaymentConsent = null }) { Text("Cancel") } },
                        secure = true,
                    )
                }
                // Live flow: passes true, and submission happens only from the signed-payment
                // review that follows.
                livePaymentConsent?.let { quote ->
                    AppAlertDialog(
                        onDismissRequest = { livePaymentConsent = null },
                        title = { Text("Send with fingerprint?") },
                        text = {
                            Text(
                                "${CardanoAmounts.display(quote.amount)} USDCx\n" +
                                    "To: ${quote.recipient}\n" +
                                    "Fee: ${CardanoAmounts.display(quote.fee)} ADA\n" +
                                    "Also sends ${CardanoAmounts.display(quote.recipientAda)} ADA with the tokens.\n\n" +
                                    "Your fingerprint signs this exact payment. You will tap Send on the next screen to submit it. Cardano transfers are public.",
                            )
                        },
                        confirmButton = {
                            TextButton({ livePaymentConsent = null; startPaymentSigning(quote, true) }) { Text("Continue") }
                        },
                        dismissButton = { TextButton({ livePaymentConsent = null }) { Text("Cancel") } },
                        secure = true,
                    )
                }
                // Tapping outside is ignored while busy, so a send in progress cannot be cancelled
                // that way. The dialog has no confirm button because the review view supplies its
                // own Send and Cancel actions.
                signedPayment?.let { quote ->
                    AppAlertDialog(
                        onDismissRequest = { if (!busy) cancelSignedPayment() },
                        title = { Text("Submit your signed payment?") },
                        text = {
                            Column(Modifier.verticalScroll(rememberScrollState())) {
                                CardanoSendReviewView(
                                    recipient = quote.recipient,
                                    amount = quote.amount,
                                    fee = quote.fee,
                                    recipientAda = quote.recipientAda,
                                    onSend = { sendSignedPayment(quote) },
                                    onCancel = ::cancelSignedPayment,
                                    busy = busy,
                                )
                            }
                        },
                        confirmButton = {},
                        secure = true,
                    )
                }
                // Dismissing the receive dialog also closes and drops its session, so the address
                // and session go away together.
                receiveAddress?.let { address ->
                    WalletReceiveDialog(
                        assetName = "USDCx",
                        address = address,
                        onDismiss = {
                            receiveAddress = null
                            receiveSession?.close(); receiveSession = null
                        },
                    )
                }
                // Status checks run only after this consent. The record is cleared before the
                // check starts.
                paymentStatusConsent?.let { record ->
                    AppAlertDialog(
                        onDismissRequest = { paymentStatusConsent = null },
                        title = { Text("Check broadcast transaction?") },
                        text = {
                            Text("This asks Koios for public status and finality for one transaction ID. It never sends the signed bytes, recovery words, private keys, or wallet-association codes.")
                        },
                        confirmButton = { TextButton({ paymentStatusConsent = null; checkPaymentStatus(record) }) { Text("Check status") } },
                        dismissButton = { TextButton({ paymentStatusConsent = null }) { Text("Cancel") } },
                        secure = true,
                    )
                }
                // Provider queries run only from the confirm button. The flag is cleared first, so
                // the dialog cannot start the query twice.
                if (networkConsent) {
                    AppAlertDialog(
                        onDismissRequest = { networkConsent = false },
                        title = { Text("Query Cardano provider?") },
                        text = {
                            Text("Midnight queries only the selected read-only status endpoint for the public addresses for your last Cardano funding attempt. It sends no wallet ID, recovery words, private keys or Midnight identity.")
                        },
                        confirmButton = { TextButton({ networkConsent = false; checkNetwork() }) { Text("Query") } },
                        dismissButton = { TextButton({ networkConsent = false }) { Text("Cancel") } },
                        secure = true,
                    )
                }
                // Address scans need the same explicit consent every time. Both scan buttons only
                // raise this flag.
                if (scanConsent) {
                    AppAlertDialog(
                        onDismissRequest = { scanConsent = false },
                        title = { Text("Find used Cardano addresses?") },
                        text = {
                            Text(
                                "Midnight derives public receiving and change address batches from this wallet on-device, sends those public addresses to Koios, and reads indexed public status. It sends no recovery words, private keys, mnemonic/key material, or wallet ID.\n\nThe provider sees this public address set. No private metadata is included. This reveals only that these addresses may belong to a Midnight Cardano wallet.",
                            )
                        },
                        confirmButton = { TextButton({ scanConsent = false; scanAccount() }) { Text("Scan addresses") } },
                        dismissButton = { TextButton({ scanConsent = false }) { Text("Cancel") } },
                        secure = true,
                    )
                }
            }
        }
    }
}
