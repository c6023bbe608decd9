/*
 * Keeps the current setup attempt and the open journey in two state flows, and mirrors both to
 * shared preferences so they survive a restart. load should run before the other calls, so a
 * stored attempt is restored rather than replaced by a fresh one from open. After that, open,
 * update and close move the journey along, each writing the same keys that load reads back.
 * Storage write failures are swallowed, so the in-memory flows still change.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the one in-progress create/sign-in attempt and which setup journey is currently open,
 * persisted in shared preferences so the resumable step survives a restart.
 */
object AccountSetupStore {

    enum class Mode { CREATE, SIGN_IN }

    private const val PREFS = "account_setup_flow"
    private const val STATE = "state_v1"
    private const val OPEN = "open"
    private const val EMAIL = "email_hint"

    private val _mode = MutableStateFlow<Mode?>(null)
    val mode: StateFlow<Mode?> = _mode

    private val _state = MutableStateFlow<SetupState?>(null)
    internal val state: StateFlow<SetupState?> = _state

    @Volatile private var loaded = false
    @Volatile private var signInPrefill: String? = null

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(context: Context, accountExists: Boolean) {
        // Only the first call in a process reads storage; later calls keep the in-memory state
        // even if accountExists has changed since.
        if (loaded) return
        loaded = true
        // An unreadable stored state is treated as no state, so setup starts fresh.
        val stored = runCatching { prefs(context).getString(STATE, null) }.getOrNull()
        val resumed = AccountSetupFlow.resume(AccountSetupFlow.decode(stored), accountExists)
        _state.value = resumed
        // When resume yields nothing, both the state and the open flag are dropped, so a later
        // load cannot reopen an empty journey.
        if (resumed == null) {
            runCatching { prefs(context).edit().remove(STATE).remove(OPEN).apply() }
        } else if (
            prefs(context).getBoolean(OPEN, false)
            && resumed.accountCreated
        ) _mode.value = Mode.CREATE
    }

    internal fun update(context: Context, state: SetupState) {
        _state.value = state
        runCatching {
            val editor = prefs(context).edit()
            // A finished attempt is removed rather than stored, so after a restart load finds no
            // state to resume.
            if (state.finished) editor.remove(STATE).remove(OPEN)
            else editor.putString(STATE, AccountSetupFlow.encode(state))
            editor.apply()
        }
    }

    /**
     * One-shot: the username given to open for sign-in is returned once, then null.
     */
    fun takeSignInPrefill(): String? {
        val value = signInPrefill
        signInPrefill = null
        return value
    }

    fun open(context: Context, mode: Mode, prefillUsername: String? = null) {
        // Only sign-in touches the prefill, and passing null clears an earlier one.
        if (mode == Mode.SIGN_IN) signInPrefill = prefillUsername
        // An existing attempt is kept, so reopening create resumes it instead of starting over.
        if (mode == Mode.CREATE && _state.value == null) update(context, AccountSetupFlow.start())
        _mode.value = mode
        // Only the create journey is marked open in storage, so load can restore create but never
        // sign-in.
        runCatching { prefs(context).edit().putBoolean(OPEN, mode == Mode.CREATE).apply() }
    }

    fun close(context: Context) {
        _mode.value = null
        runCatching { prefs(context).edit().putBoolean(OPEN, false).apply() }
        // Only discard progress when no account exists yet.
        if (_state.value?.accountCreated == false) {
            _state.value = null
            runCatching { prefs(context).edit().remove(STATE).apply() }
        }
    }

    /**
     * Unlike close, this also forgets the email hint and drops progress even for a created
     * account.
     */
    fun clear(context: Context) {
        _mode.value = null
        _state.value = null
        runCatching {
            prefs(context).edit().remove(STATE).remove(OPEN).remove(EMAIL).apply()
        }
    }

    /**
     * Null unless an account exists, setup is unfinished and at least one step is left; for
     * example, a remaining count of 0 gives null.
     */
    fun remaining(): Int? =
        _state.value?.takeIf { it.accountCreated && !it.finished }
            ?.let { AccountSetupFlow.remaining(it).takeIf { n -> n > 0 } }

    fun emailHint(context: Context): String? =
        runCatching { prefs(context).getString(EMAIL, null) }.getOrNull()

    /**
     * The hint has its own key, which update and close never touch; null removes it.
     */
    fun setEmailHint(context: Context, email: String?) {
        runCatching {
            val editor = prefs(context).edit()
            if (email == null) editor.remove(EMAIL) else editor.putString(EMAIL, email)
            editor.apply()
        }
    }
}
