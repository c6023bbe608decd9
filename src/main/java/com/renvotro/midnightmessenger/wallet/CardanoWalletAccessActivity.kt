/*
 * Opens a stored Cardano wallet behind a strong fingerprint and then runs backup and signing
 * checks, address scans, fee quotes, payment signing, sending and saved payment reviews. Each
 * action records generation (and, for reads, networkGeneration or historyRequest) before it
 * launches a coroutine, and that coroutine applies its result only while the number is unchanged.
 * lock bumps all three counters, closes every held resource and resets the Compose state, so late
 * results are dropped. Fingerprint work has two halves: a coroutine parks a request in a field and
 * shows the prompt, and the prompt callback takes the request and finishes it.
 */
package com.renvotro.midnightmessenger.wallet

import android.app.KeyguardManager
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.biometric.BiometricManager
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.renvotro.midnightmessenger.ui.AndroidAppearanceStore
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.MidnightTheme
import com.renvotro.midnightmessenger.ui.PaymentDraftDialog
import com.renvotro.midnightmessenger.ui.WalletReceiveDialog
import java.math.BigInteger
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screen for opening the locally saved Cardano wallet and running its checks, fee quotes and
 * payment signing. Each fingerprint operation is parked in one pending field until the biometric
 * callback takes it, so there is at most one pending request of each kind.
 *
 * Extends FragmentActivity because androidx BiometricPrompt must be built from a FragmentActivity
 * or a Fragment.
 */
class CardanoWalletAccessActivity : FragmentActivity(), CardanoWalletPrimaryActions {
    companion object {
        /**
         * Intent extra key; when true, the payment draft dialog opens right after a successful
         * unlock (see complete).
         */
        const val OPEN_PAYMENT = "openPaymentReview"
    }

    /**
     * Assigned in onCreate before any other use; every read and write of the saved wallet goes
     * through it.
     */
    internal lateinit var store: CardanoVaultStore
    /**
     * Vault index captured at unlock. Later steps compare it with the store (snapshot or
     * isSelected) so they refuse to act if another wallet became selected meanwhile. It is null
     * while locked.
     */
    internal var selected: CardanoVaultIndex? = null
    /**
     * Pending unlock access, owned by the activity from unlockWallet until the prompt callback or
     * lock takes it and closes it.
     */
    internal var request: CardanoWalletAccess? = null
    /**
     * When non-null, the fee-check consent dialog is shown; confirming it passes the value to
     * checkPaymentQuote.
     */
    private var quoteRequest: CardanoQuoteRequest? by mutableStateOf(null)
    /**
     * True while the payment draft dialog is open.
     */
    private var quoteDraft by mutableStateOf(false)
    /**
     * Consent flags for the single-snapshot check and the account scan; each shows its dialog,
     * whose confirm button clears the flag before starting the read.
     */
    private var networkConsent by mutableStateOf(false)
    private var scanConsent by mutableStateOf(false)
    /**
     * Quote awaiting consent to sign only locally (live = false) or to sign for sending (live =
     * true); each non-null value shows its own dialog.
     */
    private var localPaymentConsent: CardanoPaymentQuote? by mutableStateOf(null)
    private var livePaymentConsent: CardanoPaymentQuote? by mutableStateOf(null)
    /**
     * Quote whose signed bytes sit in paymentSession; while non-null, the submit dialog is shown.
     */
    internal var signedPayment: CardanoPaymentQuote? by mutableStateOf(null)
    /**
     * Address shown in the receive dialog; receiveSession is kept with it and closed when the
     * dialog closes.
     */
    internal var receiveAddress: String? by mutableStateOf(null)
    private var paymentStatusConsent: PaymentRecord? by mutableStateOf(null)
    /**
     * Recipient and amount text kept between draft dialog openings; lock resets it to an empty
     * draft.
     */
    private var paymentDraft by mutableStateOf(PaymentReviewDraft())
    internal var backupResult: String? by mutableStateOf(null)
    internal var backupConfirmed by mutableStateOf(false)
    internal var checkingBackup by mutableStateOf(false)
    private var recoveryInput by mutableStateOf("")
    internal var signingConfirmed by mutableStateOf(false)
    internal var signingResult: String? by mutableStateOf(null)
    internal var paymentRecords: CardanoHistoryPage? by mutableStateOf(null)
    internal var historyLoading by mutableStateOf(false)
    internal var historyError by mutableStateOf(false)
    /**
     * Plain counter, not Compose state: each history load takes the next value so an older load
     * can tell it was superseded.
     */
    internal var historyRequest = 0
    internal var paymentNotice: String? by mutableStateOf(null)
    internal var paymentHistory by mutableStateOf(false)
    internal var paymentSaving by mutableStateOf(false)
    internal var networkChecking by mutableStateOf(false)
    internal var networkResult: CardanoAddressSnapshot? by mutableStateOf(null)
    internal var networkError: String? by mutableStateOf(null)
    internal var scanning by mutableStateOf(false)
    /**
     * Number of addresses the running scan has checked, shown in the progress text.
     */
    internal var scanProgress by mutableIntStateOf(0)
    internal var scanResult: CardanoDiscoveryResult? by mutableStateOf(null)
    internal var quoteProgress: String? by mutableStateOf(null)
    internal var quoteResult: CardanoPaymentQuote? by mutableStateOf(null)
    private var reference: String? by mutableStateOf(null)
    internal var message: String? by mutableStateOf(null)
    internal var busy by mutableStateOf(false)
    /**
     * Opened wallet identity. Only complete sets it, and only lock closes it and clears it.
     */
    private var identity: CardanoLocalIdentity? = null
    /**
     * Jobs kept so that lock or a newer request can cancel them.
     */
    private var historyJob: Job? = null
    internal var networkJob: Job? = null
    private var expiry: Job? = null
    /**
     * Deadline in SystemClock.elapsedRealtime milliseconds. Volatile because the allowed
     * predicates passed into IO-dispatched work read it off the main thread. lock sets it to 0, so
     * every `elapsedRealtime() >= expiresAt` guard then fails the action.
     */
    @Volatile
    internal var expiresAt = 0L
    /**
     * Bumped by lock; each coroutine captures it and drops its result if it moved. Volatile for
     * the same cross-thread reads as expiresAt.
     */
    @Volatile
    internal var generation = 0
    /**
     * Bumped by each new provider read, by cancelNetwork and by lock, so only the newest read may
     * publish its result or reset the busy flags.
     */
    @Volatile
    internal var networkGeneration = 0
    /**
     * Built once in onCreate; lock checks isInitialized before cancelling it.
     */
    internal lateinit var prompt: BiometricPrompt
    /**
     * Read once from the intent and cleared the first time the wallet opens, so the draft dialog
     * appears only after that first unlock.
     */
    private var openPaymentAfterUnlock = false
    /**
     * Pending fingerprint requests for the signing check and for payment signing; the prompt
     * callback takes whichever is set.
     */
    internal var signingRequest: CardanoSigningCheck? = null
    internal var paymentSigningRequest: CardanoPaymentAuthorization? = null
    /**
     * Set to the quote only for a live send; completePaymentSigning uses it to choose between
     * keeping the signed bytes for submission and the local-only path.
     */
    internal var signingForSend: CardanoPaymentQuote? = null
    internal var receiveSession: CardanoReceiveSession? = null
    internal var paymentSession: CardanoPaymentSession? = null
    /**
     * Closable reader of the running provider request, kept so cancelNetwork and lock can stop its
     * requests by closing it.
     */
    internal var networkReader: AutoCloseable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the same key as OPEN_PAYMENT; a missing extra means false.
        openPaymentAfterUnlock = intent.getBooleanExtra("openPaymentReview", false)
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays while wallet
        // details are on screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Excludes the whole view tree from autofill, so the recovery word field is not offered to
        // autofill services.
        window.decorView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        store = CardanoVaultStore(this)
        // The main executor delivers the callbacks on the main thread, so they can read and write
        // the fields and Compose state directly.
        prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                // Checks pending kinds in a fixed order: payment signing, then the signing check,
                // then unlock. Each branch clears its field before doing anything else, so a
                // repeated callback finds nothing left to take.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    val pendingPayment = paymentSigningRequest
                    if (pendingPayment != null) {
                        paymentSigningRequest = null
                        val session = paymentSession
                        val crypto = result.cryptoObject?.cipher
                        // The session can be null if lock ran after the prompt opened. A missing
                        // cipher, or a screen that is no longer resumed or is behind the lock
                        // screen, also rejects the result; the authorization is closed and the
                        // wallet locks.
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
                    // With no unlock pending either, the callback belongs to no current request
                    // and is ignored.
                    val access = request ?: return
                    val crypto = result.cryptoObject?.cipher
                    request = null
                    // A success without a cipher, or after the user left, closes the access and
                    // locks instead of opening the wallet.
                    if (crypto == null || !foreground()) { access.close(); lock("Unlock again to open your wallet.") }
                    else complete(access, crypto)
                }

                // Errors, including user cancel, lock the wallet only when some request was
                // pending; lock closes that request and resets the screen.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    if (request == null && signingRequest == null && paymentSigningRequest == null) return
                    lock("Wallet remains locked. You can try again.")
                }
            })
        setContent {
            // Colors are loaded once per composition from the "MainActivity" preferences, so this
            // screen follows the app's saved appearance.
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

                    // reference is set only by complete, so null means the wallet is locked and
                    // only the open button is offered.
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
                        // Remembered inside the unlocked branch, so it resets to closed whenever
                        // the wallet locks and the branch leaves the composition.
                        var detailsOpen by remember { mutableStateOf(false) }
                        Text("Local wallet opened", style = MaterialTheme.typography.titleLarge)
                        Text(
                            "Account 0 · 24 English words · No extra passphrase",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Hiding details also clears the typed words and closes the backup check,
                        // so no recovery text stays in memory behind a hidden panel.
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
                            // The account check shows as done only when the last scan reported
                            // complete coverage; a scan cut short leaves it unchecked.
                            CardanoWalletChecksView(
                                backup = backupConfirmed,
                                signing = signingConfirmed,
                                account = scanResult?.snapshot?.coverageComplete == true,
                                busy = busy,
                                onBackup = { detailsOpen = true; checkingBackup = true; backupResult = null; recoveryInput = "" },
                                onSigning = ::checkSigning,
                                onAccount = { scanConsent = true },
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
                                // Enabled only for non-blank input, so checkBackup never receives
                                // an empty word list from this button.
                                Button(::checkBackup, Modifier.fillMaxWidth(), enabled = !busy && recoveryInput.isNotBlank()) {
                                    Text(if (busy) "Checking…" else "Check backup")
                                }
                                TextButton({
                                    recoveryInput = ""
                                    checkingBackup = false
                                    backupResult = null
                                }, enabled = !busy) { Text("Cancel") }
                            }
                            // Opens the consent dialog; the snapshot read starts only from its
                            // confirm button.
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
                        OutlinedButton(::receive, Modifier.fillMaxWidth(), enabled = !busy, content = ComposableSingletons.receiveAdaOrUsdcxLabel)
                        // Clears the previous quote first, so a stale fee is not shown beside an
                        // edited draft.
                        OutlinedButton({
                            quoteResult = null
                            quoteDraft = true
                        }, Modifier.fillMaxWidth(), enabled = !busy) {
                            Text(
                                if (paymentDraft.address.isBlank() && paymentDraft.amount.isBlank())
                                    "Review a USDCx payment" else "Edit USDCx payment",
                            )
                        }
                        // Progress text prefers the quote step text, then the scan counter, e.g.
                        // "Checking addresses · 40 checked" after 40 addresses, then a generic
                        // line.
                        if (networkChecking) {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                            Text(quoteProgress ?: if (scanning) {
                                "Checking addresses · $scanProgress checked"
                            } else {
                                "Checking Cardano…"
                            }, style = MaterialTheme.typography.bodySmall)
                            // Cancelling drops the read through cancelNetwork and then leaves a
                            // visible note that the check stopped.
                            TextButton({ cancelNetwork(); networkError = "Check cancelled." }) {
                                Text("Cancel check")
                            }
                        }
                        networkError?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                        // Retry appears only when the draft still forms a valid request and an
                        // earlier quote or error exists. It reopens the fee consent dialog rather
                        // than reading directly.
                        if (!busy && paymentDraft.request() != null && (quoteResult != null || networkError != null)) {
                            TextButton({ quoteRequest = paymentDraft.request() }) {
                                Text("Check Cardano fee again")
                            }
                        }
                        // Shown as soon as either field holds text; clearing also drops the quote
                        // and any error tied to the old draft.
                        if (!busy && (paymentDraft.address.isNotEmpty() || paymentDraft.amount.isNotEmpty())) {
                            TextButton({
                                paymentDraft = PaymentReviewDraft()
                                quoteResult = null
                                networkError = null
                            }) { Text("Clear payment details") }
                        }
                        scanResult?.let { scan -> CardanoAccountScanView(scan.snapshot, scan) }
                        // onSaveReview is null unless the quote has a review hash and nothing is
                        // busy or saving, so the view gets no save action in those cases.
                        quoteResult?.let { quote ->
                            CardanoPaymentQuoteView(
                                quote = quote,
                                onSaveReview = quote.reviewHash
                                    ?.takeIf { !busy && !paymentSaving }
                                    ?.let { { savePaymentReview(quote) } },
                            )
                            // Signing is offered only for quotes that carry a plan;
                            // startPaymentSigning checks the plan again.
                            if (!busy && !paymentSaving && quote.plan != null) {
                                OutlinedButton({ localPaymentConsent = quote }, Modifier.fillMaxWidth()) {
                                    Text("Sign with fingerprint")
                                }
                                // Live sending stays off until its release flag is switched on.
                                if (CardanoLiveRelease.enabled) {
                                    Button({ livePaymentConsent = quote }, Modifier.fillMaxWidth(), content = ComposableSingletons.continueToPaymentLabel)
                                }
                            }
                        }
                        // Showing the list triggers a fresh load; hiding it keeps the loaded page
                        // until lock clears it.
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
                            // The page view drives paging, status checks and draft reuse through
                            // these callbacks; busy covers saving and loading too.
                            paymentRecords?.let { page ->
                                CardanoPaymentHistoryView(
                                    page = page,
                                    busy = busy || paymentSaving || historyLoading,
                                    onNavigate = { filter, offset -> loadPaymentHistory(filter = filter, page = offset) },
                                    onStatus = { record -> paymentStatusConsent = record },
                                    onUseDraft = { record ->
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
                        // Result of the single snapshot check; totals are shown only when the
                        // provider indexed every requested address.
                        networkResult?.let { network ->
                            Text(
                                "Koios provider snapshot · ${network.indexedAddresses} of ${network.requestedAddresses} addresses indexed",
                                style = MaterialTheme.typography.labelLarge,
                            )
                            if (network.complete) {
                                Text("${CardanoAmounts.display(network.ada)} ADA\n${CardanoAmounts.display(network.usdcx)} USDCx")
                                // Counts every asset key except one fixed key, so only additional
                                // assets are reported.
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
                            // checkedAt is used as epoch milliseconds and shown as a short time in
                            // the default locale.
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
                        // Manual lock runs the same full reset as leaving the screen.
                        OutlinedButton({ lock("Wallet locked.") }, Modifier.fillMaxWidth()) { Text("Lock wallet") }
                    }
                    // Finishing stops the activity, and onStop then locks.
                    TextButton({ finish() }) { Text("Cancel") }
                }
                }
                // Reviewing fees stores the draft with its previous name, closes this dialog and
                // sets quoteRequest, which opens the consent dialog; the quote is fetched only
                // after that second confirmation.
                if (quoteDraft) {
                    PaymentDraftDialog(
                        initial = paymentDraft,
                        onClose = { quoteDraft = false },
                        onReviewFees = { recipient, units ->
                            paymentDraft = PaymentReviewDraft(recipient, paymentDraft.name, CardanoAmounts.display(units))
                            quoteDraft = false
                            quoteRequest = CardanoQuoteRequest(recipient, units)
                        },
                        onEdit = { paymentDraft = it },
                    )
                }
                // Every confirm and dismiss path clears quoteRequest first, so the dialog closes
                // whether or not the check starts.
                quoteRequest?.let { requested ->
                    AppAlertDialog(
                        onDismissRequest = { quoteRequest = null },
                        title = ComposableSingletons.calculatePaymentFeesQuestion,
                        text = ComposableSingletons.koiosFeeCheckDisclosure,
                        confirmButton = {
                            TextButton({ quoteRequest = null; checkPaymentQuote(requested) }, content = ComposableSingletons.allowFeeCheckLabel)
                        },
                        dismissButton = { TextButton({ quoteRequest = null }, content = ComposableSingletons.cancelFeeCheckLabel) },
                        alwaysSecure = true,
                    )
                }
                // Local signing consent: confirming calls startPaymentSigning with live false, so
                // the signed result is not kept for sending.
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
                        alwaysSecure = true,
                    )
                }
                // Live consent passes live = true; startPaymentSigning still refuses it unless the
                // live release flag is on.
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
                        alwaysSecure = true,
                    )
                }
                // Submit dialog for a signed live payment. Dismissing is ignored while a
                // submission runs, and the send and cancel actions live inside the review view, so
                // the confirm slot is empty.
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
                        alwaysSecure = true,
                    )
                }
                // Closing the receive dialog also closes its session so nothing from it outlives
                // the dialog.
                receiveAddress?.let { address ->
                    WalletReceiveDialog(
                        asset = "USDCx",
                        address = address,
                        onClose = {
                            receiveAddress = null
                            receiveSession?.close(); receiveSession = null
                        },
                    )
                }
                // Consent for a status lookup of one saved record; checkPaymentStatus runs only
                // from the confirm button.
                paymentStatusConsent?.let { record ->
                    AppAlertDialog(
                        onDismissRequest = { paymentStatusConsent = null },
                        title = { Text("Check broadcast transaction?") },
                        text = {
                            Text("This asks Koios for public status and finality for one transaction ID. It never sends the signed bytes, recovery words, private keys, or wallet-association codes.")
                        },
                        confirmButton = { TextButton({ paymentStatusConsent = null; checkPaymentStatus(record) }) { Text("Check status") } },
                        dismissButton = { TextButton({ paymentStatusConsent = null }) { Text("Cancel") } },
                        alwaysSecure = true,
                    )
                }
                // Both provider dialogs follow the same pattern: confirming clears the flag and
                // then starts the read.
                if (networkConsent) {
                    AppAlertDialog(
                        onDismissRequest = { networkConsent = false },
                        title = ComposableSingletons.checkWithKoiosQuestion,
                        text = ComposableSingletons.koiosInitialAddressesDisclosure,
                        confirmButton = { TextButton({ networkConsent = false; checkNetwork() }, content = ComposableSingletons.allowKoiosCheckLabel) },
                        dismissButton = { TextButton({ networkConsent = false }, content = ComposableSingletons.cancelKoiosCheckLabel) },
                        alwaysSecure = true,
                    )
                }
                if (scanConsent) {
                    AppAlertDialog(
                        onDismissRequest = { scanConsent = false },
                        title = ComposableSingletons.findAddressesWithKoiosQuestion,
                        text = ComposableSingletons.koiosAddressScanDisclosure,
                        confirmButton = { TextButton({ scanConsent = false; scanAccount() }, content = ComposableSingletons.allowAddressScanLabel) },
                        dismissButton = { TextButton({ scanConsent = false }, content = ComposableSingletons.cancelAddressScanLabel) },
                        alwaysSecure = true,
                    )
                }
            }
        }
    }

    /**
     * True only while the activity is resumed and the device is not locked; every step that shows
     * or applies wallet data checks it.
     */
    internal fun foreground(): Boolean =
        lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            !getSystemService(KeyguardManager::class.java)!!.isDeviceLocked

    override fun unlock() {
        // A second tap while busy, or a tap when not in front, does nothing.
        if (busy || !foreground()) return
        // Locks first so any leftover request or opened state is closed and the generation moves
        // on before a new unlock attempt records it.
        lock(null)
        busy = true
        val target = generation
        lifecycleScope.launch { unlockWallet(target, this@CardanoWalletAccessActivity) }
    }

    /**
     * Finishes an unlock after the fingerprint succeeded: opens the identity with the authorized
     * cipher, checks that the stored selection still matches, then shows the wallet and starts the
     * expiry timer.
     */
    private fun complete(
        current: CardanoWalletAccess,
        cipher: Cipher,
    ) {
        val target = generation
        lifecycleScope.launch {
            var opened: CardanoLocalIdentity? = null
            try {
                // Opening runs on the Default dispatcher and is stamped with elapsedRealtime.
                withContext(Dispatchers.Default) { opened = current.open(cipher, SystemClock.elapsedRealtime()) }
                // The store must still hold the same index captured in unlockWallet; a missing or
                // different snapshot counts as a changed wallet.
                val expected = selected
                val current =
                    expected != null &&
                        withContext(Dispatchers.IO) { store.snapshot() == expected }
                if (target != generation || !foreground() || !current) {
                    // Lock only when the generation is unchanged; a moved generation means a newer
                    // lock already reset the screen.
                    if (target == generation) {
                        lock("Wallet changed or closed. Open it again.")
                    }
                    return@launch
                }
                identity = opened
                // Ownership moves to the identity field, so clearing the local keeps finally from
                // closing the live identity.
                opened = null
                reference = checkNotNull(identity).reference()
                busy = false
                message = null
                // The unlocked wallet stays usable for two minutes.
                expiresAt = SystemClock.elapsedRealtime() + 120_000
                if (openPaymentAfterUnlock) {
                    openPaymentAfterUnlock = false
                    quoteDraft = true
                }
                // The expiry job is stored so lock can cancel it.
                expiry = lifecycleScope.launch { LockAfterTwoMinutes(this@CardanoWalletAccessActivity)() }
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so coroutine cancellation still works; only other
                // failures become the open-failed message.
                throw failure
            } catch (_: Exception) {
                if (target == generation) {
                    lock(
                        "Wallet couldn't be opened. Retry or recover from your offline backup. No wallet data was replaced.",
                    )
                }
            } finally {
                // Closes the identity only if it was never handed over, and always closes the
                // access request, whether opening succeeded or not.
                opened?.close()
                current.close()
            }
        }
    }

    /**
     * Checks typed recovery words against the opened wallet. Unlike the other actions, a busy,
     * backgrounded or expired state locks with a message instead of returning silently.
     */
    private fun checkBackup() {
        val unlocked = identity ?: return
        val expected = selected ?: return
        if (busy || !foreground() || SystemClock.elapsedRealtime() >= expiresAt) {
            lock("Open the wallet again before checking its backup.")
            return
        }
        // Normalizes before splitting, e.g. "  Alpha  BETA\ngamma " becomes three char arrays:
        // alpha, beta, gamma. Char arrays are passed on instead of strings.
        val words = recoveryInput.trim().lowercase(Locale.ROOT).split(Regex("\\s+")).map { it.toCharArray() }
        // The input field is cleared as soon as the words are taken, and earlier results are reset
        // before the check runs.
        recoveryInput = ""
        backupResult = null
        backupConfirmed = false
        busy = true
        val target = generation
        lifecycleScope.launch {
            checkBackupAttempt(target, words, unlocked, expected)
        }
    }

    /**
     * Starts a fingerprint signing check of the opened wallet; it needs both the selected index
     * and the shown reference, and returns silently when busy or expired.
     */
    private fun checkSigning() {
        val expected = selected ?: return
        val selectedReference = reference ?: return
        if (busy || !foreground() || SystemClock.elapsedRealtime() >= expiresAt) return
        busy = true
        signingResult = null
        signingConfirmed = false
        val target = generation
        lifecycleScope.launch {
            verifySigning(target, this@CardanoWalletAccessActivity, expected, selectedReference)
        }
    }

    /** Shows the opened wallet's receiving address and its QR code. */
    private fun receive() {
        // Requires an opened, selected, unexpired wallet; the session and address are built in
        // openReceiveAttempt.
        val opened = identity ?: return
        val review = selected ?: return
        if (busy || !foreground() || SystemClock.elapsedRealtime() >= expiresAt) return
        busy = true
        val attempt = generation
        lifecycleScope.launch { openReceiveAttempt(attempt, review, opened) }
    }

    /**
     * Public entry for the account scan. It sets up a fresh reader and resets scan state, then
     * calls the private overload that launches the scan job.
     */
    override fun scanAccount() {
        val opened = identity ?: return
        val review = selected ?: return
        if (busy || !foreground() || SystemClock.elapsedRealtime() >= expiresAt) return
        val attempt = generation
        // Pre-increment gives this scan a new network number, which also makes any earlier network
        // read stale.
        val networkAttempt = ++networkGeneration
        val reader = CardanoRecoveryDiscovery()
        // Kept so that cancelNetwork and lock can close the reader while the scan runs.
        networkReader = reader
        busy = true
        scanning = true
        networkChecking = true
        scanProgress = 0
        scanResult = null
        networkError = null
        scanAccount(attempt, networkAttempt, reader, review, opened)
    }

    /**
     * One provider snapshot of the identity's initial addresses; the reader is stored so it can be
     * closed by cancelNetwork or lock.
     */
    private fun checkNetwork() {
        val opened = identity ?: return
        val review = selected ?: return
        if (busy || !foreground() || SystemClock.elapsedRealtime() >= expiresAt) return
        val attempt = generation
        val networkAttempt = ++networkGeneration
        val reader = CardanoNetworkRead()
        networkReader = reader
        busy = true
        networkChecking = true
        networkResult = null
        networkError = null
        networkJob = lifecycleScope.launch {
            runNetworkCheck(attempt, this@CardanoWalletAccessActivity, networkAttempt, reader, opened.initialAddresses(), review)
        }
    }

    /**
     * Stops the running provider check: the generation moves on, so its result is dropped, and
     * its reader is closed, so its requests stop.
     */
    private fun cancelNetwork() {
        // Only the network generation moves; the wallet stays open and other pending work keeps
        // its generation.
        networkGeneration++
        networkJob?.cancel()
        networkJob = null
        networkReader?.close()
        networkReader = null
        // Clears the busy flags directly, because the cancelled job's finally block sees a stale
        // networkGeneration and skips its own reset.
        busy = false
        networkChecking = false
        scanning = false
        quoteProgress = null
    }

    /**
     * Fetches a fee quote for a requested payment. It is refused while a review is being saved as
     * well as while busy.
     */
    private fun checkPaymentQuote(requested: CardanoQuoteRequest) {
        val opened = identity ?: return
        val review = selected ?: return
        if (busy || paymentSaving || !foreground() || SystemClock.elapsedRealtime() >= expiresAt) return
        val attempt = generation
        val networkAttempt = ++networkGeneration
        val reader = CardanoRecoveredQuoteReader()
        networkReader = reader
        busy = true
        networkChecking = true
        // scanning is cleared so the progress text shows quote steps or the generic line, not a
        // scan counter.
        scanning = false
        quoteResult = null
        quoteProgress = null
        networkError = null
        networkJob = lifecycleScope.launch {
            runPaymentQuoteCheck(this, attempt, networkAttempt, reader, review, opened, requested)
        }
    }

    /**
     * Asks the provider for one saved transaction's status, then reloads the history with the
     * outcome.
     */
    private fun checkPaymentStatus(record: PaymentRecord) {
        val review = selected ?: return
        // A record from another wallet, or one CardanoPaymentHistory.canCheck rejects, is never
        // checked.
        if (busy || paymentSaving || !foreground() || SystemClock.elapsedRealtime() >= expiresAt ||
            record.wallet != review.id || !CardanoPaymentHistory.canCheck(record)
        ) return
        val attempt = generation
        val submission = CardanoPaymentSubmission(CardanoPaymentJournal(this), CardanoPaymentHttps())
        // Held as the network reader so lock can close the submission while the lookup runs.
        networkReader = submission
        busy = true
        paymentNotice = null
        lifecycleScope.launch {
            try {
                val checked = withContext(Dispatchers.IO) {
                    // check throws when the wallet selection changed, so the generic failure
                    // message is shown and nothing is reconciled.
                    check(store.isSelected(review))
                    // The predicate lets reconcile stop once the wallet locks or expires.
                    submission.reconcile(record) {
                        attempt == generation && SystemClock.elapsedRealtime() < expiresAt
                    }
                }
                // The status is published by reloading the history with the outcome text, and only
                // while the screen is current.
                if (attempt == generation && foreground() && SystemClock.elapsedRealtime() < expiresAt) {
                    paymentHistory = true
                    loadPaymentHistory(outcome = CardanoPaymentHistory.status(checked))
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (attempt == generation) {
                    paymentNotice = "Koios status could not be checked. Nothing was sent again."
                }
            } finally {
                submission.close()
                if (attempt == generation) {
                    // Identity comparison: a newer request may have replaced networkReader, and
                    // that reader must not be cleared here.
                    if (networkReader === submission) networkReader = null
                    busy = false
                }
            }
        }
    }

    /**
     * Saves the reviewed quote into the local journal; only quotes with a review hash are saved,
     * and paymentSaving, not busy, tracks the save.
     */
    private fun savePaymentReview(quote: CardanoPaymentQuote) {
        val review = selected ?: return
        val hash = quote.reviewHash ?: return
        if (busy || paymentSaving || !foreground() || SystemClock.elapsedRealtime() >= expiresAt) return
        paymentSaving = true
        paymentNotice = null
        val attempt = generation
        lifecycleScope.launch { savePaymentReviewAttempt(attempt, review, hash, quote) }
    }

    /**
     * Loads one page of saved payment reviews; a newer load or generation drops this one.
     */
    internal fun loadPaymentHistory(
        filter: CardanoHistoryFilter = paymentRecords?.filter ?: CardanoHistoryFilter.ALL,
        page: Int = 0,
        outcome: String? = paymentNotice,
    ) {
        val review = selected ?: return
        if (!foreground() || SystemClock.elapsedRealtime() >= expiresAt) return
        // A newer load cancels the previous one, and the pre-incremented historyRequest marks
        // older results as stale.
        historyJob?.cancel()
        val historyAttempt = ++historyRequest
        val attempt = generation
        historyLoading = true
        historyError = false
        historyJob = lifecycleScope.launch {
            // Passes this load's number, generation and arguments to the loader, which checks them
            // before updating the page.
            loadPaymentHistory(historyAttempt, this@CardanoWalletAccessActivity, attempt, outcome, review, filter, page)
        }
    }

    /**
     * Prepares the fingerprint-bound signing request for a reviewed quote. [live] keeps the signed
     * bytes for the send review; it is refused while live sending is not released.
     */
    private fun startPaymentSigning(quote: CardanoPaymentQuote, live: Boolean = false) {
        val review = selected ?: return
        val opened = identity ?: return
        // A quote without a plan cannot be signed; this repeats the button's condition in case
        // state changed meanwhile.
        if (busy || paymentSaving || quote.plan == null || !foreground() ||
            SystemClock.elapsedRealtime() >= expiresAt
        ) return
        // A live request is turned away with a notice while the release flag is off, before
        // anything is prepared.
        if (live && !CardanoLiveRelease.enabled) {
            paymentNotice = "Sending is not available yet. Nothing was signed or sent."
            return
        }
        busy = true
        paymentNotice = null
        // Only a live request records the quote, which makes completePaymentSigning keep the
        // signed bytes for the send dialog.
        signingForSend = if (live) quote else null
        val attempt = generation
        lifecycleScope.launch {
            var session: CardanoPaymentSession? = null
            var pending: CardanoPaymentAuthorization? = null
            try {
                val cipher = withContext(Dispatchers.IO) {
                    // The account is read again first: a review whose inputs or fee no longer hold is not signed.
                    CardanoRecoveredQuoteReader().use { it.revalidate(opened, checkNotNull(quote.plan)) }
                    val created = CardanoPaymentSession(store, review, CardanoPaymentJournal(this@CardanoWalletAccessActivity), quote)
                    session = created
                    // prepare returns the cipher for the prompt and the authorization the callback
                    // will present with it.
                    val (cipher, authorization) = created.prepare(SystemClock.elapsedRealtime())
                    pending = authorization
                    cipher
                }
                // Prepared parts left in the locals are closed by finally when the attempt is
                // stale; the wallet locks only if the generation is still this one.
                if (attempt != generation || !foreground() || SystemClock.elapsedRealtime() >= expiresAt) {
                    if (attempt == generation) lock("Wallet changed or review expired. Open it again.")
                    return@launch
                }
                // Any earlier session is closed before the new one is adopted; nulling the locals
                // hands ownership to the fields so finally does not close them.
                paymentSession?.close()
                paymentSession = session
                session = null
                paymentSigningRequest = pending
                pending = null
                // The prompt's crypto object carries the cipher that onAuthenticationSucceeded
                // passes to completePaymentSigning.
                prompt.authenticate(
                    fingerprintPrompt("Sign this payment", "Cardano · ${CardanoAmounts.display(quote.amount)} USDCx"),
                    BiometricPrompt.CryptoObject(cipher),
                )
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (attempt == generation) {
                    paymentNotice = "Signing could not start. Nothing was signed or sent."
                    busy = false
                }
            } finally {
                // Closes whatever was not handed to the fields, which covers every failure and
                // stale path.
                pending?.close()
                session?.close()
            }
        }
    }

    /**
     * Runs after the payment fingerprint succeeded. With signingForSend set it authorizes within
     * this session and opens the submit dialog; otherwise it hands the session's quote to
     * CompletePaymentSigningCoroutine.
     */
    private fun completePaymentSigning(
        session: CardanoPaymentSession,
        pending: CardanoPaymentAuthorization,
        cipher: Cipher,
    ) {
        val quote = signingForSend
        val attempt = generation
        if (quote != null) {
            // A live send keeps the signed bytes in the session for the send review.
            lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        // authorize gets both clocks and a predicate that stops it once the wallet
                        // locks or expires.
                        session.authorize(pending, cipher, SystemClock.elapsedRealtime(), System.currentTimeMillis()) {
                            attempt == generation && SystemClock.elapsedRealtime() < expiresAt
                        }
                    }
                    if (attempt == generation && foreground() && SystemClock.elapsedRealtime() < expiresAt) {
                        // Setting signedPayment opens the submit dialog; the session keeps the
                        // signed bytes until send or cancel closes it.
                        signedPayment = quote
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    if (attempt == generation) {
                        // A failed authorization discards the session, so nothing half-signed
                        // stays available for submission.
                        session.close()
                        paymentSession = null
                        paymentNotice = "Signing could not finish. No payment was submitted."
                    }
                } finally {
                    // The authorization is one-shot and always closed here; busy is released only
                    // while the attempt is current.
                    pending.close()
                    if (attempt == generation) busy = false
                }
            }
            return
        }
        lifecycleScope.launch {
            CompletePaymentSigningCoroutine(attempt, this@CardanoWalletAccessActivity, session.quote, pending, session, cipher)()
        }
    }

    /**
     * Passes the selected index as it is now, with this generation, to completeSigningCheck.
     */
    private fun completeSigning(pending: CardanoSigningCheck, cipher: Cipher) {
        val attempt = generation
        lifecycleScope.launch {
            completeSigningCheck(selected, attempt, this@CardanoWalletAccessActivity, pending, cipher)
        }
    }

    /**
     * Submits the signed payment held in paymentSession.
     */
    private fun sendSignedPayment(quote: CardanoPaymentQuote) {
        val session = paymentSession ?: return
        // signedPayment must be the same quote object the dialog showed, so an action from a
        // replaced dialog is ignored.
        if (busy || signedPayment !== quote || !foreground() || SystemClock.elapsedRealtime() >= expiresAt) return
        busy = true
        val attempt = generation
        lifecycleScope.launch {
            try {
                val record = withContext(Dispatchers.IO) {
                    // The predicate lets submit stop once the wallet locks or the two minutes
                    // pass.
                    session.submit(CardanoPaymentHttps(), System.currentTimeMillis()) {
                        attempt == generation && SystemClock.elapsedRealtime() < expiresAt
                    }
                }
                // Success clears the dialog and quote and shows the history with the returned
                // record's status.
                if (attempt == generation) {
                    signedPayment = null
                    quoteResult = null
                    paymentHistory = true
                    loadPaymentHistory(outcome = CardanoPaymentHistory.status(record))
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Any failure hides the dialog and says the payment needs checking rather than
                // retrying, since the submission may already have reached the network.
                if (attempt == generation) {
                    signedPayment = null
                    paymentNotice = "Payment needs checking. Open saved payment reviews; do not resend."
                }
            } finally {
                // The session is closed after any outcome; the field is cleared only if it still
                // holds this same session.
                session.close()
                if (attempt == generation) {
                    if (paymentSession === session) paymentSession = null
                    signingForSend = null
                    busy = false
                }
            }
        }
    }

    /**
     * Discards the signed session without sending. busy is not touched, which is why the dialog
     * ignores dismissal while a send is running.
     */
    private fun cancelSignedPayment() {
        signedPayment = null
        signingForSend = null
        paymentSession?.close()
        paymentSession = null
        paymentNotice = "Signed payment discarded. Nothing was sent."
    }

    /**
     * Locks the wallet: the generations move on, so every pending result is dropped, and all
     * readers, requests, sessions and the opened identity are closed.
     */
    override fun lock(message: String?) {
        // Counters move first, so any coroutine that resumes during or after the reset sees a
        // stale attempt and leaves the new state alone.
        generation++
        networkGeneration++
        historyRequest++
        expiresAt = 0L
        expiry?.cancel()
        expiry = null
        historyJob?.cancel()
        historyJob = null
        networkJob?.cancel()
        networkJob = null
        networkReader?.close()
        networkReader = null
        // Pending fingerprint requests are closed and nulled; any error callback that follows
        // finds nothing pending and returns early.
        request?.close()
        request = null
        signingRequest?.close()
        signingRequest = null
        paymentSigningRequest?.close()
        paymentSigningRequest = null
        paymentSession?.close()
        paymentSession = null
        receiveSession?.close()
        receiveSession = null
        // The identity is closed after the sessions and readers that were handed it.
        identity?.close()
        identity = null
        selected = null
        reference = null
        recoveryInput = ""
        paymentDraft = PaymentReviewDraft()
        quoteRequest = null
        quoteDraft = false
        networkConsent = false
        scanConsent = false
        localPaymentConsent = null
        livePaymentConsent = null
        paymentStatusConsent = null
        signedPayment = null
        signingForSend = null
        receiveAddress = null
        backupResult = null
        backupConfirmed = false
        checkingBackup = false
        signingResult = null
        signingConfirmed = false
        paymentRecords = null
        historyLoading = false
        historyError = false
        paymentNotice = null
        paymentHistory = false
        paymentSaving = false
        networkChecking = false
        networkResult = null
        networkError = null
        scanning = false
        scanProgress = 0
        scanResult = null
        quoteProgress = null
        quoteResult = null
        busy = false
        this.message = message
        // lock can run from onDestroy after an onCreate that never reached the prompt, hence the
        // initialization check.
        if (::prompt.isInitialized) prompt.cancelAuthentication()
    }

    /**
     * Leaving the screen always locks; any later open needs a fresh fingerprint.
     */
    override fun onStop() {
        super.onStop()
        // Leaving the screen always locks the wallet.
        lock(null)
    }

    override fun onDestroy() {
        // super.onDestroy runs even if lock throws.
        try {
            lock(null)
        } finally {
            super.onDestroy()
        }
    }

    /**
     * Launches the scan job. discover runs on IO, and each step checks allowed(); progress and the
     * final result are applied only while this scan is current.
     */
    private fun scanAccount(
        attempt: Int,
        networkAttempt: Int,
        reader: CardanoRecoveryDiscovery,
        review: CardanoVaultIndex,
        opened: CardanoLocalIdentity,
    ) {
        networkJob = lifecycleScope.launch {
            // The job is taken from the coroutine's own context, so allowed() turns false as soon
            // as this scan is cancelled.
            val scanJob = coroutineContext[Job]!!

            // The scan may only go on while it is still the current one and the opened wallet has not expired.
            fun allowed() = scanJob.isActive &&
                attempt == generation &&
                networkAttempt == networkGeneration &&
                SystemClock.elapsedRealtime() < expiresAt

            try {
                // The selection is checked before any read; a changed wallet makes check throw,
                // which surfaces as the generic scan failure.
                val selectedBeforeRead = withContext(Dispatchers.IO) { store.isSelected(review) }
                check(allowed() && selectedBeforeRead)
                val result = withContext(Dispatchers.IO) {
                    reader.discover(
                        derive = opened::discoveryAddresses,
                        allowed = { allowed() },
                        progress = { checked ->
                            lifecycleScope.launch {
                                reportScanProgress(
                                    count = checked,
                                    activeJob = scanJob,
                                    attempt = attempt,
                                    networkAttempt = networkAttempt,
                                ) { _, _, _, _ -> allowed() }
                            }
                        },
                    )
                }
                // The selection is read again after the scan; a change between the two reads locks
                // instead of showing results.
                val unchanged = withContext(Dispatchers.IO) {
                    store.isSelected(review)
                }
                if (attempt == generation && networkAttempt == networkGeneration) {
                    if (foreground() && unchanged && SystemClock.elapsedRealtime() < expiresAt) {
                        scanResult = result
                    } else {
                        lock("Wallet changed or closed. Open it again.")
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: CardanoRecoveryDiscovery.LimitReached) {
                if (attempt == generation && networkAttempt == networkGeneration) {
                    networkError =
                        "This account needs a deeper recovery scan. The 100-key limit was reached before an unused gap. No complete balance was assumed."
                }
            } catch (error: Exception) {
                if (attempt == generation && networkAttempt == networkGeneration) {
                    networkError =
                        "The scan could not finish. No full balance was assumed. Open the wallet again if it expired, then allow a new scan."
                }
            } finally {
                // The reader is always closed. The flags reset only when this scan is still
                // current, because cancelNetwork or lock already reset them otherwise.
                reader.close()
                if (attempt == generation && networkAttempt == networkGeneration) {
                    busy = false
                    scanning = false
                    networkChecking = false
                    networkReader = null
                    networkJob = null
                }
            }
        }
    }

    /**
     * Builds a receive session and its address on IO and then adopts both. The session is closed
     * again unless it was adopted.
     */
    private suspend fun openReceiveAttempt(
        attempt: Int,
        review: CardanoVaultIndex,
        opened: CardanoLocalIdentity,
    ) {
        var created: CardanoReceiveSession? = null
        try {
            val readyAddress = withContext(Dispatchers.IO) {
                val session = CardanoReceiveSession(store, review, opened, SystemClock.elapsedRealtime())
                created = session
                // address gets a predicate that stops the work once the wallet locks or expires.
                session.address(SystemClock.elapsedRealtime()) {
                    attempt == generation && SystemClock.elapsedRealtime() < expiresAt
                }
            }
            // Only adopt the new session while this attempt is current and the wallet is still open.
            if (attempt != generation ||
                !foreground() ||
                SystemClock.elapsedRealtime() >= expiresAt
            ) return
            // Any earlier receive session is closed before the new one replaces it; nulling
            // created keeps finally from closing the adopted one.
            receiveSession?.close()
            receiveSession = created
            created = null
            receiveAddress = readyAddress
        } catch (_: Exception) {
            if (attempt == generation) {
                message = "Receiving address unavailable. Open your wallet again."
            }
        } finally {
            created?.close()
            // The early return above leaves created set, so finally closes the unused session.
            if (attempt == generation) busy = false
        }
    }

    /**
     * Writes one payment record to the journal on IO, then shows the refreshed history.
     */
    private suspend fun savePaymentReviewAttempt(
        attempt: Int,
        review: CardanoVaultIndex,
        hash: String,
        quote: CardanoPaymentQuote,
    ) {
        try {
            withContext(Dispatchers.IO) {
                // Refuses to write when the wallet locked or the selection changed; the thrown
                // error shows the could-not-be-saved notice.
                check(attempt == generation && store.isSelected(review))
                CardanoPaymentJournal(this@CardanoWalletAccessActivity).add(
                    PaymentRecord(
                        wallet = checkNotNull(review.id),
                        hash = hash,
                        recipient = quote.recipient,
                        amount = quote.amount.toString(),
                        fee = quote.fee.toString(),
                        reviewedAt = quote.checkedAt,
                    ),
                )
            }
            if (attempt != generation ||
                !foreground() ||
                SystemClock.elapsedRealtime() >= expiresAt
            ) return
            paymentHistory = true
            loadPaymentHistory()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (attempt == generation) {
                paymentNotice = "Review could not be saved. Nothing was signed or sent."
            }
        } finally {
            // Saving is tracked by paymentSaving, so only that flag is released here.
            if (attempt == generation) paymentSaving = false
        }
    }

    /**
     * Applies one progress count on the main thread only if the predicate still allows the scan
     * and the screen is in front.
     */
    private suspend fun reportScanProgress(
        count: Int,
        activeJob: Job,
        attempt: Int,
        networkAttempt: Int,
        allowed: (Job, Int, CardanoWalletAccessActivity, Int) -> Boolean,
    ) {
        if (
            !allowed(
                activeJob,
                attempt,
                this,
                networkAttempt,
            ) || !foreground()
        ) return
        scanProgress = count
    }

    /**
     * Adapts an identity to a (role, from, count) function by passing all three arguments straight
     * to discoveryAddresses.
     */
    private class DiscoveryLookup(
        private val identity: CardanoLocalIdentity,
    ) : (Int, Int, Int) -> List<String> {
        override fun invoke(role: Int, from: Int, count: Int): List<String> =
            identity.discoveryAddresses(role, from, count)
    }

    /**
     * Binds a job, attempts and activity to a four-argument predicate, so it can be called with no
     * arguments.
     */
    private class AllowedCheck(
        private val activeJob: Job,
        private val attempt: Int,
        private val activity: CardanoWalletAccessActivity,
        private val networkAttempt: Int,
        private val allowed: (Job, Int, CardanoWalletAccessActivity, Int) -> Boolean,
    ) : () -> Boolean {
        override fun invoke() = allowed(
            activeJob,
            attempt,
            activity,
            networkAttempt,
        )
    }
}

/** The fingerprint prompt of this screen; a strong biometric unlocks the wallet key. */
internal fun fingerprintPrompt(title: String, subtitle: String): BiometricPrompt.PromptInfo =
    BiometricPrompt.PromptInfo.Builder()
        .setTitle(title)
        .setSubtitle(subtitle)
        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        .setNegativeButtonText("Cancel")
        .build()

/**
 * Reads the selected wallet's envelope, prepares its key for one fingerprint and parks the access
 * request in the activity until the prompt answers.
 */
private suspend fun unlockWallet(attempt: Int, activity: CardanoWalletAccessActivity) {
    // Holds the access until the activity adopts it, so finally closes it on every path that does
    // not.
    var pending: CardanoWalletAccess? = null
    try {
        val prepared = withContext(Dispatchers.IO) {
            // The snapshot taken here becomes selected, which complete later compares with the
            // store again.
            val index = activity.store.snapshot()
            val envelope = activity.store.readSelected(index)
            try {
                val cipher = WalletVaultKey(CardanoVaultStore.keyAlias(checkNotNull(index.id))).prepareOpen(envelope)
                val access = CardanoWalletAccess(activity.store, index, cipher, envelope, SystemClock.elapsedRealtime())
                pending = access
                Triple(index, cipher, access)
            } finally {
                // The envelope array is zeroed in finally, whether or not preparing the key
                // succeeded.
                envelope.fill(0)
            }
        }
        // A stale generation just returns. A current one that lost the foreground locks, which
        // also closes nothing twice, since pending is still closed in finally.
        if (attempt != activity.generation || !activity.foreground()) {
            if (attempt == activity.generation) activity.lock("Unlock again to open your wallet.")
            return
        }
        // selected and request are set only after the foreground check, just before the prompt
        // opens.
        activity.selected = prepared.first
        activity.request = prepared.third
        // The activity owns the request now.
        pending = null
        activity.prompt.authenticate(
            fingerprintPrompt("Open your Cardano wallet", "Your recovery words are not displayed"),
            BiometricPrompt.CryptoObject(prepared.second),
        )
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        // Failures lock only while the attempt is current, so a newer attempt's state is not
        // reset.
        if (attempt == activity.generation) {
            activity.lock(
                "Wallet couldn't be opened. Retry or recover from your offline backup. No wallet data was replaced.",
            )
        }
    } finally {
        pending?.close()
    }
}

/**
 * Prepares a one-shot signing check of the selected wallet and asks for a fresh fingerprint; the
 * prompt's success hands it to completeSigning.
 */
private suspend fun verifySigning(
    attempt: Int,
    activity: CardanoWalletAccessActivity,
    review: CardanoVaultIndex,
    reference: String,
) {
    // Held until handed to the activity, so finally closes it on failure or when the attempt is
    // stale.
    var pending: CardanoSigningCheck? = null
    try {
        val cipher = withContext(Dispatchers.IO) {
            // Reads the envelope of the index captured before the launch; readSelected is expected
            // to fail if it is no longer selected.
            val envelope = activity.store.readSelected(review)
            try {
                val cipher = WalletVaultKey(CardanoVaultStore.keyAlias(checkNotNull(review.id))).prepareOpen(envelope)
                pending = CardanoSigningCheck(activity.store, review, cipher, envelope, reference, SystemClock.elapsedRealtime())
                cipher
            } finally {
                // The envelope array is zeroed once the check and cipher are built.
                envelope.fill(0)
            }
        }
        if (attempt != activity.generation || !activity.foreground() ||
            SystemClock.elapsedRealtime() >= activity.expiresAt
        ) {
            // Only a current attempt locks; a stale one exits without touching the newer state.
            if (attempt == activity.generation) activity.lock("Wallet changed or check expired. Open it again.")
            return
        }
        // Parking the request makes onAuthenticationSucceeded route the next success to
        // completeSigning.
        activity.signingRequest = pending
        pending = null
        activity.prompt.authenticate(
            fingerprintPrompt("Check wallet signing", "Nothing is signed or sent"),
            BiometricPrompt.CryptoObject(cipher),
        )
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        // A failed start keeps the wallet open: it shows a signing-check message and releases busy
        // instead of locking.
        if (attempt == activity.generation) {
            activity.signingResult = "Signing check could not start. No transaction was signed or sent."
            activity.busy = false
        }
    } finally {
        pending?.close()
    }
}
