package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.util.Log
import com.renvotro.midnightmessenger.signal.SignalMessaging.account
import com.renvotro.midnightmessenger.signal.SignalMessaging.background
import com.renvotro.midnightmessenger.signal.SignalMessaging.describe
import com.renvotro.midnightmessenger.signal.SignalMessaging.dir
import com.renvotro.midnightmessenger.signal.SignalMessaging.isEnabled
import com.renvotro.midnightmessenger.signal.SignalMessaging.lastError
import com.renvotro.midnightmessenger.signal.SignalMessaging.lock
import com.renvotro.midnightmessenger.signal.SignalMessaging.locked
import com.renvotro.midnightmessenger.signal.SignalMessaging.loftHopChanged
import com.renvotro.midnightmessenger.signal.SignalMessaging.mutableState
import com.renvotro.midnightmessenger.signal.SignalMessaging.publish
import com.renvotro.midnightmessenger.signal.SignalMessaging.sealer
import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * Run [work] against the single warm [SignalAccount].
 *
 * Every relay call goes through here so they share one [lock].
 */
internal suspend fun <T> lockedBody(
  context: Context,
  work: SignalAccount.() -> T?,
  changes: Boolean,
  refresh: Boolean,
): T? =
  lock.withLock {
    // When disabled, the held account is closed and dropped, so enabling again opens a fresh one.
    if (!isEnabled(context)) {
      account?.close()
      account = null
      mutableState.value = SignalState.Off
      return@withLock null
    }
    try {
      // The account is opened lazily and cached only when open returns one; a null leaves it
      // unset, so the next call tries again.
      val held = account
        ?: SignalAccount.open(dir(context), sealer(), "https://messaging-gateway.example")
          ?.also { account = it }
      if (held == null) {
        mutableState.value = SignalState.NeedsSetup
        return@withLock null
      }
      // Take the current send jitter and Loft hop switch from the privacy settings on every call.
      held.sendJitter = PrivacyTricksStore.delaySends(context)
      loftHopChanged()
      // Relock once a delayed send is done. Wired once per held account; the hook captures only
      // the application context.
      if (held.onDelayedSendDone == null) {
        val app = context.applicationContext ?: context
        // Launched rather than run inline: the coroutine Mutex is not reentrant, so the refresh
        // queues until this call releases the lock.
        held.onDelayedSendDone = { background.launch { locked(app, refresh = true) {} } }
      }
      // Snapshot taken before work, so changes made by work show up in the comparison below.
      val rev = held.changeCount
      val result = held.work()
      lastError = null
      // Publish only when changes are asked for and a refresh was requested, something changed,
      // or the state is not Ready yet.
      if (changes &&
        (refresh || held.changeCount != rev || mutableState.value !is SignalState.Ready)
      ) {
        publish()
      }
      result
    } catch (e: Exception) {
      lastError = describe(e)
      Log.w(
        "SignalMessaging",
        "operation failed: ${e.javaClass.simpleName}: ${e.message?.take(160)}",
      )
      // An open account is kept on failure; only without one does the state turn Unavailable.
      if (account == null) {
        mutableState.value = SignalState.Unavailable(lastError!!)
      }
      // Failures return null, like the disabled and not-set-up paths.
      null
    }
  }
