/*
 * Runs the phone's biometric or screen-lock prompt for two kinds of request: unlock or settings
 * challenges, which go through the session and are reported to the controller, and one-off
 * actions, which call back a lambda. request and requestAction share one BiometricPrompt, and its
 * callback tells them apart by whether action is set. A successful challenge is not applied at
 * once. It waits in the session until completeWhenResumed runs with the activity resumed, and that
 * method then reports the result and renews or deletes the unlock key. cancel ends whichever
 * prompt is open and reports its challenge as failed.
 */
package com.renvotro.midnightmessenger.privacy

import android.app.KeyguardManager
import android.os.Build
import android.os.SystemClock
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.renvotro.midnightmessenger.R

/**
 * Owns the app-level biometric challenge.
 */
class AppProtectionAuthenticator(
    private val activity: FragmentActivity,
    private val controller: AppProtectionController,
    private val session: AppAuthenticationSession,
    private val clock: () -> Long = SystemClock::elapsedRealtime
) {
    /**
     * Holds the callback for a requestAction prompt, so the shared prompt callback can tell an
     * action result from a challenge result.
     */
    private class Action(val onApproved: () -> Unit)

    private val unlockKey = AppUnlockKey()
    /**
     * Set only while a requestAction prompt is open; while it is non-null, both callbacks take the
     * action branch and leave the session alone.
     */
    private var action: Action? = null
    /**
     * An approved action waits here so that onApproved runs only from completeWhenResumed, with
     * the activity resumed.
     */
    private var approvedAction: Action? = null
    /**
     * Path chosen for the open challenge prompt; it is reset to PLAIN whenever a challenge ends,
     * so a later success isn't checked against a stale path.
     */
    private var pendingPath = AppUnlockKeyPolicy.Path.PLAIN
    /**
     * Once the key fails to prove a success, later requests skip unlockKey.prepare and use the
     * UNAVAILABLE key state.
     */
    private var keyBroken = false

    private val prompt = BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(activity),
        object : BiometricPrompt.AuthenticationCallback() {
            // For an UNLOCK challenge on the KEY path, a success alone is not enough: the returned
            // cipher must pass unlockKey.proves, or the challenge is failed and the key is marked
            // broken.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                val pending = action
                if (pending != null) {
                    action = null
                    approvedAction = pending
                    completeWhenResumed()
                    return
                }
                val approvedPath = pendingPath
                pendingPath = AppUnlockKeyPolicy.Path.PLAIN
                if (approvedPath == AppUnlockKeyPolicy.Path.KEY &&
                    session.active?.purpose == AppAuthenticationPurpose.UNLOCK &&
                    !unlockKey.proves(result.cryptoObject?.cipher)) {
                    keyBroken = true
                    val challenge = session.finish() ?: return
                    controller.authenticationFailed(
                        challenge,
                        "Not unlocked. Tap Unlock to try again."
                    )
                    return
                }
                // A success on the SCREEN_LOCK_ONLY path renews the key before the session is
                // marked succeeded.
                if (approvedPath == AppUnlockKeyPolicy.Path.SCREEN_LOCK_ONLY) {
                    unlockKey.renew()
                }
                // Completion is deferred to completeWhenResumed, which does nothing until the
                // activity is resumed.
                if (session.succeeded() != null) {
                    completeWhenResumed()
                }
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // An error on an action prompt only drops the action; onUnavailable is not called.
                if (action != null) {
                    action = null
                    return
                }
                pendingPath = AppUnlockKeyPolicy.Path.PLAIN
                val challenge = session.finish() ?: return
                // With no device credential and no secure lock screen, protection is turned off
                // instead of being left failing.
                if (errorCode == BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL &&
                    !deviceSecure()) {
                    controller.authenticationFailed(challenge)
                    controller.turnOffWithoutScreenLock()
                    return
                }
                // User cancel, the negative button and system cancel share one message; lockout
                // points to the device credential; any other code names both options.
                val message = when (errorCode) {
                    BiometricPrompt.ERROR_USER_CANCELED,
                    BiometricPrompt.ERROR_NEGATIVE_BUTTON ->
                        "Not unlocked. Tap Unlock to try again."
                    BiometricPrompt.ERROR_LOCKOUT,
                    BiometricPrompt.ERROR_LOCKOUT_PERMANENT ->
                        "Too many tries. Tap Unlock and use your phone's PIN, pattern or password."
                    BiometricPrompt.ERROR_CANCELED ->
                        "Not unlocked. Tap Unlock to try again."
                    else ->
                        "Not unlocked. Tap Unlock to try again, or use your phone's PIN, pattern or password."
                }
                controller.authenticationFailed(challenge, message)
            }
        }
    )

    /**
     * False when KeyguardManager is unavailable, because a null compared with true is false.
     */
    private fun deviceSecure(): Boolean =
        activity.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true

    /**
     * Acts only once settings have loaded or failed to load. A failed load counts as enabled, so
     * protection is turned off whenever mustTurnOff says so for the current device lock.
     */
    fun checkScreenLock() {
        val current = controller.state.value
        if ((current.ready || current.loadFailed) &&
            AppUnlockPolicy.mustTurnOff(
                current.settings.enabled || current.loadFailed,
                deviceSecure()
            )) {
            controller.turnOffWithoutScreenLock()
        }
    }

    /**
     * A null target means an unlock; a non-null target is a settings change that must be
     * confirmed.
     */
    fun request(target: AppProtectionSettings? = null) {
        // A stale session is reclaimed and reported as failed first, so only a session still in
        // progress blocks the new prompt.
        session.reclaimStale(clock())?.let(controller::authenticationFailed)
        if (session.active != null) {
            controller.unavailable("The previous phone prompt is closing. Try again in a moment.")
            return
        }
        // With no secure lock, protection is turned off if it is on or its state couldn't load;
        // otherwise the user is told to set up a screen lock.
        if (!deviceSecure()) {
            val current = controller.state.value
            if (current.settings.enabled || current.loadFailed) {
                controller.turnOffWithoutScreenLock()
            } else {
                controller.unavailable("Set up a screen lock in phone settings, then turn on App lock.")
            }
            return
        }
        // The key is prepared only when protection is on or the load failed, and the key hasn't
        // been marked broken; otherwise the state is UNAVAILABLE with no cipher.
        val (keyState, cipher) = if ((controller.state.value.settings.enabled ||
                controller.state.value.loadFailed) && !keyBroken) {
            unlockKey.prepare()
        } else {
            AppUnlockKeyPolicy.KeyState.UNAVAILABLE to null
        }
        val path = AppUnlockKeyPolicy.path(Build.VERSION.SDK_INT, keyState)
        // Settings changes never go through the key-bound path.
        val effectivePath = if (path == AppUnlockKeyPolicy.Path.KEY && target != null)
            AppUnlockKeyPolicy.Path.PLAIN else path
        // canAuthenticate is checked with the same authenticator set that the prompt will allow.
        val authenticators =
            AppUnlockKeyPolicy.authenticators(Build.VERSION.SDK_INT, effectivePath)
        if (BiometricManager.from(activity).canAuthenticate(authenticators) !=
            BiometricManager.BIOMETRIC_SUCCESS) {
            controller.unavailable("Phone authentication isn't available right now. Check your phone's screen lock in phone settings, then try again.")
            return
        }
        val challenge = controller.challenge(target) ?: return
        // A false result from begin throws IllegalStateException, and the try below does not catch
        // it.
        check(session.begin(challenge, clock()))
        // Clears any action so that the callback treats this prompt's result as a challenge.
        action = null
        pendingPath = effectivePath
        try {
            val info = BiometricPrompt.PromptInfo.Builder()
                .setTitle(
                    if (target == null) "Unlock CarrierMSG"
                    else if (target.enabled || !controller.state.value.locked)
                        "Confirm privacy settings"
                    else "Turn off app lock"
                )
                .setSubtitle(
                    if (effectivePath == AppUnlockKeyPolicy.Path.SCREEN_LOCK_ONLY)
                        activity.getString(R.string.lock_bio_changed)
                    else "Use your fingerprint, face or your phone's PIN, pattern or password"
                )
                .setAllowedAuthenticators(authenticators)
                .build()
            // The cipher is passed only on the KEY path, so a settings change opens the prompt
            // without a crypto object.
            if (effectivePath == AppUnlockKeyPolicy.Path.KEY && cipher != null) {
                prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
            } else {
                prompt.authenticate(info)
            }
        } catch (_: Exception) {
            // The session is ended and reported as failed; the unavailable notice follows.
            pendingPath = AppUnlockKeyPolicy.Path.PLAIN
            session.finish()?.let {
                controller.authenticationFailed(it, "Not unlocked. Tap Unlock to try again.")
            }
            controller.unavailable("Phone authentication couldn't open. Tap Unlock to try again.")
        }
    }

    /**
     * One-off confirmation outside the session. onUnavailable runs at once if a session is open,
     * the device isn't secure, authentication can't run, or the prompt throws. onApproved runs
     * later through completeWhenResumed.
     */
    fun requestAction(
        title: String,
        onApproved: () -> Unit,
        onUnavailable: () -> Unit
    ) {
        session.reclaimStale(clock())?.let(controller::authenticationFailed)
        val authenticators = AppUnlockPolicy.authenticators(Build.VERSION.SDK_INT)
        if (session.active != null || !deviceSecure() ||
            BiometricManager.from(activity).canAuthenticate(authenticators) !=
            BiometricManager.BIOMETRIC_SUCCESS) {
            onUnavailable()
            return
        }
        action = Action(onApproved)
        try {
            prompt.authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setSubtitle("Confirm it\u2019s you")
                    .setAllowedAuthenticators(authenticators)
                    .build()
            )
        } catch (_: Exception) {
            action = null
            onUnavailable()
        }
    }

    /**
     * Returns early until the activity is RESUMED, so pending results wait for a later call. A
     * pending action runs first, then the successful challenge is taken.
     */
    fun completeWhenResumed() {
        if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        approvedAction?.let {
            approvedAction = null
            it.onApproved()
        }
        val challenge = session.takeSuccessful() ?: return
        // A success while the phone itself is locked is reported as a failure, and the screen-off
        // path is taken.
        if (activity.getSystemService(KeyguardManager::class.java)?.isDeviceLocked == true) {
            controller.authenticationFailed(
                challenge,
                "Unlock your phone, then try again."
            )
            controller.screenOff()
        } else {
            controller.authenticated(challenge)
            // For a settings challenge, turning protection on renews the key and turning it off
            // deletes it; unlock challenges leave the key unchanged.
            challenge.target?.let {
                if (it.enabled) {
                    unlockKey.renew()
                } else {
                    unlockKey.delete()
                }
            }
        }
    }

    /**
     * Drops both pending actions and closes an open action prompt, then cancels the session; a
     * challenge returned from that is reported as failed.
     */
    fun cancel() {
        approvedAction = null
        pendingPath = AppUnlockKeyPolicy.Path.PLAIN
        if (action != null) {
            action = null
            prompt.cancelAuthentication()
        }
        val challenge = session.cancel(clock()) ?: return
        controller.authenticationFailed(challenge, "Not unlocked. Tap Unlock to try again.")
        prompt.cancelAuthentication()
    }
}
