/*
 * Runs a wallet setup flow that either creates a new recovery phrase or restores one, then
 * encrypts it under a fresh biometric-bound keystore key and stores it in the regular or Preprod
 * vault, chosen by an intent extra. The integer `page` drives the Compose screen. `begin()` opens
 * a `CardanoRecoverySession`, and `saveWithAuthentication()` creates the key and shows the prompt.
 * The prompt callback records the returned cipher, and `completeWhenResumed()` seals the words and
 * launches the write on IO. The fields `pending`, `authorized`, `pendingId`, `ownsPendingKey` and
 * `requestAt` carry one save attempt across the prompt callback and `onResume`, and
 * `abandonPending()` resets all of them. `onStop` wipes everything and finishes, so leaving the
 * app ends the flow.
 */
package com.renvotro.midnightmessenger.wallet

import android.app.KeyguardManager
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.activity.compose.setContent
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.renvotro.midnightmessenger.ui.AndroidAppearanceStore
import com.renvotro.midnightmessenger.ui.MidnightTheme
import java.security.KeyStore
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pages are 0 for the intro or word entry, 1 to show the words, 2 for the backup check, 3 to save
 * and 4 when done; the restore flow jumps from 0 straight to 3.
 */
class CardanoWalletSetupActivity : FragmentActivity() {
    /**
     * Read once and fixed for the activity's life; it decides which of `store` or `testStore` gets
     * created, so every later store access must branch on it.
     */
    internal val preprod by lazy { intent.getBooleanExtra(PREPROD, false) }
    /**
     * Re-reads the intent on each access; any mode other than "restore" means the create flow.
     */
    internal val restoring get() = intent.getStringExtra("mode") == "restore"
    /**
     * Initialized only when `preprod` is false, so touching it in Preprod mode throws.
     */
    internal lateinit var store: CardanoVaultStore
    internal var testStore: CardanoPreprodVaultStore? = null
    private lateinit var prompt: BiometricPrompt
    private var session: CardanoRecoverySession? = null
    private var page by mutableIntStateOf(0)
    private var notice: String? by mutableStateOf(null)
    private var answers: List<String> by mutableStateOf(List(4) { "" })
    private var recoveryInput: String by mutableStateOf("")
    /**
     * Vault index captured in `onCreate` and again after a failed save; null means storage
     * couldn't open, which disables Begin, and a revision of "empty" means no wallet exists yet.
     */
    private var reviewed: CardanoVaultIndex? = null
    /**
     * Cipher handed to the current prompt; the callback accepts a result only if it returns this
     * exact instance.
     */
    private var pending: Cipher? = null
    /**
     * Set only after a matching, timely callback, and consumed by `completeWhenResumed`.
     */
    private var authorized: Cipher? = null
    private var pendingId: String? = null
    /**
     * True only after `key.create()` returned, so `abandonPending` deletes only keys this activity
     * created.
     */
    private var ownsPendingKey = false
    /**
     * `elapsedRealtime` at prompt start; the callback and the completion step both require it to
     * be within 60 000 ms.
     */
    private var requestAt = 0L
    /**
     * Disables inputs and Cancel while a prompt or a write is in flight.
     */
    private var busy: Boolean by mutableStateOf(false)
    private var recoveryScopeAccepted: Boolean by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep recovery words out of screenshots and autofill.
        window.addFlags(FLAG_SECURE)
        // Excludes the whole view tree from autofill, so typed or shown recovery words aren't
        // offered to an autofill service.
        window.decorView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        if (preprod) testStore = CardanoPreprodVaultStore(this) else store = CardanoVaultStore(this)
        // Wrapped so that a storage failure leaves `reviewed` null instead of crashing setup.
        reviewed = runCatching { snapshot() }.getOrNull()
        if (reviewed == null) notice = "Local wallet storage couldn't open. Nothing has been replaced. Return to Wallet and try again."
        prompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    val cipher = result.cryptoObject?.cipher
                    // Compares by reference, not by equality, and checks elapsed time; for
                    // example, with `requestAt` = 1 000 and success at 61 500 the gap is 60 500,
                    // outside the range, so the attempt is abandoned.
                    if (cipher != null && cipher === pending && SystemClock.elapsedRealtime() - requestAt in 0L..60_000L) {
                        authorized = cipher
                        // May return without acting if the activity isn't resumed or the device is
                        // locked; `onResume` calls it again while `authorized` stays set.
                        completeWhenResumed()
                    } else { abandonPending(); busy = false; notice = "Authentication expired. Try saving again." }
                }
                // Any error, including a user cancel, deletes the freshly created key and reopens
                // the Save button.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) { abandonPending(); busy = false; notice = "Wallet wasn't saved. You can retry or cancel." }
            },
        )
        setContent {
            // Loads the stored appearance once per composition, not on every recomposition.
            val theme = remember { AndroidAppearanceStore(getSharedPreferences("MainActivity", MODE_PRIVATE)).load() }
            MidnightTheme(theme) {
                val scroll = rememberScrollState()
                // Scrolls back to the top each time the page changes.
                LaunchedEffect(page) { scroll.scrollTo(0) }
                Surface(Modifier.fillMaxSize()) {
                    Column(Modifier.fillMaxSize().systemBarsPadding().imePadding().verticalScroll(scroll).padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        Text(if (preprod) (if (restoring) "Recover test wallet" else "Create test wallet") else if (restoring) "Recover Cardano wallet" else "Create Cardano wallet", style = MaterialTheme.typography.headlineMedium)
                        if (preprod) Text("Cardano Preprod · Test only", style = MaterialTheme.typography.labelLarge)
                        // The step label appears only in the create flow, because restore skips
                        // pages 1 and 2.
                        if (!restoring && page in 1..3) {
                            val step = when (page) { 1 -> "Write your backup"; 2 -> "Check your backup"; else -> "Save" }
                            Text("Step $page of 3 · $step", style = MaterialTheme.typography.labelLarge)
                        }
                        notice?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        when (page) {
                            0 -> {
                                Text("Your keys stay on this phone, protected by its fingerprint security. Keep your 24 recovery words offline; they are how you recover on another phone.")
                                Text("Creation and recovery can be tested now. Funding and sending are not enabled yet. This does not create a Midnight NIGHT/DUST wallet.", style = MaterialTheme.typography.bodyMedium)
                                Text(
                                    if (preprod) "Use a separate test backup. Never enter the recovery words for a wallet holding real funds. Your existing wallet stays separate."
                                    else "For this release, test with a new unfunded wallet created here.",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                if (restoring) {
                                    Text("Account 0 · 24 English words · No extra passphrase")
                                    Text(
                                        "Recover only an unfunded test wallet created here. This app cannot establish that another wallet has no funds outside its supported account.",
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    Text(
                                        if (preprod) "The test-network check covers only the first receiving address. Other addresses, staking rewards and pending transactions are not included."
                                        else "Checks receiving and change keys until 20 consecutive unused keys on each branch, up to 100 keys per branch. Other accounts, later addresses, staking rewards and pending transactions are not included.",
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Checkbox(recoveryScopeAccepted, { recoveryScopeAccepted = it }, enabled = !busy)
                                        Text("My test wallet uses this supported account", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                                    }
                                    RecoveryWordField(recoveryInput, { recoveryInput = it }, "24 recovery words", enabled = !busy)
                                }
                                // Needs a readable vault index and, in restore mode, the
                                // account-scope checkbox; `begin()` repeats the scope check.
                                Button({ begin() }, Modifier.fillMaxWidth(), enabled = !busy && reviewed != null && (!restoring || recoveryScopeAccepted)) {
                                    Text(if (restoring) "Check recovery words" else "I'm in a private place · Begin")
                                }
                                Text("This screen closes and clears its temporary material if you leave the app. Never share these words with support or enter them into a chat.", style = MaterialTheme.typography.bodySmall)
                            }
                            1 -> {
                                Text("Write down all 24 words in order. Do not take a photo or store them in a message.")
                                // Twelve rows of two columns give indices 0 to 23 in reading
                                // order; for example, row 5, column 1 is index 11, shown as "12.".
                                for (row in 0 until 12) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                    for (col in 0 until 2) {
                                        val index = row * 2 + col
                                        val word = session?.word(index); val text = word?.concatToString().orEmpty()
                                        // The char array from the session is zeroed right after it
                                        // is copied into `text`.
                                        word?.fill('\u0000')
                                        Text("${index + 1}. $text", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                                    }
                                }
                                // Starts each check with four empty answers, so earlier entries
                                // don't carry over.
                                Button({ page = 2; answers = List(4) { "" } }, Modifier.fillMaxWidth()) { Text("Next") }
                            }
                            2 -> {
                                Text("Check your written backup")
                                // Each challenge entry is a word index; slot is the answer
                                // position, so the label shows `wordIndex + 1` while the input
                                // goes to `answers[slot]`.
                                session?.challenge?.forEachIndexed { slot, wordIndex ->
                                    RecoveryWordField(
                                        value = answers[slot],
                                        onValueChange = { value -> answers = answers.toMutableList().also { it[slot] = value.lowercase(Locale.ROOT) } },
                                        label = "Word ${wordIndex + 1}",
                                        enabled = !busy,
                                        singleWord = true,
                                        lastWord = slot == 3,
                                    )
                                }
                                Button(
                                    {
                                        // The answers are copied to char arrays for `confirm`, and
                                        // the finally block zeroes them whether the check matches,
                                        // fails or throws.
                                        val chars = answers.map(String::toCharArray)
                                        try {
                                            // A null session gives null, which is treated like a
                                            // mismatch.
                                            if (session?.confirm(chars) == true) { answers = List(4) { "" }; page = 3; notice = null } else notice = "Those words don't match. Check the numbered words in your written backup."
                                        } finally { chars.forEach { it.fill('\u0000') } }
                                    },
                                    Modifier.fillMaxWidth(),
                                    enabled = !busy && answers.none(String::isBlank),
                                ) { Text("Check these words and continue") }
                                // Going back clears the partial answers and any mismatch notice.
                                TextButton({ page = 1; answers = List(4) { "" }; notice = null }, enabled = !busy) { Text("Back to all 24 words") }
                            }
                            3 -> {
                                Text(if (restoring) "Recovery words checked" else "Backup checked", style = MaterialTheme.typography.titleLarge)
                                Text("Authenticate to save this wallet on your phone. No funds are moved. Receiving and sending remain unavailable in this build.")
                                // Any revision other than "empty" means a wallet is already
                                // stored, so restore warns that it will switch selection.
                                if (restoring && reviewed?.revision != "empty") Text("This will select the recovered wallet. Previous encrypted records stay on this phone; recovery does not move their funds.")
                                Button({ saveWithAuthentication() }, Modifier.fillMaxWidth(), enabled = !busy) {
                                    Text(if (busy) "Saving…" else "Authenticate & save wallet")
                                }
                            }
                            4 -> {
                                Text(if (restoring) "Wallet recovered locally" else "Wallet saved locally", style = MaterialTheme.typography.titleLarge)
                                Text(
                                    if (preprod) "Keep this test backup separate. Return to Test wallet, open it and check your written backup. You can then check its first address on Preprod. Funding and sending are not enabled yet."
                                    else "Keep your written recovery words safe. Return to Wallet and choose Open wallet to confirm it opens and check your written backup. Funding, balances and sending are not connected yet.",
                                )
                                Button({ finish() }, Modifier.fillMaxWidth()) { Text("Done") }
                            }
                        }
                        // Hidden on the final page, where Done already closes the screen.
                        if (page != 4) TextButton({ finish() }, enabled = !busy) { Text("Cancel") }
                    }
                }
            }
        }
    }

    /**
     * Checks run in this order: scope acceptance, strong biometric availability, then a refusal to
     * create over an existing wallet; a null `reviewed` also fails that last check.
     */
    private fun begin() {
        if (restoring && !recoveryScopeAccepted) return
        notice = null
        if (BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS) { notice = "Set up a fingerprint or supported strong biometric in phone settings first."; return }
        if (!restoring && reviewed?.revision != "empty") { notice = "A wallet already exists. Use recovery instead of replacing it."; return }
        try {
            // Closes any earlier session before replacing it.
            session?.close()
            if (restoring) {
                // Trims, lowercases in the root locale and splits on runs of whitespace; for
                // example, "  Abandon  ability\n" becomes ["abandon", "ability"].
                val words = recoveryInput.trim().lowercase(Locale.ROOT).split(Regex("\\s+")).map(String::toCharArray)
                // The finally block zeroes the word arrays and clears the text field whether
                // `restore` accepts the words or throws.
                try { session = CardanoRecoverySession.restore(words) } finally {
                    words.forEach { it.fill('\u0000') }
                    recoveryInput = ""
                }
                // Restore skips showing and checking the words because the user has just typed
                // them.
                page = 3
            } else {
                session = CardanoRecoverySession.create(); page = 1
            }
        } catch (error: Exception) {
            // Any failure drops the session and keeps the user on page 0.
            session?.close(); session = null
            notice = "Couldn't check this wallet. Recovery needs exactly 24 valid words in the correct order."
        }
    }

    private fun saveWithAuthentication() {
        // Allows one prompt at a time, needs an open session and runs only while resumed.
        if (pending != null || session == null || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        try {
            val id = UUID.randomUUID().toString()
            // Ownership is false until the key exists, so a failure inside `create()` never
            // deletes an alias this call didn't create.
            pendingId = id; ownsPendingKey = false
            val key = setupKey(id)
            key.create(); ownsPendingKey = true
            // This cipher is bound to the prompt through `CryptoObject`, and the callback must
            // hand the same instance back.
            val cipher = key.prepareSeal()
            // Clears any earlier authorization and starts the 60-second window.
            pendingId = id; pending = cipher; authorized = null; requestAt = SystemClock.elapsedRealtime()
            busy = true
            prompt.authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(
                        if (preprod) "Save your Preprod test wallet"
                        else "Save your Cardano wallet"
                    )
                    .setSubtitle("Authorize this wallet's encrypted storage")
                    .setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG
                    )
                    .setNegativeButtonText("Cancel").build(),
                BiometricPrompt.CryptoObject(cipher),
            )
        } catch (error: Exception) {
            // If the key was already created, `abandonPending` deletes it.
            abandonPending(); busy = false
            notice = "This phone's key storage couldn't open. Your existing wallet is unchanged."
        }
    }

    // Seals the session only while resumed and unlocked, with the cipher authorized by the latest prompt.
    private fun completeWhenResumed() {
        // Leaves `authorized` in place when paused or locked, so a later resume can finish the
        // save.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) || getSystemService(KeyguardManager::class.java)!!.isDeviceLocked) return
        val cipher = authorized ?: return
        val id = pendingId ?: return
        val expected = reviewed ?: return
        // Checks the cipher identity and the 60-second window again, because resuming may happen
        // well after authentication.
        if (cipher !== pending || SystemClock.elapsedRealtime() - requestAt !in 0L..60_000L) { abandonPending(); busy = false; notice = "Authentication expired. Try saving again."; return }
        // Cleared before sealing, so a second `onResume` cannot reuse the same cipher.
        authorized = null; pending = null
        val envelope: ByteArray
        try {
            val activeSession = checkNotNull(session)
            // `consume` passes the words to the seal lambda, which encrypts them with the
            // authorized cipher.
            envelope = activeSession.consume { words -> WalletVaultEnvelope.seal(cipher, words) }
        } catch (error: Exception) {
            // `ownsPendingKey` is still true here, so the unused key is deleted and setup restarts
            // from page 0.
            abandonPending(); busy = false; session = null; page = 0
            notice = "Wallet wasn't saved. Start setup again."
            return
        }
        session = null
        // From here the key belongs to the envelope, so a later `abandonPending` (for example from
        // `onStop`) must not delete it.
        pendingId = null; ownsPendingKey = false
        lifecycleScope.launch {
            try {
                // Runs the vault write off the main thread, passing the earlier snapshot as the
                // expected state along with the key id and the sealed bytes.
                withContext(Dispatchers.IO) { CardanoWalletSetupActivityCompleteWhenResumed(this@CardanoWalletSetupActivity, expected, id, envelope)() }
                page = 4; notice = null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Refreshes `reviewed` so that the next attempt, and the create-over-existing
                // check, see the current vault.
                page = 0; reviewed = runCatching { snapshot() }.getOrNull()
                notice = "Save result couldn't be confirmed. Return to Wallet and check its status before retrying."
            } finally { envelope.fill(0); busy = false }
        }
    }

    /**
     * Captures the id and ownership flag before clearing all prompt state, then deletes the
     * keystore entry only if this attempt created it; `runCatching` ignores a failed delete.
     */
    private fun abandonPending() {
        val failedId = pendingId
        val ownsKey = ownsPendingKey
        authorized = null; pending = null; pendingId = null; ownsPendingKey = false
        if (failedId != null && ownsKey) runCatching {
            KeyStore.getInstance("AndroidKeyStore").apply {
                load(null)
                // The alias format depends on the vault variant, matching the way `setupKey` named
                // the key.
                deleteEntry(if (preprod) CardanoPreprodVaultStore.keyAlias(failedId) else CardanoVaultStore.keyAlias(failedId))
            }
        }
    }

    /**
     * `checkNotNull` throws if the Preprod store is missing; the call in `onCreate` catches this
     * and leaves `reviewed` null.
     */
    private fun snapshot(): CardanoVaultIndex = if (preprod) checkNotNull(testStore).snapshot() else store.snapshot()

    /**
     * Preprod asks its store for the key; the regular vault builds it directly from the shared
     * alias format.
     */
    private fun setupKey(id: String): WalletVaultKey =
        if (preprod) checkNotNull(testStore).key(id) else WalletVaultKey(CardanoVaultStore.keyAlias(id))

    override fun onResume() {
        super.onResume()
        // Completes a save that was authorized while the activity was paused or the device was
        // locked.
        if (::prompt.isInitialized) completeWhenResumed()
    }

    override fun onStop() {
        super.onStop()
        // Drops the session and all typed words whenever the activity stops being visible.
        session?.close(); session = null; answers = List(4) { "" }; recoveryInput = ""
        recoveryScopeAccepted = false
        // Deletes any key that a prompt in progress was using, unless the key has already been
        // handed to a write.
        abandonPending()
        if (::prompt.isInitialized) prompt.cancelAuthentication()
        // Closes the screen, so returning to the app never resumes a half-finished setup.
        finish()
    }

    companion object {
        /**
         * Intent extra key read by `preprod`; when true, the test-network vault is used.
         */
        const val PREPROD = "cardanoPreprodSetup"
    }
}
