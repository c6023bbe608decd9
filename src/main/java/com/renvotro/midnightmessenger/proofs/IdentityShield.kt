/*
 * Turns each evidence snapshot into shield states and re-evaluates it at the times the policy
 * predicts a change, on Dispatchers.Default. Newer evidence cancels the running timer loop, and
 * equal consecutive states are dropped.
 */
package com.renvotro.midnightmessenger.proofs

import java.time.Clock
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

fun observeIdentityShield(
    source: IdentityShieldSource,
    clock: Clock = Clock.systemUTC(),
): Flow<IdentityShieldState> = source.observe()
    .flatMapLatest { evidence ->
        flow {
            var instant = clock.instant()
            emit(IdentityShieldPolicy.evaluate(evidence, instant))
            while (true) {
                // The loop ends, and the flow completes for this evidence, once the policy reports
                // no later change.
                val nextChangeAt = IdentityShieldPolicy.nextChangeAt(evidence, instant) ?: break
                // A change time at or before now still waits 1 ms rather than looping with no
                // delay.
                val delayMillis = Duration.between(instant, nextChangeAt)
                    .toMillis()
                    .coerceAtLeast(1)
                delay(delayMillis)
                instant = clock.instant()
                emit(IdentityShieldPolicy.evaluate(evidence, instant))
            }
        }
    }
    .distinctUntilChanged()
    .flowOn(Dispatchers.Default)
