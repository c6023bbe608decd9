/*
 * Runs the screen of a separate Cardano Preprod test wallet in Compose: opening the vault with a
 * biometric prompt, checking the written backup, scanning used addresses, quoting, approving and
 * sending a test payment, and reading payment history. Each user action checks the busy flag,
 * foreground state and session expiry, captures the current generation as its attempt, and
 * launches a coroutine into work. Blocking work runs on Dispatchers.IO, and results are applied
 * only while the attempt still matches generation. lock clears all session state and bumps
 * generation, so late results are dropped; onStop and onDestroy call it, which makes leaving the
 * screen close the wallet.
 */
package com.renvotro.midnightmessenger.wallet

import android.app.KeyguardManager
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.setContent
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.MidnightTheme
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Buttons and dialog slots below take their content lambdas from this holder, by member name.
 */
private val Labels = ComposableSingletonsCardanoPreprodWalletActivityKt

/** Screen of the separate Cardano Preprod test wallet. */
open class CardanoPreprodWalletActivity : FragmentActivity() {
    /**
     * Bumped by lock and cancelCheck. Read from IO threads too, for example through current() in
     * readAddressFor, which is handed to the discovery adapter. A job whose captured attempt no
     * longer matches it discards its result.
     */
    @Volatile internal var generation = 0
    /**
     * Set once in onCreate from createEnvironment(); onDestroy closes it only if that assignment
     * happened.
     */
    internal lateinit var environment: CardanoPreprodWalletEnvironment
    /**
     * Taken from environment.store in onCreate, so it shares the environment's lifetime.
     */
    internal lateinit var store: CardanoPreprodVaultStore
    /**
     * Holds the active payment approval flow, using environment.elapsed() as its clock.
     * preparePayment starts a flow, closePayment closes it, and paymentFlow reads it back.
     */
    private val paymentLifetime = CardanoPreprodPaymentLifetime<CardanoPreprodApprovalFlow<CardanoPreprodBiometricPayment.Approval, CardanoPreprodPaymentRecord>> {
        environment.elapsed()
    }
    /**
     * When false, the approve and send path stays hidden, and preparePayment and sendPayment
     * return early.
     */
    private val paymentUiEnabled get() = environment.paymentUiEnabled
    private val paymentFlow: CardanoPreprodApprovalFlow<CardanoPreprodBiometricPayment.Approval, CardanoPreprodPaymentRecord>?
        get() = paymentLifetime.current()
    /**
     * Biometric prompt of the running payment approval, kept so that closePayment can cancel it.
     */
    private var paymentPrompt: CardanoPreprodWalletEnvironment.Prompt? = null
    /**
     * Sixty-second limit on a prepared approval, started by preparePayment and cancelled by
     * closePayment.
     */
    private var paymentTimeout: Job? = null
    /**
     * Turns true only after the payment fingerprint succeeds. It switches the dialog to final
     * authorization and routes its confirm button to sendPayment instead of preparePayment.
     */
    private var paymentReady by mutableStateOf(false)
    /**
     * A non-null value shows the approval dialog for this reviewed payment.
     */
    private var paymentConsent by mutableStateOf<CardanoPreprodReviewedPayment?>(null)

    /**
     * Key material of the open wallet. lock closes it and sets it to null.
     */
    internal var identity: CardanoPreprodIdentity? = null
    /**
     * Index of the open wallet. Receipts and payments are matched against its id.
     */
    internal var selected: CardanoVaultIndex? = null
    /**
     * Saved index loaded on resume. Null means it is still loading, or unavailable when busy is
     * false, and it drives which opening controls appear.
     */
    internal var index by mutableStateOf<CardanoVaultIndex?>(null)
    internal var notice by mutableStateOf<String?>(null)
    /**
     * Marks a single running operation. Most entry points return while it is set, and lock and
     * cancelCheck clear it.
     */
    internal var busy by mutableStateOf(false)
    internal var opened by mutableStateOf(false)
    private var backupInput by mutableStateOf("")
    /**
     * Gates address discovery, quoting, payment approval and single-payment checks. checkBackup
     * resets it before each new check.
     */
    internal var backupChecked by mutableStateOf(false)
    internal var checkingBackup by mutableStateOf(false)
    private var consent by mutableStateOf(false)
    /**
     * Discovery adapter of the running scan, held so that cancelCheck and lock can close it.
     */
    private var reader: CardanoPreprodRecoveryDiscovery? = null
    internal var quoteReader: CardanoPreprodAccountQuoteReader? = null
    private var result: CardanoPreprodDiscoveryResult? by mutableStateOf(null)
    private var recipientInput by mutableStateOf("")
    private var amountInput by mutableStateOf("")
    /**
     * Reviewed payment built from a quote. preparePayment and sendPayment compare it by identity,
     * so any edit, which sets it to null, invalidates an approval made for the old object.
     */
    internal var paymentReview by mutableStateOf<CardanoPreprodReviewedPayment?>(null)
    /**
     * A non-null value shows the network consent dialog before readQuote runs.
     */
    private var quoteRequest by mutableStateOf<CardanoQuoteRequest?>(null)
    private val quote get() = paymentReview?.unsignedQuote()
    /**
     * Null until readPayments fills it. lock clears it again.
     */
    internal var paymentHistory by mutableStateOf<List<CardanoPreprodPaymentRecord>?>(null)
    /**
     * Submission checker for a single receipt, held so that cancelCheck and lock can close it.
     */
    internal var statusReader: CardanoPreprodPaymentSubmission? = null
    private var statusConsent by mutableStateOf<CardanoPreprodPaymentRecord?>(null)
    private var receiptDetails by mutableStateOf<CardanoPreprodPaymentRecord?>(null)
    /**
     * Coroutine of the current operation, cancelled by cancelCheck, lock and the payment timeout.
     */
    private var work: Job? = null
    internal var expiry: Job? = null
    /**
     * Session deadline on the environment.elapsed() clock. lock sets it to 0, after which any
     * non-negative elapsed reading counts as expired.
     */
    @Volatile internal var expiresAt = 0L
    /**
     * Access that is waiting for the opening fingerprint. It is compared by identity in
     * newOpeningPrompt and closed by lock.
     */
    internal var request: CardanoPreprodAccess? = null
    /**
     * Opening prompt. lock cancels it only once it has been assigned.
     */
    internal lateinit var prompt: CardanoPreprodWalletEnvironment.Prompt

    /**
     * Overridable factory. It is called once in onCreate, before the UI is built.
     */
    internal open fun createEnvironment(): CardanoPreprodWalletEnvironment =
        AndroidCardanoPreprodWalletEnvironment(this)

    /**
     * Builds the opening fingerprint prompt for one pending access, one cipher and one attempt.
     * Success and error both return early once request or generation has moved on, so a prompt
     * left over from an earlier lock cannot reopen the wallet.
     */
    internal fun newOpeningPrompt(
        pending: CardanoPreprodAccess,
        expectedCipher: Cipher,
        attempt: Int,
    ): CardanoPreprodWalletEnvironment.Prompt {
        // The validity check passed to the callback additionally requires the activity to be
        // resumed on an unlocked device.
        val callback = CardanoPreprodPromptCallback(expectedCipher) {
            request === pending && attempt == generation && foreground()
        }
        return environment.prompt(
            this,
            "Open Preprod test wallet",
            "No payment or receiving address is authorized",
            expectedCipher,
            { cipher ->
                if (request !== pending || attempt != generation) return@prompt
                // ACCEPT starts the opening job, REJECT locks with a message, and IGNORE leaves
                // the prompt as it is.
                when (callback.success(cipher)) {
                    CardanoPreprodPromptCallback.Result.ACCEPT -> {
                        // Clearing the field means a later lock no longer closes this access
                        // through it. The job receives pending directly.
                        request = null
                        work = lifecycleScope.launch {
                            OpeningPromptJob(this@CardanoPreprodWalletActivity, attempt, pending, expectedCipher).run()
                        }
                    }
                    CardanoPreprodPromptCallback.Result.REJECT -> lock("Open your test wallet again.")
                    CardanoPreprodPromptCallback.Result.IGNORE -> Unit
                }
            },
        ) {
            // An error locks the wallet only when the callback classifies it as REJECT and the
            // prompt still belongs to the current request and attempt.
            if (request !== pending || attempt != generation ||
                callback.error() != CardanoPreprodPromptCallback.Result.REJECT
            ) return@prompt
            lock("Test wallet remains locked.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the wallet out of screenshots and autofill.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Also keeps descendant views out of autofill.
        window.decorView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        // Must come before store and setContent, because both read the environment.
        environment = createEnvironment()
        store = environment.store
        setContent {
            // Appearance is read once and kept across recompositions.
            val appearance = remember { environment.appearance() }
            MidnightTheme(preferences = appearance) {
                Surface(Modifier.fillMaxSize()) {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .systemBarsPadding()
                            .imePadding()
                            .verticalScroll(rememberScrollState())
                            .padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        CardanoPreprodHeader()
                        notice?.let { Text(it) }
                        if (!opened) {
                            Text("A separate wallet for trying the app. Your existing wallet and backup stay separate.")
                            // Branches are tested in order. A null index shows loading or
                            // unavailable depending on busy, and a revision of "empty" offers
                            // setup even when id is null. A missing id or a damaged index asks for
                            // recovery, and any other index offers unlock.
                            when {
                                index == null -> Text(
                                    if (busy) "Checking saved test wallet…"
                                    else "Test wallet storage is unavailable.",
                                )
                                index?.revision == "empty" -> Button(
                                    { setup(false) },
                                    enabled = !busy,
                                    modifier = Modifier.fillMaxWidth(),
                                    content = Labels.`lambda$114726511`,
                                )
                                index?.id == null || index?.damaged == true ->
                                    Text("Your test wallet needs recovery.")
                                else -> Button(
                                    { unlock() },
                                    enabled = !busy,
                                    modifier = Modifier.fillMaxWidth(),
                                ) { Text(if (busy) "Opening…" else "Open test wallet") }
                            }
                            // Recovery setup stays disabled until an index has loaded.
                            TextButton({ setup(true) }, enabled = !busy && index != null, content = Labels.`lambda$939063043`)
                        } else {
                            Text("Test wallet open", style = MaterialTheme.typography.titleLarge)
                            Text(
                                if (backupChecked) "Written backup matches this test wallet."
                                else "Check your written test backup before the first network check.",
                            )
                            // Toggling the backup check closes any payment approval and wipes the
                            // typed words.
                            TextButton({
                                closePayment()
                                notice = null
                                checkingBackup = !checkingBackup
                                backupInput = ""
                            }, enabled = !busy) {
                                Text(if (checkingBackup) "Cancel backup check" else "Check test backup")
                            }
                            if (checkingBackup) {
                                RecoveryWordField(
                                    backupInput,
                                    { backupInput = it },
                                    "24 test recovery words",
                                    enabled = !busy,
                                )
                                Button(
                                    { checkBackup() },
                                    enabled = !busy && backupInput.isNotBlank(),
                                    content = Labels.`lambda$_1903358452`,
                                )
                            }
                            // Starting a scan only opens the consent dialog. readAddress runs
                            // after confirmation.
                            CardanoPreprodDiscoveryStatusView(
                                state = result,
                                enabled = backupChecked,
                                busy = busy,
                                onCheck = { consent = true },
                            )
                            if (busy) {
                                TextButton({ cancelCheck() }, content = Labels.`lambda$465055816`)
                            }
                            if (backupChecked) {
                                // Any edit to recipient or amount closes the approval and drops
                                // the review, so a quote for old input cannot be approved. Input
                                // is capped at 256 and 24 characters.
                                CardanoPreprodPaymentView(
                                    recipient = recipientInput,
                                    amount = amountInput,
                                    busy = busy,
                                    quote = quote,
                                    onRecipient = {
                                        closePayment()
                                        notice = null
                                        recipientInput = it.take(256)
                                        paymentReview = null
                                    },
                                    onAmount = {
                                        closePayment()
                                        notice = null
                                        amountInput = it.take(24)
                                        paymentReview = null
                                    },
                                    onReview = {
                                        val address = recipientInput.trim()
                                        val amount = CardanoAmounts.parse(amountInput.trim())
                                        when {
                                            // The address is validated first. An amount that fails
                                            // to parse (null) or parses to zero or less is
                                            // rejected. For example, "0" gives signum 0 and a
                                            // notice, while "1.5" passes on to the quote consent.
                                            !CardanoPreprod.keyAddress(address) ->
                                                notice = "Enter a valid Cardano Preprod key address."
                                            amount == null || amount.signum() <= 0 ->
                                                notice = "Enter a positive test ADA amount, with up to six decimal places."
                                            else -> {
                                                notice = null
                                                // No network call happens here. The dialog at the
                                                // quote consent decides whether readQuote runs.
                                                quoteRequest = CardanoQuoteRequest(address, amount)
                                            }
                                        }
                                    },
                                )
                            }
                            // Called without a record, this reads the whole payment list.
                            TextButton(::readPayments, enabled = !busy, content = Labels.`lambda$558657923`)
                            paymentHistory?.let { records ->
                                CardanoPreprodHistoryView(
                                    records = records,
                                    busy = busy || !backupChecked,
                                    onDetails = {
                                        // Only receipts of the selected wallet are shown.
                                        if (opened && !busy && it.wallet == selected?.id) {
                                            receiptDetails = it
                                        }
                                    },
                                    onCheck = { statusConsent = it },
                                )
                            }
                            // The approval button is shown only with the payment UI enabled, no
                            // backup check open, and a reviewed payment present.
                            if (paymentUiEnabled && !checkingBackup && paymentReview != null) {
                                TextButton(
                                    { paymentConsent = paymentReview },
                                    enabled = !busy && backupChecked,
                                ) {
                                    Text(
                                        if (paymentReady) "Send test ADA"
                                        else "Approve test payment",
                                    )
                                }
                                if (paymentReady) {
                                    // Cancelling is offered only after the fingerprint, when a
                                    // prepared approval is waiting to be sent.
                                    TextButton(::cancelPayment, content = Labels.`lambda$_30789877`)
                                }
                            }
                            TextButton({ lock("Test wallet locked.") }, content = Labels.`lambda$_774141278`)
                        }
                        Text(
                            "Funding and sending are not enabled yet. NIGHT, DUST and shielded assets are separate integrations.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Finishing leads to onStop, which locks the wallet.
                        TextButton(::finish, content = Labels.`lambda$785872382`)
                    }
                }
                // Confirming discovery consent is the only path to readAddress in this screen.
                if (consent) {
                    AppAlertDialog(
                        onDismissRequest = { consent = false },
                        title = Labels.`lambda$_1779507066`,
                        text = Labels.`lambda$1450492999`,
                        confirmButton = {
                            TextButton(
                                {
                                    consent = false
                                    readAddress()
                                },
                                content = Labels.`lambda$_1079551553`,
                            )
                        },
                        dismissButton = {
                            TextButton({ consent = false }, content = Labels.`lambda$1085481281`)
                        },
                    )
                }
                // The captured request is passed on to readQuote, because the field is cleared
                // first.
                quoteRequest?.let { payment ->
                    AppAlertDialog(
                        onDismissRequest = { quoteRequest = null },
                        title = Labels.`lambda$1653114539`,
                        text = Labels.`lambda$1755591532`,
                        confirmButton = {
                            TextButton({
                                quoteRequest = null
                                readQuote(payment)
                            }, content = Labels.`lambda$1517813988`)
                        },
                        dismissButton = {
                            TextButton({ quoteRequest = null }, content = Labels.`lambda$1722767974`)
                        },
                    )
                }
                receiptDetails?.let { record ->
                    CardanoPreprodReceiptDialog(record) { receiptDetails = null }
                }
                // Confirming here checks this single receipt through readPayments(record).
                statusConsent?.let { record ->
                    AppAlertDialog(
                        onDismissRequest = { statusConsent = null },
                        title = Labels.`lambda$440815373`,
                        text = Labels.`lambda$1663417998`,
                        confirmButton = {
                            TextButton(
                                {
                                    statusConsent = null
                                    readPayments(record)
                                },
                                content = Labels.`lambda$1469126150`,
                            )
                        },
                        dismissButton = {
                            TextButton({ statusConsent = null }, content = Labels.`lambda$_380635896`)
                        },
                    )
                }
                // A single dialog serves both steps. paymentReady decides whether confirming
                // prepares the approval or sends the payment.
                paymentConsent?.let { payment ->
                    val review = payment.unsignedQuote()
                    CardanoPreprodApprovalDialog(
                        quote = review,
                        finalAuthorization = paymentReady,
                        onConfirm = {
                            paymentConsent = null
                            if (paymentReady) sendPayment(payment) else preparePayment(payment)
                        },
                        onDismiss = { paymentConsent = null },
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The saved index is loaded only while the wallet is closed and idle. The attempt is
        // captured first, so a lock during loading discards the result. The load starts once
        // onResume has returned: a read done before the main thread suspends would otherwise come
        // back while the activity is not yet RESUMED, and foreground() would drop it.
        if (!opened && !busy) {
            val attempt = generation
            // Set synchronously, so that a repeated onResume does not start a second load and the
            // opening buttons stay disabled.
            busy = true
            lifecycleScope.launch(Dispatchers.Main) { ResumeLoader(attempt, this@CardanoPreprodWalletActivity).run() }
        }
    }

    /**
     * True only when the activity is at least RESUMED and the device is not locked.
     */
    internal fun foreground(): Boolean =
        lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            !getSystemService(KeyguardManager::class.java)!!.isDeviceLocked

    /**
     * Ignored while busy or out of foreground. The environment handles setup or recovery.
     */
    private fun setup(recover: Boolean) {
        if (busy || !foreground()) return
        environment.setup(this, recover)
    }

    /**
     * Requires biometric authentication to be available. lock(null) ends any earlier session
     * first, and the attempt is captured after it. Captured before, the attempt would already be
     * stale, and the unlock result would be discarded.
     */
    private fun unlock() {
        if (busy || !foreground()) return
        if (!environment.canAuthenticate()) {
            notice = "Set up a supported fingerprint in phone settings first."
            return
        }
        lock(null)
        busy = true
        val attempt = generation
        work = lifecycleScope.launch { unlock(attempt) }
    }

    /**
     * Works only with an open identity and selection. An expired session or a missing foreground
     * locks the wallet instead of checking.
     */
    private fun checkBackup() {
        closePayment()
        val identity = identity ?: return
        val selected = selected ?: return
        if (!foreground() || environment.elapsed() >= expiresAt) {
            lock("Open your test wallet again.")
            return
        }
        // Normalizes the words. "  Abandon  ABILITY\nable " becomes the three char arrays abandon,
        // ability and able.
        val words = backupInput.trim().lowercase(Locale.ROOT).split(Regex("\\s+")).map { it.toCharArray() }
        // The input field is cleared before the check, and backupChecked stays false unless the
        // attempt succeeds.
        backupInput = ""
        backupChecked = false
        busy = true
        val attempt = generation
        work = lifecycleScope.launch {
            checkBackupAttempt(attempt, words, selected, identity)
        }
    }

    /**
     * Needs a checked backup and an unexpired session. A fresh discovery adapter is stored in
     * reader so that cancel or lock can close it.
     */
    private fun readAddress() {
        val identity = identity ?: return
        val selected = selected ?: return
        if (busy || !backupChecked || !foreground() || environment.elapsed() >= expiresAt) return
        closePayment()
        val attempt = generation
        val adapter = environment.discovery()
        reader = adapter
        busy = true
        result = null
        notice = null
        work = lifecycleScope.launch {
            readAddressFor(attempt, adapter, identity, selected)
        }
    }

    /**
     * Does nothing unless an operation is running. Unlike lock, it keeps the wallet open and only
     * drops the running operation.
     */
    private fun cancelCheck() {
        if (!busy) return
        // Advance the generation first so pending continuations are ignored.
        generation++
        closePayment()
        // Closing the adapters ends their network work. The generation was bumped above, so their
        // late failures are ignored.
        reader?.close()
        reader = null
        quoteReader?.close()
        quoteReader = null
        statusReader?.close()
        statusReader = null
        statusConsent = null
        backupInput = ""
        checkingBackup = false
        work?.cancel()
        work = null
        busy = false
        result = null
        paymentReview = null
        notice = "Check cancelled."
    }

    /**
     * Without a record, this reads the history of the selected wallet. With a record, it also
     * checks that receipt's submission.
     */
    private fun readPayments(payment: CardanoPreprodPaymentRecord? = null) {
        val selectedWallet = selected ?: return
        val id = selectedWallet.id ?: return
        if (!opened || busy || !foreground() || environment.elapsed() >= expiresAt) return
        // A single payment is checked only with a checked backup and a checkable receipt of this wallet.
        if (payment != null &&
            (!backupChecked || payment.wallet != id ||
                !CardanoPreprodReceiptPresentation.canCheck(payment.stage))
        ) return
        closePayment()
        val attempt = generation
        // The start time is captured here and handed to the job together with the attempt.
        val unlockStamp = environment.elapsed()
        busy = true
        notice = null
        receiptDetails = null
        val adapter = environment.journal()
        // A submission checker is built only for a single-record check.
        val activity = if (payment != null) {
            CardanoPreprodPaymentSubmission(adapter, environment.transport())
        } else null
        statusReader = activity
        work = lifecycleScope.launch {
            readPayments(attempt, this@CardanoPreprodWalletActivity, activity, payment, adapter, id, unlockStamp, selectedWallet)
        }
    }

    /**
     * Fetches a quote for a consented request, with the same backup, foreground and expiry checks
     * as readAddress.
     */
    private fun readQuote(payment: CardanoQuoteRequest) {
        val identity = identity ?: return
        val selected = selected ?: return
        if (busy || !backupChecked || !foreground() || environment.elapsed() >= expiresAt) return
        closePayment()
        val attempt = generation
        val adapter = environment.quoteReader()
        val unlockStamp = environment.elapsed()
        quoteReader = adapter
        busy = true
        paymentReview = null
        notice = null
        work = lifecycleScope.launch {
            evaluateReviewedPayment(attempt, adapter, identity, selected, payment, unlockStamp)
        }
    }

    internal fun lock(message: String?) {
        // Bumped first, so every continuation that fires during the closes below already sees a
        // stale attempt.
        generation++
        expiresAt = 0L
        expiry?.cancel()
        expiry = null
        closePayment()
        reader?.close()
        reader = null
        work?.cancel()
        work = null
        quoteReader?.close()
        quoteReader = null
        recipientInput = ""
        amountInput = ""
        paymentReview = null
        quoteRequest = null
        statusReader?.close()
        statusReader = null
        paymentHistory = null
        statusConsent = null
        receiptDetails = null
        // Pending access and identity are closed here, not just dropped.
        request?.close()
        request = null
        identity?.close()
        identity = null
        selected = null
        opened = false
        backupInput = ""
        backupChecked = false
        checkingBackup = false
        result = null
        consent = false
        busy = false
        notice = message
        // The prompt is lateinit, so it is cancelled only once it has been assigned.
        if (::prompt.isInitialized) prompt.cancelAuthentication()
    }

    /**
     * Leaving the foreground always locks the wallet.
     */
    override fun onStop() {
        super.onStop()
        lock(null)
    }

    /**
     * The nested finally blocks make environment.close() and super.onDestroy() run even if lock
     * throws. The environment check covers an onCreate that failed before createEnvironment.
     */
    override fun onDestroy() {
        try {
            lock(null)
        } finally {
            try {
                if (::environment.isInitialized) environment.close()
            } finally {
                super.onDestroy()
            }
        }
    }

    /**
     * The flow and prompt are read before the fields are cleared. The prompt is cancelled in
     * finally, so it goes away even if closing the flow throws. busy and paymentReview are left to
     * the callers.
     */
    private fun closePayment() {
        val flow = paymentFlow
        val prompt = paymentPrompt
        paymentPrompt = null
        paymentTimeout?.cancel()
        paymentTimeout = null
        paymentReady = false
        paymentConsent = null
        try {
            paymentLifetime.close(flow)
        } finally {
            prompt?.cancelAuthentication()
        }
    }

    /**
     * Drops the review too, so the user must quote again before a new approval.
     */
    private fun cancelPayment() {
        closePayment()
        paymentReview = null
        notice = "Payment approval cancelled. Review the payment again."
    }

    /**
     * Prepares an approval for exactly this review object. A review replaced since the dialog
     * opened makes this return.
     */
    private fun preparePayment(review: CardanoPreprodReviewedPayment) {
        val identity = identity ?: return
        val selected = selected ?: return
        if (!paymentUiEnabled || busy || !backupChecked || !foreground() || paymentReview !== review) return
        closePayment()
        val attempt = generation
        // The port gets environment.elapsed for both clock parameters, a transport factory, and a
        // cipher builder bound to the selected wallet.
        val port = CardanoPreprodBiometricPayment(
            store,
            selected,
            environment.journal(),
            environment.quoteReader(),
            review,
            identity,
            environment::elapsed,
            environment::elapsed,
            { environment.transport() },
            { bytes -> environment.prepareCipher(selected, bytes) },
        )
        // Declared as lateinit because the validity lambda below refers to the flow it belongs to.
        lateinit var flow: CardanoPreprodApprovalFlow<CardanoPreprodBiometricPayment.Approval, CardanoPreprodPaymentRecord>
        // The flow stays valid only while it is the lifetime's current flow, the attempt is
        // current, the wallet is open and backed up, the activity is in the foreground, the review
        // is unchanged, and the session has not expired.
        flow = CardanoPreprodApprovalFlow(port) {
            paymentLifetime.permits(flow) && attempt == generation && opened &&
                backupChecked &&
                foreground() && paymentReview === review && environment.elapsed() < expiresAt
        }
        paymentLifetime.start(flow)
        busy = true
        notice = null
        // 60_000 ms gives one minute. The timeout acts only if this flow is still current, so a
        // timer left from an older flow does nothing.
        paymentTimeout = lifecycleScope.launch {
            delay(60_000L)
            if (paymentFlow === flow) {
                closePayment()
                work?.cancel()
                busy = false
                paymentReview = null
                notice = "Approval expired. Check payment activity before trying again."
            }
        }
        work = lifecycleScope.launch {
            try {
                val approval = withContext(Dispatchers.IO) { flow.prepare() }
                // Throwing here sends a stale preparation into the shared catch below.
                if (paymentFlow !== flow || attempt != generation || !foreground()) {
                    throw IllegalStateException("Check failed.")
                }
                val cipher = approval.cipher
                val callback = CardanoPreprodPromptCallback(cipher) {
                    paymentFlow === flow && attempt == generation && foreground() &&
                        paymentLifetime.permits(flow) && environment.elapsed() < expiresAt
                }
                // The prompt is bound to the cipher returned by prepare, and every callback first
                // checks that this flow is still current.
                val current = environment.prompt(
                    this@CardanoPreprodWalletActivity,
                    "Approve test payment",
                    "Cardano Preprod · Does not send yet",
                    approval.cipher,
                    success = { authenticated ->
                        if (paymentFlow !== flow) return@prompt
                        when (callback.success(authenticated)) {
                            // The signing job replaces work, so cancel and lock can stop it.
                            CardanoPreprodPromptCallback.Result.ACCEPT ->
                                work = lifecycleScope.launch {
                                    biometricResult(flow, attempt, approval)
                                }
                            // An explicit rejection drops the review, so approval must start over
                            // from a new quote.
                            CardanoPreprodPromptCallback.Result.REJECT -> {
                                cancelPayment()
                                busy = false
                            }
                            CardanoPreprodPromptCallback.Result.IGNORE -> Unit
                        }
                    },
                    error = {
                        if (paymentFlow !== flow ||
                            callback.error() != CardanoPreprodPromptCallback.Result.REJECT
                        ) return@prompt
                        cancelPayment()
                        busy = false
                    },
                )
                // Stored before authenticate, so that closePayment can cancel the prompt.
                paymentPrompt = current
                current.authenticate()
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                // Cleanup happens only for the flow that failed. A newer flow is left untouched.
                if (paymentFlow === flow) {
                    closePayment()
                    paymentReview = null
                    busy = false
                    notice = "Payment changed or approval expired. Check the fee again."
                }
            }
        }
    }

    /**
     * Sends the prepared flow once. paymentReady is cleared before launching, so the send button
     * cannot start a second send.
     */
    private fun sendPayment(review: CardanoPreprodReviewedPayment) {
        val flow = paymentFlow
        if (flow == null || !paymentUiEnabled || busy || !paymentReady ||
            paymentReview !== review || !foreground()
        ) return
        val attempt = generation
        busy = true
        paymentReady = false
        work = lifecycleScope.launch {
            try {
                // Sending runs on the IO dispatcher. The resulting stage picks the notice, and
                // only ACCEPTED counts as submitted.
                val record = withContext(Dispatchers.IO) { flow.send() }
                if (paymentFlow === flow && attempt == generation && foreground()) {
                    notice = when (record.stage) {
                        PaymentStage.ACCEPTED ->
                            "Submitted. Check payment activity for confirmation."
                        else -> "Payment needs checking. Open payment activity before trying anything else."
                    }
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                if (paymentFlow === flow && attempt == generation) {
                    notice = "Payment needs checking. Open payment activity; do not resend."
                }
            } finally {
                // The flow and review are discarded after any outcome. busy is cleared only for
                // the current attempt, since lock has already reset it otherwise.
                if (paymentFlow === flow) {
                    closePayment()
                    paymentReview = null
                    if (attempt == generation) busy = false
                }
            }
        }
    }

    /**
     * Finds the test account's used addresses with Koios. The result is shown only while this
     * attempt is current, the wallet open and unexpired, and the selection unchanged.
     */
    private suspend fun readAddressFor(
        attempt: Int,
        adapter: CardanoPreprodRecoveryDiscovery,
        identity: CardanoPreprodIdentity,
        selected: CardanoVaultIndex,
    ) {
        // Also handed to the adapter, so the scan itself can test from the IO thread whether it is
        // still wanted.
        fun current() = attempt == generation && opened && environment.elapsed() < expiresAt
        try {
            val found = withContext(Dispatchers.IO) {
                // A failed check throws IllegalStateException, which leads to the generic notice
                // below.
                check(identity.belongsTo(selected) && store.isSelected(selected))
                adapter.discover(identity::discoveryAddresses, ::current).also {
                    check(store.isSelected(selected))
                }
            }
            if (current() && foreground()) {
                result = found
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: CardanoPreprodRecoveryDiscovery.LimitReached) {
            if (attempt == generation) {
                notice = "This test account needs a deeper scan. The 100-key limit was reached; no balance was assumed."
            }
        } catch (_: Exception) {
            if (attempt == generation) {
                notice = "Cardano Preprod could not be checked. No balance was assumed."
            }
        } finally {
            adapter.close()
            if (attempt == generation) {
                reader = null
                busy = false
            }
        }
    }

    /**
     * Signs the approved payment after the fingerprint. The send button appears only once this
     * flow is still current and ready.
     */
    private suspend fun biometricResult(
        flow: CardanoPreprodApprovalFlow<CardanoPreprodBiometricPayment.Approval, CardanoPreprodPaymentRecord>,
        attempt: Int,
        approval: CardanoPreprodBiometricPayment.Approval,
    ) {
        // BiometricAuthorizer runs on IO with the flow wrapped in a holder and the approval.
        // Anything it throws lands in the catch below.
        try {
            val current = Ref.ObjectRef<CardanoPreprodApprovalFlow<CardanoPreprodBiometricPayment.Approval, CardanoPreprodPaymentRecord>>()
            current.element = flow
            withContext(Dispatchers.IO) { BiometricAuthorizer(current, approval).run() }
            // The send step is enabled only if this flow, this attempt and the foreground are
            // still current.
            if (paymentFlow === flow && attempt == generation && foreground()) {
                paymentReady = true
                busy = false
                notice = "Payment approved. Tap Send test ADA to submit it, or cancel."
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A failure discards this flow and its review. The notice and busy change only for the
            // current attempt.
            if (paymentFlow === flow) {
                closePayment()
                paymentReview = null
                if (attempt == generation) {
                    busy = false
                    notice = "Approval could not finish. Nothing was sent."
                }
            }
        }
    }

}
