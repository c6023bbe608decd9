/*
 * Persists the privacy-trick switches in private SharedPreferences and runs cover traffic while
 * the host screen is resumed. Cover state lives in those preferences: the on/off and mobile-data
 * switches, a per-UTC-day sent counter, and an "unsupported" timestamp that expires. The cover
 * setters and noteCoverSupported bump an in-memory counter flow. conditions() gathers that state
 * plus live network and power-save readings into one snapshot. CoverTrafficWhileComposed reads it
 * each cycle, lets CoverTraffic decide, sends, and records the outcome back into the store.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.PowerManager

import com.renvotro.midnightmessenger.signalpilot.CoverTraffic

import java.time.LocalDate
import java.time.ZoneOffset

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import kotlinx.coroutines.delay

/**
 * User switches for the network-level privacy tricks. Delay sends defaults ON; undo send and
 * cover traffic default OFF.
 */
object PrivacyTricksStore {
    private const val PREFS = "privacy_tricks_v1"
    private const val DELAY = "delay_sends"
    private const val UNDO = "undo_send"
    private const val COVER = "cover"
    private const val COVER_MOBILE = "cover_mobile"
    private const val COVER_DAY = "cover_day"
    private const val COVER_COUNT = "cover_count"
    private const val COVER_UNSUPPORTED = "cover_unsupported_at"
    /**
     * 21,600,000 ms is 6 × 60 × 60 × 1000, the window during which an "unsupported" mark still
     * counts.
     */
    private const val RECHECK_MS = 21_600_000L

    /** Bumps whenever a cover-traffic setting or its supported state changes. */
    private val changes = MutableStateFlow(0)
    /**
     * Read-only view of the counter; its value carries no meaning beyond changing, so collectors
     * should re-read the store when it moves.
     */
    val changed: StateFlow<Int> = changes

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun delaySends(context: Context): Boolean = prefs(context).getBoolean(DELAY, true)

    fun setDelaySends(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(DELAY, on).apply()
    }

    /** Undo of a delayed send; default off. */
    fun undoSend(context: Context): Boolean = prefs(context).getBoolean(UNDO, false)

    fun setUndoSend(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(UNDO, on).apply()
    }

    fun cover(context: Context): Boolean = prefs(context).getBoolean(COVER, false)

    fun setCover(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(COVER, on).apply()
        // Bumped after apply(), which updates the in-memory preferences at once, so an observer
        // that re-reads sees the new value.
        changes.value = changes.value + 1
    }

    /** Mobile-data consent for cover traffic: off by default. */
    fun coverMobileData(context: Context): Boolean = prefs(context).getBoolean(COVER_MOBILE, false)

    fun setCoverMobileData(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(COVER_MOBILE, on).apply()
        changes.value = changes.value + 1
    }

    /**
     * ISO yyyy-MM-dd text in UTC, so a plain string compare detects a day rollover whatever the
     * device time zone.
     */
    private fun today(): String = LocalDate.now(ZoneOffset.UTC).toString()

    /** Cover packets sent today (UTC day). */
    fun coverSentToday(context: Context): Int {
        val p = prefs(context)
        // A count stored under an earlier day reads as 0, so the daily total resets without
        // anything being cleared.
        return if (p.getString(COVER_DAY, null) == today()) p.getInt(COVER_COUNT, 0) else 0
    }

    fun noteCoverSent(context: Context) {
        // Example: stored day is yesterday with count 5, so this reads 0, writes 1 and overwrites
        // the day with today.
        val next = coverSentToday(context) + 1
        prefs(context).edit().putString(COVER_DAY, today()).putInt(COVER_COUNT, next).apply()
    }

    /** "Not supported here" is not a permanent verdict — it expires after 6 h. */
    fun coverUnsupported(context: Context, now: Long = System.currentTimeMillis()): Boolean {
        val at = prefs(context).getLong(COVER_UNSUPPORTED, 0)
        // 0 means never marked or cleared. Example: marked at T, then now = T+5 h gives true; now
        // = T+7 h gives false, so the relay is tried again.
        return at != 0L && now - at < RECHECK_MS
    }

    fun noteCoverSupported(context: Context, supported: Boolean) {
        prefs(context).edit()
            .putLong(COVER_UNSUPPORTED, if (supported) 0 else System.currentTimeMillis()).apply()
        changes.value = changes.value + 1
    }

    /** Current conditions snapshot for the gate (foreground passed in by the caller). */
    fun conditions(context: Context, foreground: Boolean): CoverTraffic.Conditions {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // Any exception or missing service yields null capabilities, so unmetered and internet
        // both read false.
        val caps = runCatching { cm?.getNetworkCapabilities(cm.activeNetwork) }.getOrNull()
        val unmetered = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true
        // Foreground is only reported when the active network has internet, so with no connection
        // the gate sees the app as not in the foreground.
        val internet = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        val batterySaver = context.getSystemService(PowerManager::class.java)?.isPowerSaveMode == true
        return CoverTraffic.Conditions(
            enabled = cover(context),
            foreground = foreground && internet,
            unmetered = unmetered,
            allowMobileData = coverMobileData(context),
            powerSave = batterySaver,
            sentToday = coverSentToday(context),
            relaySupportsIt = !coverUnsupported(context),
        )
    }
}

/**
 * Runs [CoverTraffic]. It is conversation-less by nature, so this composable
 * is the host instead, and it runs only while the hosting lifecycle is
 * resumed.
 */
@Composable
fun CoverTrafficWhileComposed() {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    LaunchedEffect(lifecycleOwner) {
        // The block is cancelled when the lifecycle drops below RESUMED and restarts on the next
        // resume, so the loop never runs in the background.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                // The wait comes first, so nothing is sent the instant the screen resumes.
                delay(CoverTraffic.nextGapMs())

                // Re-read every cycle, so switch changes take effect on the next iteration without
                // restarting the loop.
                val conditions = PrivacyTricksStore.conditions(context, foreground = true)
                if (!CoverTraffic.mayRun(conditions)) continue

                // SENT counts the packet and clears the unsupported mark; UNSUPPORTED sets the
                // mark for 6 h; FAILED records nothing and simply waits for the next gap.
                when (SignalMessaging.sendCover()) {
                    SignalAccount.CoverResult.SENT -> {
                        PrivacyTricksStore.noteCoverSent(context)
                        PrivacyTricksStore.noteCoverSupported(context, true)
                    }
                    SignalAccount.CoverResult.UNSUPPORTED ->
                        PrivacyTricksStore.noteCoverSupported(context, false)
                    SignalAccount.CoverResult.FAILED -> Unit
                }
            }
        }
    }
}
