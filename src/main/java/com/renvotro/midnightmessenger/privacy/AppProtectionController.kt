/*
 * Holds the app-lock state in a StateFlow and changes it in response to lifecycle callbacks,
 * screen-off, authentication challenges and settings saves. retryLoad and the two settings-saving
 * paths touch storage on the io dispatcher while holding the writes mutex, so reads and writes
 * never overlap. Every state update runs while holding the controller's monitor, so callbacks and
 * coroutine completions don't interleave. The revision counter goes up on each lock or forced
 * turn-off, and authenticated rejects challenges stamped with an older value. stopped records when
 * the app went to the background and may start a lock timer; resume cancels that timer, decides
 * whether to lock, and clears the timestamps.
 */
package com.renvotro.midnightmessenger.privacy

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppProtectionController(
    private val storage: AppProtectionStorage,
    private val scope: CoroutineScope,
    private val clock: () -> Long,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val inCall: () -> Boolean = { false }
) {
    private val mutable = MutableStateFlow(AppProtectionState())
    val state: StateFlow<AppProtectionState> = mutable
    // A Mutex rather than the monitor, because it is held across the suspending storage calls.
    private val writes = Mutex()
    // Challenges copy this value when issued; any later increment makes authenticated refuse them
    // and makes a running settings save finish locked.
    private var revision = 0L
    // The first stop time since the last resume; repeated stops keep the earliest time.
    private var backgroundAt: Long? = null
    private var flowAt: Long? = null
    // The one outstanding challenge; only a request equal to it (by !=) is accepted by
    // authenticated or authenticationFailed.
    private var pending: AppAuthenticationChallenge? = null
    private var timer: Job? = null

    init { retryLoad() }

    // CancellationException is rethrown so that cancelling the scope isn't reported as a read
    // failure. On failure the app stays locked and not ready, and the caller may call this again.
    fun retryLoad(): Job = scope.launch {
        writes.withLock {
            val settings = try {
                withContext(io) { storage.read() }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                synchronized(this@AppProtectionController) {
                    mutable.update {
                        it.copy(
                            ready = false,
                            loadFailed = true,
                            locked = true,
                            notice = "Privacy settings couldn't be read. The app stays locked until they load."
                        )
                    }
                }
                return@launch
            }
            // The lock follows the stored flag, so disabled settings unlock the app even after an
            // earlier failed load.
            synchronized(this@AppProtectionController) {
                mutable.update {
                    it.copy(
                        ready = true,
                        loadFailed = false,
                        settings = settings,
                        locked = settings.enabled
                    )
                }
            }
        }
    }

    @Synchronized
    fun inAppFlowStarted() { flowAt = clock() }

    @Synchronized
    fun resume(deviceLocked: Boolean) {
        // Prevents a delayed lock from firing after the app is back in the foreground.
        timer?.cancel()
        timer = null
        val current = mutable.value
        val flow = AppInFlow.covers(flowAt, backgroundAt, clock())
        // Locks when enabled and not in a call, and either the device was locked or the background
        // time reached the delay. With delay 30000 and backgroundAt 1000, resuming at 31000 locks.
        // If backgroundAt is null, only deviceLocked can lock.
        if (
            current.settings.enabled &&
            !inCall() &&
            (deviceLocked || !flow && !current.locked && expired(backgroundAt, clock(), current.settings.delay.millis))
        ) lockLocked()
        // Cleared so the next background period starts fresh.
        backgroundAt = null
        flowAt = null
        mutable.update { it.copy(foreground = true) }
    }

    @Synchronized
    fun pause() = mutable.update { it.copy(foreground = false) }

    @Synchronized
    fun stopped(changingConfiguration: Boolean) {
        // A configuration change records no background time and starts no timer.
        if (changingConfiguration) return
        val now = clock()
        if (backgroundAt == null) backgroundAt = now
        timer?.cancel()
        // Sets locked but leaves authenticating and pending as they are.
        if (mutable.value.authenticating) {
            mutable.update { it.copy(locked = true) }
            return
        }
        if (mutable.value.settings.enabled && !mutable.value.locked && !inCall()) {
            val millis = mutable.value.settings.delay.millis
            val wait = AppInFlow.lockWait(flowAt, now, millis)
            // A wait of 0 locks at once; otherwise the timer re-checks every condition after the
            // delay, since the app may have resumed or a call may have started meanwhile.
            if (wait == 0L) lockLocked() else timer = scope.launch {
                delay(wait)
                synchronized(this@AppProtectionController) {
                    if (!mutable.value.foreground && !inCall() && !AppInFlow.covers(flowAt, backgroundAt, clock()) && expired(backgroundAt, clock(), mutable.value.settings.delay.millis)) lockLocked()
                }
            }
        }
    }

    @Synchronized
    fun screenOff() {
        if (inCall()) return
        // Also locks while authenticating or saving, even when disabled; the revision bump voids
        // the open challenge and makes an in-flight settings save finish locked.
        if (mutable.value.settings.enabled || mutable.value.authenticating || mutable.value.saving) lockLocked()
    }

    @Synchronized
    fun lockNow(): Boolean {
        // Returns false before settings load or when the lock is off.
        val armed = mutable.value.ready && mutable.value.settings.enabled
        if (!armed) return false
        lockLocked(); return true
    }

    // Callers must hold the monitor.
    private fun lockLocked() {
        revision += 1
        pending = null
        mutable.update { it.copy(locked = true, authenticating = false, notice = null) }
    }

    @Synchronized
    fun challenge(target: AppProtectionSettings? = null): AppAuthenticationChallenge? {
        val current = mutable.value
        val initialDisable = current.loadFailed && target != null && !target.enabled
        if ((!current.ready && !initialDisable) || !current.foreground || current.authenticating || current.saving) return null
        if (target != null && current.locked && target.enabled || target == null && (!current.locked || !current.ready)) return null
        val request = AppAuthenticationChallenge(
            id = UUID.randomUUID().toString(),
            purpose = if (target == null) AppAuthenticationPurpose.UNLOCK else AppAuthenticationPurpose.SETTINGS,
            issuedAt = clock(),
            revision = revision,
            target = target
        )
        pending = request
        // authenticating blocks further challenges until this one is resolved.
        mutable.update { it.copy(authenticating = true, notice = null) }
        return request
    }

    @Synchronized
    fun authenticationFailed(
        request: AppAuthenticationChallenge,
        message: String = "Authentication cancelled. Try again when you're ready."
    ) {
        // Stale or unknown requests are ignored.
        if (pending != request) return
        pending = null
        mutable.update { it.copy(authenticating = false, notice = message) }
    }

    @Synchronized
    fun unavailable(message: String) = mutable.update { it.copy(notice = message) }

    @Synchronized
    fun turnOffWithoutScreenLock(): Job? {
        val current = mutable.value
        if (
            current.saving ||
            (!current.ready && !current.loadFailed) ||
            !AppUnlockPolicy.mustTurnOff(
                lockEnabled = current.settings.enabled || current.loadFailed,
                deviceSecure = false
            )
        ) return null
        // The bump voids any open challenge; the app is unlocked before the write finishes.
        revision += 1
        pending = null
        val target = current.settings.copy(enabled = false)
        mutable.update {
            it.copy(locked = false, authenticating = false, saving = true, notice = null)
        }
        return scope.launch {
            writes.withLock {
                val saved = try {
                    withContext(io) { storage.write(target) }
                    true
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    false
                }
                synchronized(this@AppProtectionController) {
                    mutable.update {
                        it.copy(
                            ready = true,
                            loadFailed = false,
                            settings = if (saved || !it.ready) target else it.settings,
                            locked = false,
                            saving = false,
                            notice =
                                if (saved) NO_SCREEN_LOCK_NOTICE
                                else NO_SCREEN_LOCK_UNSAVED
                        )
                    }
                }
            }
        }
    }

    @Synchronized
    fun authenticated(request: AppAuthenticationChallenge): Job? {
        if (pending != request) return null
        pending = null
        // Besides the age limit, the request is refused if the app left the foreground, a lock
        // happened since it was issued (revision changed), or the clock went backwards.
        val now = clock()
        // A challenge is only honoured within two minutes of being issued.
        if (!mutable.value.foreground || request.revision != revision || now < request.issuedAt || now - request.issuedAt > 120_000L) {
            mutable.update { it.copy(authenticating = false, notice = "Please unlock again.") }
            return null
        }
        if (request.purpose == AppAuthenticationPurpose.UNLOCK) {
            mutable.update { it.copy(locked = false, authenticating = false, notice = null) }
            return null
        }
        // SETTINGS challenges always carry a target, because challenge picks that purpose only for
        // a non-null target.
        val next = requireNotNull(request.target)
        val expectedRevision = revision
        // A failed load counts as enabled, so turning the lock off afterwards reports "App lock is
        // off."
        val wasEnabled = mutable.value.settings.enabled || mutable.value.loadFailed
        // Not ready means no settings were loaded, so a failed write still applies next in memory.
        val wasSetup = !mutable.value.ready
        mutable.update { it.copy(authenticating = false, saving = true, notice = null) }
        return scope.launch {
            writes.withLock {
                val saved = try { withContext(io) { storage.write(next) }; true } catch (error: CancellationException) { throw error } catch (_: Exception) { false }
                synchronized(this@AppProtectionController) {
                    // Ends locked if a lock happened during the save or the app went to the
                    // background.
                    val locked = revision != expectedRevision || !mutable.value.foreground
                    if (saved) mutable.update {
                        val message = when {
                            wasEnabled && !next.enabled -> "App lock is off."
                            else -> "Privacy settings saved."
                        }
                        it.copy(
                            ready = true,
                            loadFailed = false,
                            settings = next,
                            locked = locked,
                            saving = false,
                            notice = message
                        )
                    } else mutable.update {
                        it.copy(
                            ready = true,
                            loadFailed = false,
                            settings = if (wasSetup) next else it.settings,
                            locked = locked,
                            saving = false,
                            notice =
                                if (wasSetup) {
                                    "Couldn't save, so App lock is off only until the app closes."
                                } else "Couldn't save. Your previous privacy settings are kept."
                        )
                    }
                }
            }
        }
    }

    companion object {
        /**
         * A null start never expires. A clock that went backwards counts as expired. With start
         * 1000 and delay 30000, now 30999 gives false, 31000 gives true and 500 gives true.
         */
        fun expired(start: Long?, now: Long, delay: Long) = start != null && (now < start || now - start >= delay)
        const val NO_SCREEN_LOCK_NOTICE =
            "App lock was turned off because this phone has no screen lock. " +
            "Set one in phone settings, then turn App lock on again."
        const val NO_SCREEN_LOCK_UNSAVED =
            "This phone has no screen lock, so App lock can't work. " +
            "Set one in phone settings, or turn App lock off."
    }
}
