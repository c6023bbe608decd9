package com.renvotro.midnightmessenger.cherami

import kotlinx.coroutines.CompletableDeferred

/** Suspends until the consent answer has been completed. */
internal suspend fun awaitConsent(waiter: CompletableDeferred<Boolean>): Boolean = waiter.await()
