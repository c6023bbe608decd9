package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.ProofOfWork
import com.renvotro.midnightmessenger.signalpilot.SignInApi
import kotlinx.coroutines.Job

/**
 * Solves the signup proof-of-work. The solver stops early once [job] is no
 * longer active; it returns the nonce, or null when none was found.
 */
internal suspend fun signupNonce(
    challenge: SignInApi.PowChallenge,
    job: Job?,
): String? = ProofOfWork.solve(
    challenge.challenge,
    challenge.difficulty,
    cancelled = { job?.isActive == false },
)
