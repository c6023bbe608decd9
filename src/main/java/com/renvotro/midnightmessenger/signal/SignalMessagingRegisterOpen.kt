package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signal.SignalMessaging.SignupOutcome
import com.renvotro.midnightmessenger.signalpilot.RelayException
import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import kotlinx.coroutines.sync.withLock

/**
 * Signup via open registration with a solved puzzle. A stale puzzle
 * ([RelayException] `pow_invalid` / `pow_expired` / `challenge_invalid`) is re-solved once and the
 * signup is tried again. Every exit is a [SignupOutcome].
 */
internal suspend fun registerOpen(
    puzzle: SignalMessaging.SolvedPuzzle?,
    context: Context,
    display: String,
    displayName: String?,
): SignalMessaging.SignupOutcome {
    // A name passing for a built-in or official handle is refused as a reserved one.
    if (SignalMessaging.imitatedHandle(display) != null) return SignupOutcome.Reserved
    // A passed-in puzzle is used only if it has no expiry or more than 30s left.
    var current =
        puzzle?.takeIf { it.expiresAt == 0L || it.expiresAt - System.currentTimeMillis() > 30_000L }
    // At most two passes. The second runs only after the first gets pow_invalid or pow_expired,
    // which makes the locked block yield null.
    repeat(2) { attempt ->
        val p = current ?: run {
            val solved = SignalMessaging.solveSignupPuzzle()
            // A solver error ends signup as Failed. A successful solve that yields no puzzle means
            // an invite is needed.
            solved.exceptionOrNull()?.let { return SignupOutcome.Failed(SignalMessaging.describe(it)) }
            solved.getOrNull() ?: return SignupOutcome.NeedsInvite
        }
        // Registration, setting the shared account, publishing and sync scheduling all run under
        // the lock. Null from this block means retry.
        val outcome = SignalMessaging.lock.withLock {
            try {
                val account = SignalAccount.registerOpen(
                    SignalMessaging.dir(context),
                    SignalMessaging.sealer(),
                    "https://relay.example",
                    display,
                    p.challenge,
                    p.nonce,
                )
                // A blank or whitespace-only name falls back to the account's username, then to
                // display.
                val name = displayName?.trim()?.ifEmpty { null } ?: account.myDisplayUsername() ?: display
                // Names longer than 64 characters are cut to the first 64.
                account.setProfile(name.take(64), null, null)
                SignalMessaging.account = account
                // Recovery code and auto backup are best effort.
                runCatching { account.createRecoveryCode() }
                runCatching { account.turnOnAutoBackup() }
                SignalMessaging.publish()
                SignalSyncWorker.schedule(context)
                SignupOutcome.Created
            } catch (e: RelayException) {
                when (e.code) {
                    "pow_invalid", "pow_expired", "challenge_invalid" ->
                        if (attempt == 0) null                      // retry below with a fresh puzzle
                        else SignupOutcome.Failed(SignalMessaging.describe(e)) // the retry didn't land either
                    "pow_required", "invite_required" -> SignupOutcome.NeedsInvite
                    "username_taken" -> SignupOutcome.Failed(SignalMessaging.words(R.string.notif_err_just_taken, display), taken = true)
                    "username_reserved" -> SignupOutcome.Reserved
                    "rate_limited" -> SignupOutcome.Failed(SignalMessaging.words(R.string.notif_err_signup_rate))
                    "network_unavailable" -> SignupOutcome.Failed(SignalMessaging.words(R.string.notif_err_signup_offline))
                    else -> SignupOutcome.Failed(SignalMessaging.describe(e))
                }
            } catch (e: Exception) {
                SignupOutcome.Failed(SignalMessaging.describe(e))
            }
        }
        if (outcome != null) return outcome
        // Dropping the puzzle forces a fresh solve on the next pass.
        current = null
    }
    return SignupOutcome.Failed(SignalMessaging.words(R.string.notif_err_signup_check))
}
