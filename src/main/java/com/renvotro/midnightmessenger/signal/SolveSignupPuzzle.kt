package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

/**
 * Fetches the signup puzzle and solves it locally. Returns
 * null when the relay has no challenge to solve.
 */
internal suspend fun solveSignupPuzzle(): Result<SignalMessaging.SolvedPuzzle?> =
    runCatching {
        val challenge = SignalMessaging.anonymous().signupChallenge() ?: return@runCatching null
        // The caller's Job lets the solver stop once this coroutine is cancelled.
        val job = currentCoroutineContext()[Job]
        // No nonce fails the Result; only a missing challenge succeeds with null.
        val nonce = withContext(Dispatchers.Default) {
            signupNonce(challenge, job)
        } ?: error(SignalMessaging.words(R.string.notif_err_signup_check))
        SignalMessaging.SolvedPuzzle(challenge.challenge, nonce, challenge.expiresAt)
    }
