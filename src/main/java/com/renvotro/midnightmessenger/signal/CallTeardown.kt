package com.renvotro.midnightmessenger.signal

/**
 * Releases one call's resources exactly once, shielding each step
 * from the next: a step that throws or hangs does not stop the others.
 */
class CallTeardown(
    private val stepTimeoutMs: Long = 2_500,
    // Creates the thread an off-main step runs on.
    private val worker: (Runnable) -> Thread = { runnable ->
        Thread(runnable, "call-teardown").apply { isDaemon = true }
    },
) {
    // Release action of each resource still held, in the order they were held.
    private val held = LinkedHashMap<CallResource, () -> Unit>()

    @Synchronized
    fun held(): Set<CallResource> = held.keys.toSet()

    /**
     * Holds [release] for [resource]. If a release was already held for it,
     * that earlier release runs right away.
     */
    fun hold(resource: CallResource, background: ((() -> Unit) -> Unit)? = null, release: () -> Unit) {
        // put returns the release that was held before. A second hold replaces it and runs the old
        // one. A first hold runs nothing.
        val action = synchronized(this) { held.put(resource, release) } ?: return
        run(resource, action, background)
    }

    /**
     * Takes the holding under the lock, then runs the release without the
     * lock. Returns null if [resource] wasn't held or its release was handed
     * to [background].
     */
    fun release(resource: CallResource, background: ((() -> Unit) -> Unit)? = null): StepResult? {
        // The release is removed under the lock, so concurrent callers cannot both get it, and it
        // runs at most once.
        val action = synchronized(this) { held.remove(resource) } ?: return null
        return run(resource, action, background)
    }

    private fun run(
        resource: CallResource,
        action: () -> Unit,
        background: ((() -> Unit) -> Unit)?,
    ): StepResult? {
        // An off-main step handed to [background] finishes later, so no result is returned.
        if (background != null && resource.offMain) {
            background { step(resource, action) }
            return null
        }
        return step(resource, action)
    }

    /** Drops [resource] without running its release. */
    @Synchronized
    fun forget(resource: CallResource) {
        held.remove(resource)
    }

    fun releaseAll(background: ((() -> Unit) -> Unit)? = null): Map<CallResource, StepResult> {
        // Drain under the lock, then release outside it, in resource order.
        val snapshot = synchronized(this) { held.toList().also { held.clear() } }
        // Releases run in CallResource ordinal order, not in the order they were held.
        val order = snapshot.sortedBy { it.first.ordinal }
        val out = LinkedHashMap<CallResource, StepResult>()
        if (background == null) {
            for ((resource, action) in order) out[resource] = step(resource, action)
            return out
        }
        // Off-main resources are released together on [background]; their
        // results are not part of the returned map.
        val (inline, deferred) = order.partition { !it.first.offMain }
        // Inline steps run before the deferred batch is handed to [background].
        for ((resource, action) in inline) out[resource] = step(resource, action)
        if (deferred.isNotEmpty()) {
            background {
                for ((resource, action) in deferred) step(resource, action)
            }
        }
        return out
    }

    // Runs one release. Resources that are not off-main run inline; off-main
    // ones run on a worker thread and count as timed out if it is still alive
    // after [stepTimeoutMs].
    private fun step(resource: CallResource, action: () -> Unit): StepResult {
        if (!resource.offMain) {
            // Any throw from the release is caught and recorded as FAILED, so the later steps
            // still run.
            return if (runCatching(action).isSuccess) StepResult.DONE else StepResult.FAILED
        }
        // Stays TIMED_OUT unless the worker finishes in time.
        var result = StepResult.TIMED_OUT
        // The worker writes [result] and the caller reads it under the same lock.
        val lock = Any()
        val worker = worker(Runnable {
            val outcome = if (runCatching(action).isSuccess) StepResult.DONE else StepResult.FAILED
            synchronized(lock) { result = outcome }
        })
        worker.start()
        // The wait is bounded. A hung worker is left running, and the default daemon thread does
        // not keep the JVM alive.
        worker.join(stepTimeoutMs)
        return synchronized(lock) {
            // A worker that is still alive counts as timed out, even if it has already written its
            // outcome.
            if (worker.isAlive) StepResult.TIMED_OUT else result
        }
    }
}
