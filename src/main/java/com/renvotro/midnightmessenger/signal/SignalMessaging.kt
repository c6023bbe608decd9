package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.privacy.LoftHopSetting
import com.renvotro.midnightmessenger.privacy.TorController
import com.renvotro.midnightmessenger.privacy.TorStatus
import com.renvotro.midnightmessenger.signalpilot.*
import com.renvotro.midnightmessenger.signalpilot.mesh.MeshEnvelope
import com.renvotro.midnightmessenger.signalpilot.mesh.MeshOpened
import com.renvotro.midnightmessenger.wallet.SponsorProxy
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The app-wide messaging object: the one signed-in [SignalAccount], the state the screens watch,
 * and every account action the app offers. Account work runs under [lock] through [locked]
 * (see [lockedBody]); reads answer from the held account's memory.
 */
object SignalMessaging {

    // ---------------------------------------------------------------- state and internals

    /** One lock for every account call, so relay calls and local changes never interleave. */
    val lock = Mutex()

    /** The open account; null until [load] opens it or a sign-up / sign-in sets it. */
    @Volatile
    var account: SignalAccount? = null

    internal val mutableState = MutableStateFlow<SignalState>(SignalState.Loading)

    /** What the screens show: loading, off, needs setup, ready (with a revision), unavailable. */
    val state: StateFlow<SignalState> = mutableState.asStateFlow()

    /** The readable text of the last failed account call, cleared by the next good one. */
    @Volatile
    var lastError: String? = null

    /** Work that outlives a screen (refreshes after delayed sends, presence, sync settings). */
    val background: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** A recovery code just made, shown once until the user has saved it. */
    val freshRecoveryCode = MutableStateFlow<String?>(null)

    /** How a new account got its spot ("invited by …"), for the welcome notice. */
    val signupReferral = MutableStateFlow<Reputation.SignupReferral?>(null)

    /** The disclosure that came with the last invite made. */
    val inviteDisclosure = MutableStateFlow<String?>(null)

    /** Whether the last recovery left a server backup ready to restore. */
    val lastRestore = MutableStateFlow(RestoreStart.NONE)

    private val mutableFoundingTier = MutableStateFlow(0)

    /** The account's founding tier (0 when none or not known yet). */
    val foundingTier: StateFlow<Int> = mutableFoundingTier.asStateFlow()

    /** The rank sticker packs the relay has unlocked for this account. */
    val unlockedRankPacks = MutableStateFlow<Set<String>>(emptySet())

    /** Bumped whenever someone's presence changes, so the online dots redraw. */
    val presenceRevision = MutableStateFlow(0)

    /** When the official accounts were last pulled. */
    @Volatile
    var officialsRefreshedAt = 0L

    /** Directory badges, tier marks and attestations seen per username. */
    internal val badges = ConcurrentHashMap<String, String>()
    internal val tierMarks = ConcurrentHashMap<String, Int>()
    internal val attestations = ConcurrentHashMap<String, Pair<String?, List<String>>>()

    /** Picks the call region for new calls, racing the listed regions once per listing. */
    internal val regionChooser = CallRegions.Chooser(probe = CallRegions::httpProbe)

    private val mutableCallSignals = MutableSharedFlow<CallSignal>(extraBufferCapacity = 64)

    /** Call signalling received by [sync], for the call engine. */
    val callSignals: Flow<CallSignal> = mutableCallSignals.asSharedFlow()

    /** The string resource explaining that an AI host can't be paid. */
    @StringRes
    val AI_HOST_NO_PAY_RES: Int = R.string.sm_ai_host_no_pay

    private const val PREFS = "signal_messaging"
    private const val ENABLED = "enabled"
    private const val RELAY_ORIGIN = "https://messaging-gateway.example"

    @Volatile
    private var app: Context? = null

    @Volatile
    private var regionsCache: Pair<Long, CallRegions.Listing>? = null

    private fun remember(context: Context) {
        if (app == null) app = context.applicationContext ?: context
    }

    private fun appContext(): Context? = app ?: runCatching {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as? Context
    }.getOrNull()?.also { app = it }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The account's directory: keys, sealed store and local data. */
    fun dir(context: Context): File {
        remember(context)
        return File(context.noBackupFilesDir, StorageData.ACCOUNT_DIR)
    }

    /** The sealer that protects the account's files, keyed in the Android keystore. */
    fun sealer(): RecordSealer = AesGcmRecordSealer(KeystoreSealerKeys.getOrCreate("signal_account_v1"))

    /** Tell the screens the account changed: a new Ready revision, and the flows it feeds. */
    fun publish() {
        val held = account
        if (held == null) {
            mutableState.value = SignalState.NeedsSetup
            return
        }
        mutableFoundingTier.value = held.foundingTier()
        held.unlockedPacks().takeIf { it.isNotEmpty() }?.let { unlockedRankPacks.value = it }
        held.takeFreshRecoveryCode()?.let { freshRecoveryCode.value = it }
        val previous = (mutableState.value as? SignalState.Ready)?.revision ?: 0
        mutableState.value = SignalState.Ready(previous + 1)
    }

    /** Words for [id] in the app's language. */
    fun words(@StringRes id: Int, vararg args: Any): String {
        val context = appContext() ?: return ""
        return if (args.isEmpty()) context.getString(id) else context.getString(id, *args)
    }

    /** Counted words for [id]. */
    fun wordsCount(@PluralsRes id: Int, count: Int, vararg args: Any): String {
        val context = appContext() ?: return ""
        return context.resources.getQuantityString(id, count, *args)
    }

    /** A readable sentence for a failure. */
    fun describe(e: Throwable): String = when (e) {
        is NewAccountLimitException -> SignInApi.newAccountLimitText(e.limit, e.until?.let { java.text.DateFormat.getDateInstance().format(java.util.Date(it)) } ?: "")
        is AccountMovedException -> words(R.string.sm_err_account_moved)
        is RelayException -> when {
            e.code == "network_unavailable" || e.status == 0 -> words(R.string.err_offline_body)
            e.code == "rate_limited" || e.status == 429 -> words(R.string.sm_err_rate_limited)
            e.status == 401 || e.code == "not_registered" -> words(R.string.notif_err_not_signed_in)
            e.status == 403 -> words(R.string.sm_err_not_allowed)
            e.status == 404 -> words(R.string.sm_err_not_found)
            e.status == 413 -> words(R.string.err_media_too_big_body)
            e.status >= 500 -> words(R.string.err_server_busy_body)
            else -> words(R.string.sm_err_relay_code, e.code)
        }
        is SignalStoreUnavailableException -> words(R.string.sm_err_store_locked)
        is IOException -> if (torNotConnecting()) words(R.string.notif_err_tor_not_connecting) else words(R.string.err_offline_body)
        is IllegalStateException, is IllegalArgumentException ->
            e.message?.takeIf { it.isNotBlank() } ?: words(R.string.sm_err_failed)
        else -> e.message?.takeIf { it.isNotBlank() } ?: words(R.string.sm_err_failed)
    }

    /** The last account problem, for screens that only learn "it didn't work". */
    fun lastProblem(): String? = lastError

    /** Owner actions: relay codes turned into readable failures. */
    fun ownerProblem(e: Exception): Exception = IllegalStateException(
        when ((e as? RelayException)?.code) {
            "not_owner" -> words(R.string.sm_err_not_owner)
            "cell_unknown" -> words(R.string.sm_err_not_found)
            else -> describe(e)
        },
    )

    /** Founding actions: relay codes turned into readable text. */
    fun foundingError(e: Exception): String = when ((e as? RelayException)?.code) {
        "code_invalid", "link_invalid", "unknown_link_code" -> words(R.string.sm_err_code_invalid)
        "code_expired" -> words(R.string.notif_err_code_expired)
        else -> describe(e)
    }

    /** Whether Tor is on but not connected, so relay calls can't get out. */
    fun torNotConnecting(): Boolean = appContext()?.let { context ->
        TorController.isEnabled(context) && TorController.status.value !is TorStatus.Connected
    } ?: false

    /** The relay origin this account lives on. */
    fun homeUrl(): String = account?.relayUrl ?: RELAY_ORIGIN

    /** The home origin and token the wallet's sponsor proxy talks to. */
    fun sponsorHome(): SponsorProxy.Home? = account?.let { SponsorProxy.Home(it.relayUrl, it.relay.getToken()) }

    /** Run [work] on the account under the lock, then publish if it changed something. */
    suspend fun <T> locked(context: Context, refresh: Boolean = false, work: (SignalAccount) -> T): T? {
        remember(context)
        return withContext(Dispatchers.IO) { lockedBody(context, { work(this) }, true, refresh) }
    }

    /** Like [locked] but for reads: nothing is published. */
    private suspend fun <T> peek(context: Context, work: (SignalAccount) -> T): T? {
        remember(context)
        return withContext(Dispatchers.IO) { lockedBody(context, { work(this) }, false, false) }
    }

    /** Run a change; null when it worked, else the readable reason. */
    private suspend fun act(context: Context, work: (SignalAccount) -> Unit): String? =
        if (locked(context) { work(it); true } == true) null
        else lastError ?: words(R.string.notif_err_set_up_chats_first)

    /** Run a change that answers with a value, as a [Result]. */
    private suspend fun <T> attempt(context: Context, work: (SignalAccount) -> T): Result<T> {
        var value: Result<T>? = null
        locked(context) { value = Result.success(work(it)); true }
        return value ?: Result.failure(IllegalStateException(lastError ?: words(R.string.notif_err_set_up_chats_first)))
    }

    /** The open account, opened (under the lock) when needed. */
    private suspend fun opened(context: Context): SignalAccount? = account ?: peek(context) { it }

    // ---------------------------------------------------------------- session

    /** Open the account (when on) and publish its state. */
    suspend fun load(context: Context) {
        remember(context)
        if (!isEnabled(context)) {
            mutableState.value = SignalState.Off
            return
        }
        locked(context, refresh = true) { }
    }

    fun isEnabled(context: Context): Boolean {
        remember(context)
        return prefs(context).getBoolean(ENABLED, false)
    }

    /** Turn private chats on or off; off closes the account but keeps its files. */
    suspend fun setEnabled(context: Context, enabled: Boolean) {
        remember(context)
        prefs(context).edit().putBoolean(ENABLED, enabled).apply()
        if (enabled) {
            load(context)
            if (account != null) SignalSyncWorker.schedule(context)
        } else {
            lock.withLock {
                account?.close()
                account = null
                mutableState.value = SignalState.Off
            }
            SignalSyncWorker.cancel(context)
        }
    }

    /** Fetch and open what the relay holds for us; the new incoming entries. */
    suspend fun sync(context: Context): List<ChatEntry> {
        val arrived = locked(context) { it.sync() } ?: return emptyList()
        return afterSync(context, arrived)
    }

    /**
     * Hand on what a sync brought besides messages: call signalling and drafts from our other
     * devices; then the connection meter's round (its account changes are saved before the sync returns).
     */
    private suspend fun afterSync(context: Context, arrived: List<ChatEntry>): List<ChatEntry> {
        val app = context.applicationContext ?: context
        account?.let { held ->
            held.takeCallSignals().forEach { mutableCallSignals.tryEmit(it) }
            held.takeDrafts().takeIf { it.isNotEmpty() }?.let { ChatDraftSync.received(app, it) }
            ConnectionMeterStore.afterSync(app, arrived.any { it.groupId == null })
        }
        presenceRevision.value++
        return arrived
    }

    /** Wait (up to 25 s) for the relay to say mail is waiting. */
    suspend fun waitForMail(context: Context): Boolean {
        opened(context)
        return withContext(Dispatchers.IO) { com.renvotro.midnightmessenger.signal.waitForMail(context) }
    }

    /** Send what waits in the outbox; how many went. */
    suspend fun flushOutbox(context: Context): Int {
        val held = opened(context) ?: return 0
        val sent = withContext(Dispatchers.IO) {
            lock.withLock { com.renvotro.midnightmessenger.signal.flushOutbox(held) }
        }
        sent.exceptionOrNull()?.let { lastError = describe(it) }
        if ((sent.getOrNull() ?: 0) > 0) lock.withLock { if (account === held) publish() }
        return sent.getOrDefault(0)
    }

    /** Back the account up when the last backup is older than [minIntervalMs]. */
    suspend fun backupIfDue(context: Context, minIntervalMs: Long): Result<SignalAccount.BackupResult> {
        val held = opened(context) ?: return Result.failure(IllegalStateException(words(R.string.notif_err_set_up_chats_first)))
        return lock.withLock { backupIfDue(held, minIntervalMs) }
    }

    /** Whether the home relay answered lately. */
    fun homeAnsweredRecently(): Boolean = account?.homeAnsweredRecently() == true

    /** How sending stands: waiting count, last stop, relay down. */
    fun sendHealth(): SendHealth? = account?.sendHealth()

    /** One line about the outbox for the diagnostics screen. */
    fun outboxDiagnosticsLine(): String? = account?.outboxDiagnosticsLine()

    /** Fetch our mail once straight from our Loft, past Loft Hop (for the waiting banner). */
    suspend fun checkDirectlyOnce(context: Context): Boolean {
        val arrived = locked(context) { it.checkDirectlyOnce() } ?: return false
        val app = context.applicationContext ?: context
        SignalNotifications.post(app, QuietSignalAlerts.alerting(app, afterSync(app, arrived)))
        return true
    }

    /** Send the next waiting message for [peer] directly, past any hold. */
    suspend fun sendNextDirectly(context: Context, peer: String): String? = act(context) { it.sendNextDirectly(peer) }

    /** Send everything waiting for [peer] the normal (not sealed) way. */
    suspend fun sendWaitingTheNormalWay(context: Context, peer: String): String? =
        act(context) { it.sendWaitingTheNormalWay(peer) }

    fun myAccountId(): String? = account?.accountId

    fun myId(): String? = myAccountId()

    fun myUsername(): String? = account?.username()

    /** This phone's device number, stamped on draft syncs. */
    fun draftDeviceId(): Int = account?.deviceId ?: 1

    // ---------------------------------------------------------------- sign-up and sign-in

    /** The client for calls made before there is an account. */
    fun anonymous(): RelayClient = RelayClient(RELAY_ORIGIN)

    /** Sign up: by invite or claim code, else by open registration with a solved puzzle. */
    suspend fun register(
        context: Context,
        inviteCode: String?,
        username: String,
        displayName: String,
        claim: String? = null,
    ): String? {
        remember(context)
        if (!isEnabled(context)) prefs(context).edit().putBoolean(ENABLED, true).apply()
        if (inviteCode != null || claim != null) {
            if (imitatedHandle(username) != null) return words(R.string.sm_err_username_reserved)
            return registerAccount(username, claim, context, inviteCode, displayName)
        }
        return when (val outcome = registerOpen(null, context, username.trim().removePrefix("@"), displayName)) {
            SignupOutcome.Created -> null
            SignupOutcome.NeedsInvite -> words(R.string.sm_err_needs_invite)
            SignupOutcome.Reserved -> words(R.string.sm_err_username_reserved)
            is SignupOutcome.Failed -> outcome.message
        }
    }

    /** The built-in or official handle [username] is a lookalike of (never the handle itself), or null. */
    suspend fun imitatedHandle(username: String): String? = withContext(Dispatchers.IO) {
        val officials = runCatching { anonymous().officialAccounts().map { it.username } }.getOrDefault(emptyList())
        LookalikeNames.imitates(username.trim().removePrefix("@"), LookalikeNames.BUILT_IN + officials)
    }

    /** The built-in or official handle [contact]'s name resembles, unless they are that official account. */
    fun resembledHandle(contact: Contact): String? = contact.takeIf { !isOfficialAccount(it.accountId) }?.let { c ->
        val officials = contactList().filter { isOfficialAccount(it.accountId) }.mapNotNull { it.username }
        LookalikeNames.resembles(listOfNotNull(c.displayName, c.username).joinToString(" "), LookalikeNames.BUILT_IN + officials)
    }

    /** Fetch and solve the relay's sign-up puzzle; null when the relay wants an invite. */
    suspend fun solveSignupPuzzle(): Result<SolvedPuzzle?> = com.renvotro.midnightmessenger.signal.solveSignupPuzzle()

    /** Recover an account from its username and recovery code. */
    suspend fun recover(context: Context, username: String, code: String): String? {
        remember(context)
        if (!isEnabled(context)) prefs(context).edit().putBoolean(ENABLED, true).apply()
        return recoverAccount(context, username, code)
    }

    /** Make a new recovery code (shown once through [freshRecoveryCode]). */
    suspend fun createRecoveryCode(context: Context): String? =
        locked(context) { it.createRecoveryCode() }?.also { freshRecoveryCode.value = it }

    /** When the current recovery code was made; null without one. */
    fun recoveryCreatedAt(): Long? = account?.recoveryCreatedAt()

    /** Finish the TOTP step of a sign-in. */
    suspend fun finishTotpStep(context: Context, step: SignInStep.NeedsSecondStep, code: String): SignInStep =
        finishTotpStep(step, code, context)

    /** Sign in with username and password. */
    suspend fun finishPasswordSignIn(context: Context, username: String, password: String): SignInStep =
        finishPasswordSignIn(username, password, null, context)

    /**
     * Open the account a finished sign-in ticket grants. [passphrase] is the recovery code of a
     * device-locked account; [backupSecret] the passkey's PRF secret that unlocks the backup.
     */
    suspend fun completeSignIn(
        context: Context,
        ticket: SignInApi.SignInTicket,
        passphrase: String?,
        backupSecret: ByteArray? = null,
    ): SignInStep = lock.withLock {
        remember(context)
        if (!isEnabled(context)) prefs(context).edit().putBoolean(ENABLED, true).apply()
        try {
            val opened = withContext(Dispatchers.IO) {
                SignalAccount.signIn(dir(context), sealer(), RELAY_ORIGIN, ticket, passphrase, backupSecret)
            }
            account?.takeIf { it !== opened }?.close()
            account = opened
            lastRestore.value = if (opened.canRestore()) RestoreStart.READY else RestoreStart.NONE
            publish()
            SignalSyncWorker.schedule(context)
            SignInStep.Done(opened.username())
        } catch (e: Exception) {
            signInFailure(e)
        }
    }

    /** A failed sign-in step, in words. */
    fun signInFailure(e: Throwable): SignInStep = SignInStep.Failed(
        when ((e as? RelayException)?.code) {
            "invalid_credentials", "wrong_password", "sign_in_failed" -> words(R.string.sm_err_wrong_password)
            // The authenticator step tells its own wrong code (finishTotpStep); what comes here is the emailed one.
            "code_invalid" -> words(R.string.sm_err_code_invalid)
            "totp_invalid" -> words(R.string.login_totp_wrong)
            "code_expired", "ticket_expired" -> words(R.string.notif_err_code_expired)
            "recovery_mismatch" -> words(R.string.notif_err_recovery_mismatch)
            else -> describe(e)
        },
    )

    /** The account's sign-in methods; null without an account or when the relay can't say. */
    suspend fun signInMethods(context: Context): SignInApi.SignInMethods? {
        opened(context) ?: return null
        return withContext(Dispatchers.IO) { signInMethodsLookup() }
    }

    /** Add a passkey, then back the account up under it. */
    suspend fun createPasskeyWithBackup(context: Context): PasskeyResult {
        val options = passkeyCreateOptions().getOrElse { return PasskeyResult.Failed(describe(it)) }
        return when (val made = Passkeys.create(context, options.optionsJson)) {
            Passkeys.Outcome.Cancelled -> PasskeyResult.Cancelled
            is Passkeys.Outcome.Failed -> PasskeyResult.Failed(made.message)
            is Passkeys.Outcome.Done -> {
                withContext(Dispatchers.IO) { savePasskey(made.responseJson, Passkeys.nickname()) }
                    ?.let { return PasskeyResult.Failed(it) }
                val prf = made.prf ?: return PasskeyResult.DoneWithoutBackup
                if (locked(context) { it.addPasskeyBackup(prf, made.credentialId) } == true) PasskeyResult.Done
                else PasskeyResult.DoneWithoutBackup
            }
        }
    }

    suspend fun passkeyCreateOptions(): Result<SignInApi.PasskeyChallenge> =
        com.renvotro.midnightmessenger.signal.passkeyCreateOptions()

    /** Whether a failure means this device has no passkey support. */
    fun passkeysUnavailable(t: Throwable?): Boolean =
        t is RelayException && (t.status == 404 || t.code == "passkeys_unsupported") ||
            t?.javaClass?.simpleName?.contains("NoCredential") == true ||
            t?.javaClass?.simpleName?.contains("Unsupported") == true

    fun savePasskey(responseJson: String, nickname: String): String? =
        com.renvotro.midnightmessenger.signal.savePasskey(responseJson, nickname)

    suspend fun removePasskey(context: Context, id: String): String? = act(context) { it.founding.removePasskey(id) }

    suspend fun setPassword(context: Context, password: String): String? {
        val held = opened(context) ?: return words(R.string.notif_err_not_signed_in)
        return withContext(Dispatchers.IO) { lock.withLock { setPassword(held, password) } }
    }

    suspend fun removePassword(context: Context): String? = act(context) { it.removePassword() }

    suspend fun totpSetup(context: Context): Result<SignInApi.TotpSetup> = attempt(context) { it.founding.totpSetup() }

    suspend fun totpConfirm(context: Context, code: String): Boolean =
        locked(context) { it.founding.totpConfirm(code.filter(Char::isDigit)) } == true

    suspend fun totpRemove(context: Context): String? = act(context) { it.founding.totpRemove() }

    suspend fun setSignInLock(context: Context, on: Boolean): String? = act(context) { it.founding.setSignInLock(on) }

    suspend fun confirmEmail(context: Context, code: String): String? {
        val held = opened(context) ?: return words(R.string.notif_err_not_signed_in)
        return withContext(Dispatchers.IO) { confirmEmail(held, code) }
    }

    suspend fun changeUsername(context: Context, nickname: String, reservationTokenB64: String?): String? =
        act(context) { it.changeUsername(nickname, reservationTokenB64) }

    suspend fun changeUsernameCase(context: Context, nickname: String): String? =
        act(context) { it.changeUsernameCase(nickname) }

    suspend fun setPhone(context: Context, e164: String): String? = act(context) { it.founding.setPhone(e164) }

    /** The whole account as an encrypted backup file. */
    suspend fun exportBackup(context: Context): Result<ByteArray> = attempt(context) { it.exportBackup() }

    /** Restore messages from a backup file; how many came back. */
    suspend fun importBackup(context: Context, bytes: ByteArray): Result<Int> = attempt(context) { it.importBackup(bytes) }

    /** Sign out: erase the local account (it stays on the relay). */
    suspend fun signOut(context: Context, withoutRecoveryCode: Boolean): String? =
        signOutLocked(withoutRecoveryCode, context)

    suspend fun foundingStatus(context: Context): Result<JSONObject> = attempt(context) { it.founding.foundingStatus() }

    suspend fun linkFounding(context: Context, code: String): Result<JSONObject> {
        opened(context)
        return foundingCall { it.linkFounding(code.trim()) }.onSuccess { lock.withLock { publish() } }
    }

    /** The founding tier of a username, from the directory. */
    suspend fun tierOf(username: String): Int? = withContext(Dispatchers.IO) {
        tierMarks[username] ?: runCatching { account?.founding?.lookup(username) }.getOrNull()?.let { entry ->
            (TierTrust.trusted(entry.tier, entry.accountId) ?: 0).also { tierMarks[username] = it }
        }
    }

    suspend fun vouch(context: Context, peerAccountId: String): Result<Unit> =
        attempt(context) { it.founding.vouch(peerAccountId) }

    suspend fun sayHiToFounder(context: Context, founder: SignInApi.Founder): String? =
        act(context) { it.sayHiToFounder(founder.accountId) }

    suspend fun clearReview(context: Context, accountId: String): Result<Unit> =
        attempt(context) { it.founding.clearReview(accountId) }

    suspend fun adminStats(context: Context): Result<JSONObject> = attempt(context) { it.founding.adminStats() }

    // ---------------------------------------------------------------- verification and facts

    fun isVerified(peerAccountId: String): Boolean = account?.isVerified(peerAccountId) == true

    fun identityChanged(peerAccountId: String): Boolean = account?.identityChanged(peerAccountId) == true

    suspend fun setVerified(context: Context, peerAccountId: String, verified: Boolean): String? =
        act(context) { it.setVerified(peerAccountId, verified) }

    suspend fun acceptKeyChange(context: Context, peerAccountId: String): String? =
        act(context) { it.acceptKeyChange(peerAccountId) }

    suspend fun safetyNumber(context: Context, peerAccountId: String): SafetyNumber? =
        peek(context) { it.safetyNumber(peerAccountId) }

    fun myVerifiedFacts(): List<VerifiedFacts.Statement> = account?.myVerifiedFacts().orEmpty()

    suspend fun refreshVerifiedFacts(context: Context, force: Boolean) {
        locked(context) { it.refreshVerifiedFacts(force) }
    }

    suspend fun clearVerifiedFacts(context: Context): String? = act(context) { it.clearVerifiedFacts() }

    fun factAudience(field: String): Audience = account?.factAudience(field) ?: Audience.CONTACTS

    suspend fun setFactAudience(context: Context, field: String, audience: Audience): String? =
        act(context) { it.setFactAudience(field, audience) }

    // ---------------------------------------------------------------- people

    fun contact(id: String): Contact? = account?.contact(id)

    fun contactList(): List<Contact> = account?.contactList().orEmpty()

    fun blockedList(): List<Contact> = account?.blockedList().orEmpty()

    fun displayNameOf(id: String): String = account?.displayNameOf(id) ?: id.take(8)

    /** Find someone by @username (asking the directory); null and [lastProblem] when not found. */
    suspend fun findContact(context: Context, handle: String): Contact? = locked(context) { it.findContact(handle) }

    fun acceptedPeople(): List<String> = account?.acceptedPeople().orEmpty()

    fun isAccepted(id: String): Boolean = account?.isAccepted(id) == true

    fun isBlocked(id: String): Boolean = account?.isBlocked(id) == true

    fun isAiHost(id: String?): Boolean = id != null && account?.contact(id)?.aiHost == true

    fun isOfficialAccount(id: String): Boolean = account?.isOfficial(id) == true

    fun isOnlineNow(id: String): Boolean = account?.isOnlineNow(id) == true

    suspend fun acceptRequest(context: Context, peerAccountId: String): String? = act(context) { it.acceptRequest(peerAccountId) }

    /** Blocks [peerAccountId]; messages held on the relay for them are called back. */
    suspend fun block(context: Context, peerAccountId: String): String? = act(context) { it.block(peerAccountId) }
        .also { if (it == null) ChatExtrasStore.cancelRelayHeldFor(context, peerAccountId) }

    suspend fun unblock(context: Context, peerAccountId: String): String? = act(context) { it.unblock(peerAccountId) }

    suspend fun confirmClaimedUsernames() = com.renvotro.midnightmessenger.signal.confirmClaimedUsernames()

    suspend fun refreshOfficialAccounts() = com.renvotro.midnightmessenger.signal.refreshOfficialAccounts(System.currentTimeMillis())

    /** Per one-to-one peer, the times of our sent and of their received messages since [sinceMs]. */
    fun oneToOneActivity(sinceMs: Long): Map<String, Pair<List<Long>, List<Long>>> = account?.oneToOneActivity(sinceMs).orEmpty()

    // reveal tiers and interest
    fun audienceOf(peerAccountId: String): Audience = account?.audienceOf(peerAccountId) ?: Audience.ONLY_ME

    fun isInterestedIn(peerAccountId: String): Boolean = account?.isInterestedIn(peerAccountId) == true

    fun isMutualInterest(peerAccountId: String): Boolean = account?.isMutualInterest(peerAccountId) == true

    suspend fun setInterest(context: Context, peerAccountId: String, on: Boolean): String? =
        act(context) { it.setInterest(peerAccountId, on) }

    suspend fun approximateArea(context: Context, lat: Double, lon: Double): AreaCircle? =
        peek(context) { it.approximateArea(lat, lon) }

    suspend fun shareMeetup(context: Context, peerAccountId: String, label: String?, lat: Double?, lon: Double?, until: Long): String? =
        act(context) { it.shareMeetup(peerAccountId, label, lat, lon, until) }

    // ---------------------------------------------------------------- reading

    fun inbox(): List<Pair<Contact, ChatEntry>> = account?.inbox().orEmpty()

    fun groupInbox(): List<Pair<ChatGroup, ChatEntry?>> = account?.groupInbox().orEmpty()

    fun conversation(peerAccountId: String): List<ChatEntry> = account?.conversation(peerAccountId).orEmpty()

    fun groupConversation(groupId: String): List<ChatEntry> = account?.groupConversation(groupId).orEmpty()

    fun search(query: String): List<ChatEntry> = account?.search(query).orEmpty()

    fun group(id: String): ChatGroup? = account?.group(id)

    fun allGroups(): List<ChatGroup> = account?.allGroups().orEmpty()

    suspend fun attachmentBytes(context: Context, attachmentId: String): ByteArray? =
        withContext(Dispatchers.IO) { opened(context)?.attachmentBytes(attachmentId) }

    fun isMuted(context: Context, conversationId: String): Boolean {
        remember(context)
        return account?.isMuted(conversationId) == true
    }

    /** Mute a chat (peer account id, or the bare group id) until [until]: -1 always, 0 unmutes, else epoch ms. */
    suspend fun setMuted(context: Context, conversationId: String, until: Long) {
        locked(context) { it.setMuted(conversationId, until) }
    }

    fun backupMessageCount(): Int = account?.messageCount() ?: 0

    // ---------------------------------------------------------------- sending

    suspend fun sendText(
        context: Context,
        peerAccountId: String,
        text: String,
        replyTo: ChatEntry? = null,
        preview: LinkPreview? = null,
        effect: MessageEffect? = null,
        mark: TranslationMark? = null,
        sendOriginal: Boolean = false,
        disappearKeep: Boolean = false,
        expiresInSeconds: Long? = null,
    ): String? = act(context) {
        it.sendText(peerAccountId, text, replyTo, preview, effect, mark, sendOriginal, disappearKeep, expiresInSeconds)
    }.also { if (it == null) com.renvotro.midnightmessenger.signal.sendText(context, peerAccountId) }

    suspend fun sendMedia(
        context: Context,
        peerAccountId: String,
        media: PreparedMedia,
        caption: String?,
        once: Boolean = false,
        disappearAfter: Int? = null,
    ): String? = act(context) { it.sendMedia(peerAccountId, media, caption, once, disappearAfter) }
        .also { if (it == null) com.renvotro.midnightmessenger.signal.sendText(context, peerAccountId) }

    /** A 1:1 midnight letter, sealed until [sealUntil]. */
    suspend fun sendLetter(context: Context, peerAccountId: String, text: String, sealUntil: Long): String? =
        act(context) { it.sendLetter(peerAccountId, text, sealUntil) }

    /** A 1:1 read-once text. */
    suspend fun sendReadOnce(context: Context, peerAccountId: String, text: String): String? =
        act(context) { it.sendReadOnce(peerAccountId, text) }

    suspend fun sendSticker(context: Context, peerAccountId: String, stickerId: String): String? =
        act(context) { it.sendSticker(peerAccountId, stickerId) }

    suspend fun sendPoll(
        context: Context,
        peerAccountId: String,
        question: String,
        options: List<String>,
        multiSelect: Boolean,
        closeAt: Long?,
    ): String? = act(context) { it.sendPoll(peerAccountId, null, question, options, multiSelect, closeAt, null) }

    suspend fun editMessage(context: Context, target: ChatEntry, text: String): String? =
        act(context) { it.editMessage(target, text) }

    suspend fun sendTyping(context: Context, peerAccountId: String, started: Boolean) {
        locked(context) { it.sendTyping(peerAccountId, started) }
    }

    /** Tell [peerAccountId] we stopped typing; fire-and-forget, for screens that are leaving. */
    fun sendTypingStopped(context: Context, peerAccountId: String) {
        val app = context.applicationContext ?: context
        background.launch { sendTyping(app, peerAccountId, false) }
    }

    suspend fun sendDraft(context: Context, draft: ChatPayload.DraftSync) {
        locked(context) { it.sendDraft(draft) }
    }

    suspend fun sendGroupText(
        context: Context,
        groupId: String,
        text: String,
        replyTo: ChatEntry? = null,
        mentionIds: List<String> = emptyList(),
        effect: MessageEffect? = null,
        translation: TranslationMark? = null,
        includeOriginal: Boolean = false,
    ): String? = act(context) { it.sendGroupText(groupId, text, replyTo, mentionIds, effect, translation, includeOriginal) }
        .also { if (it == null) ChatExtrasStore.noteGroupSend(context, "group:$groupId") }

    suspend fun sendGroupMedia(
        context: Context,
        groupId: String,
        media: PreparedMedia,
        caption: String?,
        disappearSeconds: Int? = null,
        name: String? = null,
    ): String? = act(context) { it.sendGroupMedia(groupId, media, caption, disappearSeconds, name) }
        .also { if (it == null) ChatExtrasStore.noteGroupSend(context, "group:$groupId") }

    suspend fun sendGroupSticker(context: Context, groupId: String, stickerId: String): String? =
        act(context) { it.sendGroupSticker(groupId, stickerId) }
            .also { if (it == null) ChatExtrasStore.noteGroupSend(context, "group:$groupId") }

    suspend fun sendGroupPoll(
        context: Context,
        groupId: String,
        question: String,
        options: List<String>,
        multiSelect: Boolean,
        closeAt: Long?,
    ): String? = act(context) { it.sendPoll(null, groupId, question, options, multiSelect, closeAt, null) }
        .also { if (it == null) ChatExtrasStore.noteGroupSend(context, "group:$groupId") }

    /** Whether [entry] is still waiting in the outbox. */
    fun isQueued(entry: ChatEntry): Boolean = account?.isQueued(entry) == true

    fun isNotSent(entry: ChatEntry): Boolean = account?.notSentReason(entry) != null

    fun notSentReason(entry: ChatEntry): String? = account?.notSentReason(entry)

    fun notSentIn(peerAccountId: String): List<ChatEntry> = account?.notSentIn(peerAccountId).orEmpty()

    fun canSendAgain(entry: ChatEntry): Boolean = account?.canSendAgain(entry) == true

    suspend fun sendAgain(context: Context, entry: ChatEntry): String? = act(context) { it.sendAgain(entry) }

    suspend fun sendAllAgain(context: Context, peerAccountId: String): String? = act(context) { it.sendAllAgain(peerAccountId) }

    // ---------------------------------------------------------------- message actions

    suspend fun react(context: Context, entry: ChatEntry, emoji: String?): String? = act(context) { it.react(entry, emoji) }

    suspend fun pinMessage(context: Context, entry: ChatEntry, pin: Boolean = true): String? =
        act(context) { it.pinMessage(entry, pin) }

    suspend fun unpinMessage(context: Context, entry: ChatEntry): String? = pinMessage(context, entry, false)

    fun pinnedMessage(groupId: String): ChatEntry? = account?.pinnedMessage(groupId)

    suspend fun deleteForMe(context: Context, entry: ChatEntry): Boolean = locked(context) { it.deleteForMe(entry) } == true

    suspend fun deleteForEveryone(context: Context, entry: ChatEntry): String? = act(context) { it.deleteForEveryone(entry) }

    /** Report a message: a community post to its moderators, anything else to the safety team. */
    suspend fun report(context: Context, entry: ChatEntry, reason: String?): String? = act(context) { it.report(entry, reason) }

    /** Like [report], but a failure is thrown with its words. */
    suspend fun reportMessage(context: Context, entry: ChatEntry, reason: String?) {
        report(context, entry, reason)?.let { throw IllegalStateException(it) }
    }

    fun canEdit(entry: ChatEntry): Boolean = account?.canEdit(entry) == true

    fun canPin(entry: ChatEntry): Boolean = account?.canPin(entry) == true

    fun canReport(entry: ChatEntry): Boolean = account?.canReport(entry) == true

    fun canBlockOrReport(target: String): Boolean = account?.canBlockOrReport(target) == true

    fun canDeleteForEveryone(entry: ChatEntry): Boolean = account?.canDeleteForEveryone(entry) == true

    fun canClosePoll(entry: ChatEntry): Boolean = account?.canClosePoll(entry) == true

    fun collapsesAsBlocked(entry: ChatEntry): Boolean = account?.collapsesAsBlocked(entry) == true

    fun hiddenPendingReview(entry: ChatEntry): Boolean = account?.hiddenPendingReview(entry) == true

    suspend fun closePoll(context: Context, entry: ChatEntry): String? = act(context) { it.closePoll(entry) }

    suspend fun votePoll(context: Context, entry: ChatEntry, choices: Set<Int>): String? = act(context) { it.votePoll(entry, choices) }

    /** Mark a letter whose seal broke as opened. */
    suspend fun openLetter(context: Context, entry: ChatEntry) {
        locked(context) { it.openLetter(entry) }
    }

    /** Open an incoming view-once entry its one time: its bytes and mime; null when it can't be opened any more. */
    suspend fun openViewOnce(context: Context, entry: ChatEntry): Pair<ByteArray, String>? = locked(context) { it.openViewOnce(entry) }

    suspend fun markSeen(context: Context, conversationId: String) {
        locked(context) { it.markSeen(conversationId) }
    }

    suspend fun markRead(context: Context, peerAccountId: String) {
        locked(context) { it.markRead(peerAccountId) }
    }

    suspend fun setReadReceiptsFor(context: Context, peerAccountId: String, on: Boolean?) {
        locked(context) { it.setReadReceiptsFor(peerAccountId, on) }
    }

    /** This person's own read-receipts choice; null follows the default. */
    fun readReceiptsChoice(peerAccountId: String): Boolean? = account?.readReceiptsChoice(peerAccountId)

    suspend fun dismissReports(context: Context, groupId: String, author: String, at: Long) {
        locked(context) { it.dismissReports(groupId, author, at) }
    }

    /** The reports on [groupId]'s posts sent to this account as its moderator. */
    internal fun groupReports(groupId: String): List<ReportEntry> =
        account?.groupReports(groupId).orEmpty()

    /** The safety reports people sent this account, newest last. */
    fun incomingReports(): List<ChatEntry> = account?.incomingReports().orEmpty()

    /** Open [peerAccountId]'s chat (marking it read) and fetch what's new, in [scope]. */
    fun openAndRefresh(scope: CoroutineScope, context: Context, peerAccountId: String) {
        val app = context.applicationContext ?: context
        scope.launch {
            locked(app, refresh = true) { it.openConversation(peerAccountId) }
            sync(app)
        }
    }

    // disappearing messages
    fun timer(conversationId: String): Int = account?.timer(conversationId) ?: 0

    fun defaultTimer(): Int = account?.defaultTimer() ?: 0

    suspend fun setTimer(context: Context, conversationId: String, seconds: Int): String? =
        act(context) { it.setTimer(conversationId, seconds) }

    suspend fun setDefaultTimer(context: Context, seconds: Int): String? = act(context) { it.setDefaultTimer(seconds) }

    fun nextMessageTimer(conversationId: String): Int? = account?.nextMessageTimer(conversationId)

    fun setNextMessageTimer(conversationId: String, seconds: Int?) {
        account?.setNextMessageTimer(conversationId, seconds)
    }

    // ---------------------------------------------------------------- groups and communities

    fun groupInvitedBy(groupId: String): String? = account?.groupInvitedBy(groupId)

    suspend fun answerGroupInvitation(context: Context, groupId: String, accept: Boolean): String? =
        act(context) { it.answerGroupInvitation(groupId, accept) }

    suspend fun approveJoin(context: Context, groupId: String, accountId: String): String? =
        act(context) { it.answerJoin(groupId, accountId, true) }

    suspend fun declineJoin(context: Context, groupId: String, accountId: String): String? =
        act(context) { it.answerJoin(groupId, accountId, false) }

    suspend fun approveLinkRequest(context: Context, groupId: String, accountId: String): String? =
        act(context) { it.answerLinkRequest(groupId, accountId, true) }

    suspend fun declineLinkRequest(context: Context, groupId: String, accountId: String): String? =
        act(context) { it.answerLinkRequest(groupId, accountId, false) }

    suspend fun addGroupMembers(context: Context, groupId: String, typedNames: List<String>, picks: List<String>): String? =
        act(context) { it.addGroupMembers(groupId, typedNames, picks) }.also { afterMembershipChange(context) }

    suspend fun removeGroupMember(context: Context, groupId: String, member: String): String? =
        act(context) { it.removeGroupMember(groupId, member) }.also { afterMembershipChange(context) }

    suspend fun removeMember(context: Context, groupId: String, member: String): String? = removeGroupMember(context, groupId, member)

    suspend fun banMember(context: Context, groupId: String, member: String): String? =
        act(context) { it.banMember(groupId, member, true) }.also { afterMembershipChange(context) }

    suspend fun unbanMember(context: Context, groupId: String, member: String): String? =
        act(context) { it.banMember(groupId, member, false) }

    fun bannedMembers(groupId: String): List<String> = account?.bannedMembers(groupId).orEmpty()

    /** The admins of a managed plain group; empty when nobody manages it. */
    fun groupAdmins(groupId: String): List<String> = account?.groupAdmins(groupId).orEmpty()

    fun joinRequests(groupId: String): List<JoinRequestEntry> = account?.joinRequests(groupId).orEmpty()

    fun linkRequests(groupId: String): List<JoinRequestEntry> = account?.linkRequests(groupId).orEmpty()

    suspend fun setAdmin(context: Context, groupId: String, member: String, on: Boolean): String? =
        act(context) { it.setModerator(groupId, member, on) }

    suspend fun setGroupAdmin(context: Context, groupId: String, member: String, on: Boolean): String? =
        act(context) { it.setGroupAdmin(groupId, member, on) }

    suspend fun muteMember(context: Context, groupId: String, member: String, mute: Boolean): String? =
        act(context) { it.muteMember(groupId, member, mute) }

    suspend fun leaveGroup(context: Context, groupId: String): String? = act(context) { it.leaveGroup(groupId) }
        .also { if (it == null) ChatExtrasStore.cancelRelayHeldFor(context, "group:$groupId") }

    suspend fun renameGroup(context: Context, groupId: String, name: String): String? = act(context) { it.renameGroup(groupId, name) }

    suspend fun setGroupPhoto(context: Context, groupId: String, jpeg: ByteArray?): String? =
        act(context) { it.setGroupPhoto(groupId, jpeg) }

    suspend fun setBroadcast(context: Context, groupId: String, on: Boolean): String? = act(context) { it.setBroadcast(groupId, on) }

    fun hostJoins(groupId: String): Boolean? = account?.hostJoins(groupId)

    suspend fun setHostJoins(context: Context, groupId: String, on: Boolean): String? = act(context) { it.setHostJoins(groupId, on) }

    suspend fun turnOffGroupInviteLink(context: Context, groupId: String): String? = act(context) { it.turnOffGroupInviteLink(groupId) }

    suspend fun createGroupInviteLink(context: Context, groupId: String): Result<String> = attempt(context) { it.createGroupInviteLink(groupId) }

    suspend fun updateCommunity(context: Context, groupId: String, name: String, description: String): String? =
        act(context) { it.updateCommunity(groupId, name, description) }

    /** Start a group with these account ids (the picker's form of [createGroupWith]). */
    suspend fun createGroupWith(context: Context, name: String, accountIds: List<String>): Result<String> =
        createGroupWith(accountIds, context, name)

    /** Delete the account: the screen's argument order for [deleteAccountWithListings]. */
    suspend fun deleteAccountWithListings(
        context: Context,
        transferTo: String?,
        deleteListings: Boolean,
        eraseLocal: Boolean,
        eraseWallet: Boolean,
    ): Result<Unit> = deleteAccountWithListings(eraseLocal, context, eraseWallet, transferTo?.takeIf { it.isNotBlank() }, deleteListings)

    suspend fun createGroup(context: Context, name: String, usernames: List<String>): Result<String> =
        com.renvotro.midnightmessenger.signal.createGroup(usernames, context, name)

    suspend fun createCommunity(
        context: Context,
        name: String,
        handle: String,
        description: String,
        listed: Boolean,
        rules: CommunityRules,
    ): Result<String> = attempt(context) { it.createCommunity(name, handle, description, listed, rules) }

    suspend fun joinGroupWithLink(context: Context, ready: SignalAccount.InviteLinkPreview.Ready): String? =
        act(context) { it.joinGroupWithLink(ready) }

    suspend fun requestToJoin(
        context: Context,
        listing: RelayClient.CommunityListing,
        note: String?,
        answer: String? = null,
        code: String? = null,
        ageConfirmed: Boolean = false,
        areaConfirmed: Boolean = false,
    ): String? = act(context) { it.requestToJoin(listing, note, answer, code, ageConfirmed, areaConfirmed) }
        .also { if (it == null) CommunityJoinWatch.track(context, listing.id) }

    suspend fun listCommunities(context: Context): List<RelayClient.CommunityListing> =
        peek(context) { it.founding.listCommunities() }.orEmpty()

    fun communityRules(groupId: String): CommunityRules = account?.communityRules(groupId) ?: CommunityRules.fromJson(null)

    fun inviteCode(groupId: String): String? = account?.inviteCode(groupId)

    fun communityName(groupId: String, accountId: String): String? = account?.communityName(groupId, accountId)

    fun myAlias(groupId: String): String? = account?.myAlias(groupId)

    fun changeAlias(groupId: String): String = account?.changeAlias(groupId) ?: error(words(R.string.notif_err_set_up_chats_first))

    fun aliasSeal(groupId: String, accountId: String?): Int = account?.aliasSeal(groupId, accountId) ?: 0

    fun showsUsernameIn(groupId: String): Boolean = account?.showsUsernameIn(groupId) == true

    /** Show (or hide) our username in a community; throws when it can't be sent. */
    fun setShowUsername(groupId: String, show: Boolean) {
        val held = account ?: throw IllegalStateException(words(R.string.notif_err_set_up_chats_first))
        held.setShowUsername(groupId, show)
        publish()
    }

    suspend fun sealedGroupReceipt(groupId: String): Triple<String, String, Boolean>? =
        withContext(Dispatchers.IO) { com.renvotro.midnightmessenger.signal.sealedGroupReceipt(groupId) }

    fun groupTypingLine(groupId: String): GroupTypingLine.Line? = account?.groupTypingLine(groupId)

    // ---------------------------------------------------------------- stories and highlights

    fun stories(): List<StoryItem> = account?.stories().orEmpty()

    fun seenStories(): Set<String> = account?.seenStories().orEmpty()

    fun mutedStoryAuthors(): Set<String> = account?.mutedStoryAuthors().orEmpty()

    suspend fun markStorySeen(context: Context, id: String) {
        locked(context) { it.markStorySeen(id) }
    }

    suspend fun deleteStory(context: Context, id: String): String? = act(context) { it.deleteStory(id) }

    suspend fun deleteOwnStory(context: Context, id: String): Boolean = locked(context) { it.deleteStory(id); true } == true

    suspend fun replyToStory(context: Context, item: StoryItem, text: String): String? = act(context) { it.replyToStory(item, text) }

    suspend fun sendStory(
        context: Context,
        viewers: List<String>,
        media: PreparedMedia?,
        caption: String?,
        background: String?,
        text: String?,
        font: String? = null,
        background2: String? = null,
        textColor: String? = null,
        motion: String? = null,
        audience: String? = null,
        hours: Int? = null,
    ): String? = act(context) {
        it.sendStory(viewers, media, caption, background, text, font, background2, textColor, motion, audience, hours)
    }

    suspend fun setStoryAuthorMuted(context: Context, author: String, muted: Boolean) {
        locked(context) { it.setStoryAuthorMuted(author, muted) }
    }

    suspend fun setStoryAudience(context: Context, audience: StoryAudience, except: Set<String>, only: Set<String>) {
        locked(context) { it.setStoryAudience(audience, except, only) }
    }

    suspend fun setStoryHours(context: Context, hours: Int) {
        locked(context) { it.setStoryHours(hours) }
    }

    fun highlights(): List<ProfileHighlight> = account?.highlights().orEmpty()

    /** A highlight's photo or video, fetched and opened (blocking: call it off the main thread). */
    fun highlightBytes(highlight: ProfileHighlight): ByteArray? = runCatching { account?.highlightBytes(highlight) }.getOrNull()

    fun highlightAudience(id: String): Audience = account?.highlightAudience(id) ?: Audience.EVERYONE

    fun isHighlight(id: String): Boolean = account?.isHighlight(id) == true

    suspend fun addHighlight(context: Context, storyId: String, audience: Audience): String? =
        act(context) { it.addHighlight(storyId, audience) }

    suspend fun removeHighlight(context: Context, id: String): String? = act(context) { it.removeHighlight(id) }

    suspend fun removeHighlight(context: Context, highlight: ProfileHighlight): String? = removeHighlight(context, highlight.id)

    suspend fun setHighlightAudience(context: Context, id: String, audience: Audience): String? =
        act(context) { it.setHighlightAudience(id, audience) }

    suspend fun setHighlightAudience(context: Context, highlight: ProfileHighlight, audience: Audience): String? =
        setHighlightAudience(context, highlight.id, audience)

    // ---------------------------------------------------------------- profile and presence

    fun ownProfile(): OwnProfile = account?.ownProfile() ?: OwnProfile(displayName = myUsername().orEmpty())

    suspend fun saveOwnProfile(context: Context, next: OwnProfile): String? = act(context) { it.saveOwnProfile(next) }

    suspend fun editOwnProfile(context: Context, edit: (OwnProfile) -> OwnProfile): String? =
        act(context) { it.saveOwnProfile(edit(it.ownProfile())) }

    suspend fun setBasicsOnly(context: Context, on: Boolean): String? =
        act(context) { it.saveOwnProfile(it.ownProfile().withBasicsOnly(on)) }

    suspend fun addProfileVideo(context: Context, video: PreparedMedia): String? = act(context) { it.addProfileVideo(video) }

    suspend fun profilePhotoBytes(ref: ProfilePhotoRef): ByteArray? = com.renvotro.midnightmessenger.signal.profilePhotoBytes(ref)

    suspend fun profileVideoBytes(ref: ProfileVideoRef): ByteArray? = com.renvotro.midnightmessenger.signal.profileVideoBytes(ref)

    fun presenceEnabled(): Boolean = account?.presenceEnabled() == true

    suspend fun setPresence(context: Context, on: Boolean) {
        locked(context) { it.setPresence(on) }
        presenceRevision.value++
    }

    suspend fun broadcastPresence(context: Context, online: Boolean, force: Boolean = false) {
        peek(context) { it.broadcastPresence(online, force) }
    }

    suspend fun answerPresence(context: Context) {
        peek(context) { it.answerPresence() }
        presenceRevision.value++
    }

    // ---------------------------------------------------------------- privacy settings

    fun readReceiptsEnabled(): Boolean = account?.readReceiptsEnabled() == true

    suspend fun setReadReceipts(context: Context, on: Boolean) {
        locked(context) { it.setReadReceipts(on) }
    }

    fun typingIndicatorsEnabled(): Boolean = account?.typingIndicatorsEnabled() == true

    suspend fun setTypingIndicators(context: Context, on: Boolean) {
        locked(context) { it.setTypingIndicators(on) }
    }

    fun sealedSenderEnabled(): Boolean = account?.sealedSenderEnabled() == true

    /** How sealed sending stands with [peerAccountId] (for the sealed-sender lines and banner). */
    fun sealedSenderStatus(peerAccountId: String): SignalAccount.SealedSenderStatus? = account?.sealedSenderStatus(peerAccountId)

    suspend fun setSealedSender(context: Context, on: Boolean): String? = act(context) { it.setSealedSender(on) }

    fun autoBackupStatus(): SignalAccount.AutoBackupStatus? = account?.autoBackupStatus()

    fun ownDeviceCountIfKnown(): Int? = account?.ownDeviceCountIfKnown()

    suspend fun sendCover(): SignalAccount.CoverResult = withContext(Dispatchers.IO) { com.renvotro.midnightmessenger.signal.sendCover() }

    /** Register (or with null, clear) the UnifiedPush endpoint the relay wakes us through. */
    suspend fun setUnifiedPushEndpoint(context: Context, endpoint: String?): PushRegistration? =
        locked(context) { it.setUnifiedPushEndpoint(endpoint) }

    // ---------------------------------------------------------------- devices

    /** Our devices as (device id, linked at); the error words when they can't be listed. */
    suspend fun linkedDevices(context: Context): Pair<List<Pair<Int, Long>>?, String?> {
        val list = peek(context) { it.linkedDevices() }
        return list to (if (list == null) lastError ?: words(R.string.notif_err_set_up_chats_first) else null)
    }

    suspend fun linkDevice(context: Context, qrText: String): Pair<String?, String?> {
        val code = locked(context) { it.linkDevice(qrText) }
        return code to (if (code == null) lastError ?: words(R.string.notif_err_set_up_chats_first) else null)
    }

    suspend fun unlinkDevice(context: Context, deviceId: Int): String? = act(context) { it.founding.unlinkDevice(deviceId) }

    // ---------------------------------------------------------------- wallet requests and payments

    fun canPay(peerAccountId: String): Boolean = account?.canPay(peerAccountId) == true

    fun walletRequestState(peerAccountId: String, at: Long): String? = account?.walletRequestState(peerAccountId, at)

    suspend fun dismissWalletRequest(context: Context, peerAccountId: String, at: Long) {
        locked(context) { it.dismissWalletRequest(peerAccountId, at) }
    }

    suspend fun sendWalletReply(context: Context, peerAccountId: String, at: Long, address: String): String? =
        act(context) { it.sendWalletReply(peerAccountId, at, address) }

    suspend fun sendWalletRequest(context: Context, peerAccountId: String, chain: String, network: String): String? =
        act(context) { it.sendWalletRequest(peerAccountId, chain, network) }

    fun walletsOf(peerAccountId: String, chain: String, network: String): List<String> =
        account?.walletsOf(peerAccountId, chain, network).orEmpty()

    fun hasPendingWalletRequest(peerAccountId: String, chain: String, network: String): Boolean =
        account?.hasPendingWalletRequest(peerAccountId, chain, network) == true

    fun contactsWithWallet(chain: String, network: String): List<Contact> =
        account?.contactsWithWallet(chain, network).orEmpty()

    suspend fun sendPaymentRequest(
        context: Context,
        peerAccountId: String,
        amount: String?,
        sentAt: Long? = null,
        asset: ChatPayload.PayAsset? = null,
    ): String? {
        // Our receive address from the wallet: the shielded one for a private asset.
        val key = if (asset?.isPrivate == true) "shielded" else "unshielded"
        val address = sendPaymentRequestAddress(context, key) ?: return words(R.string.sm_err_no_wallet)
        return act(context) { it.sendPaymentRequest(peerAccountId, amount, sentAt, asset, address) }
    }

    fun paymentFor(accountId: String, requestSentAt: Long): PaymentRequestRef? = account?.paymentFor(accountId, requestSentAt)

    fun answeredAsk(peerAccountId: String, askAt: Long): Boolean = account?.answeredAsk(peerAccountId, askAt) == true

    suspend fun feesCovered(): Result<FeesCovered> = withContext(Dispatchers.IO) {
        runCatching { (account ?: error(words(R.string.notif_err_not_signed_in))).founding.feesCovered() }
    }

    suspend fun setKeeperDustAddress(address: String?): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { (account ?: error(words(R.string.notif_err_not_signed_in))).founding.setKeeperDustAddress(address) }
    }

    fun gifSearch(): GifSearchProvider = account?.let { held ->
        RelayGifSearch(object : GifRelay {
            override fun list(pathAndQuery: String): JSONObject = held.founding.gifs(pathAndQuery)
            override fun media(relativeUrl: String, maxBytes: Int): ByteArray = held.founding.gifMedia(relativeUrl, maxBytes)
        })
    } ?: DisabledGifSearch

    // ---------------------------------------------------------------- schedules on the relay

    sealed interface RelaySchedules {
        class Items(val features: RelayClient.ScheduleFeatures, val list: List<RelayClient.ScheduledItem>) : RelaySchedules
        data object Unsupported : RelaySchedules
        data object Unavailable : RelaySchedules
    }

    suspend fun relaySchedules(context: Context): RelaySchedules {
        val held = opened(context) ?: return RelaySchedules.Unavailable
        return withContext(Dispatchers.IO) {
            try {
                val list = held.founding.scheduledList() ?: return@withContext RelaySchedules.Unsupported
                RelaySchedules.Items(held.founding.scheduleFeatures ?: RelayClient.ScheduleFeatures.NONE, list)
            } catch (e: Exception) {
                if (e is RelayException && e.status == 404) RelaySchedules.Unsupported else RelaySchedules.Unavailable
            }
        }
    }

    suspend fun scheduleOnRelay(context: Context, peerAccountId: String, text: String, at: Long): SignalAccount.ScheduleResult =
        locked(context) { it.scheduleOnRelay(peerAccountId, null, text, null, null, at) } ?: SignalAccount.ScheduleResult.Unsupported

    suspend fun scheduleGroupOnRelay(context: Context, groupId: String, text: String, at: Long): SignalAccount.ScheduleResult =
        locked(context) { it.scheduleOnRelay(null, groupId, text, null, null, at) } ?: SignalAccount.ScheduleResult.Unsupported

    suspend fun scheduleMediaOnRelay(
        context: Context,
        peerAccountId: String,
        media: PreparedMedia,
        caption: String?,
        at: Long,
    ): SignalAccount.ScheduleResult =
        locked(context) { it.scheduleOnRelay(peerAccountId, null, null, media, caption, at) } ?: SignalAccount.ScheduleResult.Unsupported

    suspend fun scheduleGroupMediaOnRelay(
        context: Context,
        groupId: String,
        media: PreparedMedia,
        caption: String?,
        at: Long,
    ): SignalAccount.ScheduleResult =
        locked(context) { it.scheduleOnRelay(null, groupId, null, media, caption, at) } ?: SignalAccount.ScheduleResult.Unsupported

    /** Cancel a message held on the relay: true gone, false already sent, null no answer. */
    suspend fun cancelOnRelay(context: Context, relayId: String): Boolean? = peek(context) { it.founding.cancelScheduled(relayId) }

    suspend fun forgetScheduledBlob(context: Context, blob: String?) {
        if (blob == null) return
        peek(context) { it.forgetScheduledBlob(blob) }
    }

    suspend fun scheduledMedia(context: Context, blob: String): PreparedMedia? = peek(context) { it.scheduledMedia(blob) }

    /** Re-seal a relay-held one-to-one message (new text or time): true done, false gone, null no answer. */
    suspend fun resealOnRelay(
        context: Context,
        relayId: String,
        peerAccountId: String,
        text: String,
        at: Long,
        timer: Int?,
        blob: String?,
    ): Boolean? = peek(context) { it.resealOnRelay(relayId, peerAccountId, text, at, timer, blob) }

    suspend fun resealGroupOnRelay(
        context: Context,
        relayId: String,
        groupId: String,
        text: String,
        at: Long,
        timer: Int?,
        blob: String?,
    ): SignalAccount.GroupResealResult? = peek(context) { it.resealGroupOnRelay(relayId, groupId, text, at, timer, blob) }

    /** The group's current key stamp, to tell whether a held group message is still readable. */
    suspend fun groupScheduleStamp(context: Context, groupId: String): String? = peek(context) { it.groupScheduleStamp(groupId) }

    /** Record a message the relay sent at its time as sent, in its chat. */
    suspend fun recordScheduledSent(
        context: Context,
        thread: String,
        text: String,
        at: Long,
        timer: Int?,
        blob: String?,
        isGroup: Boolean,
    ) {
        locked(context) { it.recordScheduledSent(thread, text, at, timer, blob, isGroup) }
    }

    // ---------------------------------------------------------------- calls signalling

    /** Tell [peerAccountId]'s phones to ring for [callId]. */
    suspend fun ringCall(peerAccountId: String, callId: String): Boolean = withContext(Dispatchers.IO) {
        runCatching { account?.founding?.ringCall(peerAccountId, callId) != null }.getOrDefault(false)
    }

    /** Send a call signal to [peerAccountId]; whether it went. */
    suspend fun sendCall(context: Context, peerAccountId: String, call: ChatPayload.Call): Boolean =
        peek(context) { it.sendCall(peerAccountId, call) } == true

    /** The group call running in [groupId], if any. */
    suspend fun groupCall(groupId: String): GroupCall? = account?.groupCall(groupId)

    /** The region listing, cached for ten minutes. */
    internal suspend fun cachedRegions(): CallRegions.Listing? {
        regionsCache?.let { (at, listing) -> if (System.currentTimeMillis() - at < 600_000L) return listing }
        val fresh = cachedRegionsFresh() ?: return regionsCache?.second
        regionsCache = System.currentTimeMillis() to fresh
        return fresh
    }

    suspend fun callAccess(room: String, region: String? = null): CallAccess? = withContext(Dispatchers.IO) {
        runCatching { account?.callAccess(room, region, false) }.getOrNull()
    }

    /** Start the region race early so the first call doesn't wait for it. */
    suspend fun prewarmCallRegion(context: Context) {
        opened(context) ?: return
        callRegionForNewCall(context)
    }

    // ---------------------------------------------------------------- live location and meetups

    fun liveLocationShares(): List<LiveLocation.Share> = account?.liveLocationShares().orEmpty()

    fun liveLocationSettings(): LiveLocation.Settings = account?.liveLocationSettings() ?: LiveLocation.Settings()

    suspend fun setLiveLocationSettings(context: Context, settings: LiveLocation.Settings): String? =
        act(context) { it.setLiveLocationSettings(settings) }

    fun incomingLiveLocations(): List<LiveLocation.Incoming> = account?.incomingLiveLocations().orEmpty()

    /** Start sharing our live location with [peerAccountId] for [duration], at [precision]. */
    suspend fun startLiveLocation(
        context: Context,
        peerAccountId: String,
        duration: LiveLocation.Duration,
        precision: LiveLocation.Precision,
    ): String? = act(context) { it.startLiveLocation(peerAccountId, duration, precision) }.also {
        if (it == null) LiveLocationEngine.refresh(context.applicationContext ?: context)
    }

    suspend fun liveLocationTick(
        context: Context,
        lat: Double,
        lon: Double,
        accuracyMeters: Float,
        names: (LiveLocation.Precision) -> LiveLocation.PlaceNames?,
        onlyBackground: Boolean,
    ) {
        peek(context) { it.liveLocationTick(lat, lon, accuracyMeters, names, onlyBackground) }
    }

    suspend fun stopLiveLocation(context: Context, peerAccountId: String) {
        locked(context) { it.stopLiveLocation(peerAccountId) }
    }

    suspend fun stopAllLiveLocation(context: Context) {
        locked(context) { it.stopAllLiveLocation() }
    }

    // ---------------------------------------------------------------- cells, owners and operators

    suspend fun cellInfo(): Result<RelayClient.CellInfo?> = withContext(Dispatchers.IO) { com.renvotro.midnightmessenger.signal.cellInfo() }

    suspend fun ownerCells(context: Context): Result<OwnerCells> {
        opened(context)
        return ownerCall { it.founding.ownerCells() }
    }

    suspend fun ownerViewToken(): Result<String> = ownerCall { it.founding.ownerViewToken() }

    suspend fun deleteOwnerViewToken(): Result<Unit> = ownerCall { it.founding.deleteOwnerViewToken() }

    suspend fun setOwnerOfflineAlerts(on: Boolean): Result<Boolean> = ownerCall { it.founding.ownerAlerts(on) }

    suspend fun unlinkOperatorCell(cellId: String): Result<Unit> = operatorCall { it.founding.unlinkOperatorCell(cellId) }

    suspend fun operatorCode(): Result<OperatorLinkCode> = operatorCall { it.founding.operatorCode() }

    suspend fun operatorStatus(): Result<OperatorStatus> = operatorCall { it.founding.operatorStatus() }.onSuccess { status ->
        KeptLofts.record(myAccountId(), status.cells.map { it.id }.toSet())
    }

    /** A refused activation says why (CellActivationErrors) where the relay's answer names it. */
    suspend fun activateCell(activation: MidnightSelectLinks.CellActivation): Result<OperatorPairing> =
        operatorCall {
            try { it.activateCell(activation) }
            catch (e: RelayException) { throw CellActivationErrors.message(e)?.let(::IllegalStateException) ?: e }
        }

    suspend fun networkStatus(): Result<LiveNetwork> = com.renvotro.midnightmessenger.signal.networkStatus()

    // ---------------------------------------------------------------- LoftHop

    suspend fun loftHopAvailability(): LoftHopRoute.Unavailable? {
        val held = account ?: return LoftHopRoute.Unavailable.Unknown
        return withContext(Dispatchers.IO) { runCatching { held.loftHopAvailability() }.getOrElse { LoftHopRoute.Unavailable.Unknown } }
    }

    fun loftHopChanged() {
        val held = account ?: return
        val context = appContext() ?: return
        held.setLoftHop(LoftHopSetting.isOn(context))
    }

    fun loftHopTaken(peerAccountId: String): LoftHopRoute.Taken? = account?.loftHopTaken(peerAccountId)

    fun loftHopLastSend(): LoftHopTransport.LastSend? = account?.loftHopLastSend()

    fun loftHopWaiting(): Boolean = account?.loftHopWaiting() == true

    fun loftHopWaitingCount(peerAccountId: String): Int = account?.loftHopWaitingCount(peerAccountId) ?: 0

    // ---------------------------------------------------------------- meeting in person and the mesh

    suspend fun inPersonCard(context: Context): String? = peek(context) { it.inPersonCard() }

    suspend fun scanInPerson(context: Context, text: String): SignalAccount.InPersonResult? =
        locked(context) { it.scanInPerson(text) }

    suspend fun meshOutgoing(context: Context): List<SignalAccount.MeshOutgoing> = peek(context) { it.meshOutgoing() }.orEmpty()

    suspend fun meshBlob(context: Context, blobId: String): ByteArray? = peek(context) { it.meshBlob(blobId) }

    suspend fun meshIdentityKey(context: Context): ByteArray? = peek(context) { it.meshIdentityKey() }

    suspend fun meshPanicClear(context: Context): Int = locked(context) { it.meshClear(panic = true) } ?: 0

    suspend fun meshEmergencyClear(context: Context): Int = locked(context) { it.meshClear(panic = false) } ?: 0

    /** Open an envelope the mesh brought for us; what it held, or null when it isn't ours to open. */
    suspend fun meshReceived(context: Context, envelope: MeshEnvelope): MeshOpened? = locked(context) { it.meshReceived(envelope) }

    /** Keep a photo or file the mesh brought whole, under its attachment id. */
    suspend fun meshBlobReceived(context: Context, attachmentId: String, blob: ByteArray) {
        peek(context) { it.meshBlobReceived(attachmentId, blob) }
    }

    // ---------------------------------------------------------------- nested types

    /** Where a sign-in stands after a step. */
    sealed interface SignInStep {
        /** Signed in, as [username]. */
        class Done(val username: String?) : SignInStep

        /** The ticket needs another factor (TOTP), with the passkey's secret carried along. */
        class NeedsSecondStep(val ticket: SignInApi.SignInTicket, val backupSecret: ByteArray? = null) : SignInStep

        class Failed(val message: String) : SignInStep
    }

    sealed interface SignupOutcome {
        data object Created : SignupOutcome
        data object NeedsInvite : SignupOutcome
        data object Reserved : SignupOutcome
        class Failed(val message: String, val taken: Boolean = false) : SignupOutcome
    }

    /** A solved sign-up puzzle. */
    class SolvedPuzzle(val challenge: String, val nonce: String, val expiresAt: Long)

    sealed interface PasskeyResult {
        data object Done : PasskeyResult
        data object DoneWithoutBackup : PasskeyResult
        data object Cancelled : PasskeyResult
        class Failed(val message: String) : PasskeyResult
    }

    enum class PushRegistration { OK, RELAY_UPDATE_PENDING, OFF_ON_RELAY, NOT_PRIMARY }

    enum class RestoreStart { READY, NONE }

    /** The relay's network status with the round trip it took. */
    class LiveNetwork(val status: RelayClient.NetworkStatus?, val latencyMillis: Long, val at: Long)
}
