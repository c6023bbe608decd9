package com.renvotro.midnightmessenger.wallet

import android.webkit.WebView
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.CherAmi
import java.text.NumberFormat
import kotlinx.coroutines.delay

@Composable
fun WalletCatchUpHost() {
    val context = LocalContext.current
    // Availability is checked once and remembered.
    val available = remember { WalletCatchUp.available(context) }
    if (!available) return
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The controller only runs while the host is resumed.
    DisposableEffect(lifecycle) {
        val controller = WalletCatchUp.controller
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> controller.resumed(true)
                Lifecycle.Event.ON_PAUSE -> controller.resumed(false)
                else -> Unit
            }
        }
        controller.attach()
        // addObserver replays the current lifecycle state, so a host that is already resumed gets
        // ON_RESUME right away, after attach has run.
        lifecycle.addObserver(observer)
        object : DisposableEffectResult {
            override fun dispose() {
                lifecycle.removeObserver(observer)
                // The observer is gone, so no ON_PAUSE will follow; this stops the controller if
                // the host leaves composition while resumed.
                controller.resumed(false)
                controller.detach()
            }
        }
    }
    if (WalletCatchUp.wantsView) {
        // The hidden WebView is only created after a 2500 ms delay.
        val showing = remember { mutableStateOf(false) }
        LaunchedEffect(Unit) {
            delay(2500)
            showing.value = true
        }
        if (showing.value) {
            // Holds the instance the factory made, so dispose hands the same WebView to viewGone.
            // If the factory never ran, it stays null and viewGone is skipped.
            val webView = remember { mutableStateOf<WebView?>(null) }
            AndroidView(
                factory = { ctx -> WebView(ctx).also { webView.value = it; WalletCatchUp.viewCreated(it) } },
                modifier = Modifier.size(1.dp),
            )
            DisposableEffect(Unit) {
                object : DisposableEffectResult {
                    override fun dispose() { webView.value?.let { WalletCatchUp.viewGone(it) } }
                }
            }
        }
    }
}

@Composable
fun WalletCatchUpLine() {
    val context = LocalContext.current
    if (remember { !WalletCatchUp.available(context) }) return
    val state = WalletCatchUp.controller.status.collectAsState().value
    // When neither flag is set, nothing is shown.
    if (!state.upToDate && !state.running) return
    val fraction = state.fraction
    val text = when {
        state.upToDate -> stringResource(R.string.wal_sync_up_to_date)
        // A percentage appears only strictly between 0 and 1; at exactly 0 or 1 the plain syncing
        // text is used. For example, 0.42 formats as "42%" in an English locale.
        fraction != null && fraction > 0f && fraction < 1f -> stringResource(
            R.string.wal_balance_syncing_pct,
            NumberFormat.getPercentInstance(LocalConfiguration.current.locales[0]).format(fraction),
        )
        else -> stringResource(R.string.wal_balance_syncing)
    }
    Text(
        text,
        color = CherAmi.colors.brass,
        style = MaterialTheme.typography.labelLarge,
    )
}
