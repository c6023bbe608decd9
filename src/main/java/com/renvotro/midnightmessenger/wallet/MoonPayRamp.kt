/*
 * Holds the MoonPay on-ramp settings and a composable card that describes adding funds and cashing
 * out. sandboxUrl returns a Problem for any flow, so the card's launch path can only reach its
 * note branch. isAllowedWidgetUrl accepts a URL only if it uses https, names one of two sandbox
 * hosts and has no user-info part. The card keeps busy and note state across recompositions and
 * shows the note text when there is one.
 */
package com.renvotro.midnightmessenger.wallet

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.ui.AppType
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object MoonPayRamp {
    const val LIVE_ENABLED = false
    const val PATH = "/v1/onramp/moonpay/url"
    /**
     * The result of asking for a widget URL: Open carries an address to launch, and Problem
     * carries a message the card shows as its note.
     */
    sealed class Result {
        data class Open(val url: String) : Result()
        data class Problem(val message: String) : Result()
    }
    /**
     * Runs on the IO dispatcher and ignores flow, returning the same Problem message each time.
     */
    suspend fun sandboxUrl(flow: String): Result = withContext(Dispatchers.IO) {
        Result.Problem("Not available in this build.")
    }

    fun isAllowedWidgetUrl(url: String): Boolean = runCatching {
        val parsed = URI(url)
        parsed.scheme == "https" && parsed.host in ALLOWED_HOSTS && parsed.rawUserInfo == null
    }.getOrDefault(false)

    /**
     * Matches whole host names only, so subdomains or other hosts under the same domain are
     * refused.
     */
    private val ALLOWED_HOSTS = setOf("buy-sandbox.moonpay.com", "sell-sandbox.moonpay.com")
}

/**
 * Card describing adding funds and cashing out through MoonPay. The sandbox
 * button is kept in place but not shown yet.
 */
@Composable
fun MoonPayRampCard(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both values are remembered across recompositions. note holds the last error or Problem text
    // and is cleared on each press.
    var busy by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<String?>(null) }

    Card(modifier = modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Not offered yet, so it does not show "BUY" or "SELL" buttons that do nothing.
            Text("Add funds / Cash out (MoonPay)", style = MaterialTheme.typography.titleMedium)
            Text("Coming after the security audit.", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
            Text(
                "Buying and selling use real money, and this wallet is on a test " +
                    "network for now. When it opens, MoonPay sends what you buy " +
                    "straight to your own wallet address; CarrierMSG never holds " +
                    "your money or keys. MoonPay checks your identity, not us.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.bodySmall,
            )
            // Sandbox button stays hidden until the feature opens.
            if (false) {
                OutlinedButton(onClick = {
                    busy = true
                    note = null
                    scope.launch {
                        when (val result = MoonPayRamp.sandboxUrl("buy")) {
                            is MoonPayRamp.Result.Open -> try {
                                // CATEGORY_BROWSABLE restricts the match to activities that accept
                                // links from a browser. If nothing matches, startActivity throws,
                                // and the catch turns that into a note.
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(result.url))
                                        .addCategory(Intent.CATEGORY_BROWSABLE)
                                )
                            } catch (e: ActivityNotFoundException) {
                                note = "No browser on this phone can open it."
                            }
                            is MoonPayRamp.Result.Problem -> note = result.message
                        }
                        // Runs after either branch, so the button label goes back from Preparing
                        // to its normal text.
                        busy = false
                    }
                }) {
                    Text(if (busy) "Preparing\u2026" else "Open MoonPay sandbox (debug, test money)")
                }
            }
            // Placed below the description and shown only while a message is set.
            note?.let { Text(it, fontSize = AppType.bodySmall) }
        }
    }
}
