package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.renvotro.midnightmessenger.signalpilot.CoverTraffic
import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import kotlinx.coroutines.delay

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
        // Leaving RESUMED cancels the loop mid-delay; resuming starts it again with a fresh gap.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                // Waiting before the first send keeps a resume from sending at once.
                delay(CoverTraffic.nextGapMs())

                // Re-read each cycle so changed settings apply to the next send.
                val conditions = PrivacyTricksStore.conditions(context, appVisible = true)
                if (!CoverTraffic.mayRun(conditions)) continue

                when (SignalMessaging.sendCover()) {
                    SignalAccount.CoverResult.SENT -> {
                        PrivacyTricksStore.noteCoverSent(context)
                        PrivacyTricksStore.noteCoverSupported(context, true)
                    }
                    SignalAccount.CoverResult.UNSUPPORTED ->
                        PrivacyTricksStore.noteCoverSupported(context, false)
                    // A failed send leaves the recorded support flag unchanged.
                    SignalAccount.CoverResult.FAILED -> Unit
                }
            }
        }
    }
}
