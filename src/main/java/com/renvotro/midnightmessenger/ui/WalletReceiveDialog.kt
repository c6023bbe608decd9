/*
 * Shows a receive dialog for one wallet asset, with a network label picked by asset, a QR image of
 * the address, the address as selectable text and a note. The QR bitmap comes from produceState
 * keyed on asset and address, so it is rebuilt whenever either changes. It starts as null, which
 * shows the unavailable text until rendering finishes. Both dismissing the dialog and the close
 * button call onClose.
 */
package com.renvotro.midnightmessenger.ui

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.wallet.WalletAddresses
import com.renvotro.midnightmessenger.wallet.WalletQr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun WalletReceiveDialog(
    asset: String,
    address: String,
    onClose: () -> Unit
) {
    // Renders the QR code off the main thread; null when the address is invalid or encoding fails.
    val bitmap by produceState<Bitmap?>(null, asset, address) {
        value = withContext(Dispatchers.Default) {
            // An address that fails WalletAddresses.valid is never encoded and yields null, so the
            // dialog shows the unavailable text instead of a QR.
            if (!WalletAddresses.valid(asset, address)) return@withContext null
            // runCatching with getOrNull turns any exception from WalletQr.matrix or from bitmap
            // creation into null rather than letting it escape the producer.
            runCatching {
                val matrix = WalletQr.matrix(asset, address)
                // The bitmap is fixed at 480 by 480 pixels, and the matrix is read at every
                // coordinate from 0 to 479 on both axes.
                Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888).also { out ->
                    val pixels = IntArray(480 * 480)
                    for (i in pixels.indices) {
                        // Pixels are stored row by row, so index i maps to x = i % 480 and y = i /
                        // 480; for example, i = 961 gives x = 1 and y = 2.
                        val x = i % 480
                        val y = i / 480
                        pixels[i] = if (matrix[x, y]) AndroidColor.BLACK else AndroidColor.WHITE
                    }
                    // A stride of 480 equals the row width, so this single call copies the whole
                    // array into the bitmap.
                    out.setPixels(pixels, 0, 480, 0, 0, 480, 480)
                }
            }.getOrNull()
        }
    }
    AppAlertDialog(
        onDismissRequest = onClose,
        title = {
            Text(
                text = stringResource(R.string.wal_receive_title, asset)
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 470.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Only the exact asset "NIGHT" selects the Midnight mainnet text, and every other
                // asset string gets the Cardano public text.
                Text(
                    text = stringResource(
                        if (asset == "NIGHT") R.string.wal_receive_midnight_mainnet
                        else R.string.wal_cardano_mainnet_public
                    )
                )
                // A null bitmap covers loading, an invalid address and an encoding failure alike,
                // so all three show the same fallback text.
                bitmap?.let {
                    Image(
                        bitmap = it.asImageBitmap(),
                        contentDescription = stringResource(R.string.wal_receive_qr_description),
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(1f)
                    )
                } ?: Text(
                    text = stringResource(R.string.wal_receive_qr_unavailable)
                )
                // The address stays selectable for copying even when no QR image is shown.
                SelectionContainer {
                    Text(
                        text = address,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Text(
                    text = stringResource(R.string.wal_receive_note),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onClose) { Text(stringResource(R.string.close)) }
        },
        alwaysSecure = true
    )
}
