package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.translate.DownloadResult
import com.renvotro.midnightmessenger.translate.ModelCatalog
import com.renvotro.midnightmessenger.translate.TranslationPacks
import com.renvotro.midnightmessenger.translate.megabytes
import com.renvotro.midnightmessenger.ui.AppType

/**
 * A download prompt for a language pack: while the download runs it shows the percentage, a progress
 * bar and a cancel button; otherwise a Download button with the pack size, preceded by the reason
 * when the last download stopped.
 *
 * The progress text is a polite live region, so a screen reader announces it as it changes.
 */
@Composable
private fun PackDownloadButton(language: String, state: TranslationPacks.State) {
    val context = LocalContext.current
    // The catalog is read once per language, not on every recomposition. A missing catalog or pack
    // shows a size of 0.
    val sizeMb = remember(language) {
        ModelCatalog.load(context)?.pack(language)?.let { megabytes(it.bytes) } ?: 0L
    }
    // Every state other than Running, including a stopped one, falls to the Download branch, so
    // the same button starts a retry.
    when (state) {
        is TranslationPacks.State.Running -> Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                stringResource(R.string.chat_tr_downloading, languageLabel(language), state.percent),
                fontSize = AppType.bodySmall,
                // "55%" is heard, not read off a bar it cannot see.
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
            LinearProgressIndicator(
                progress = { state.percent / 100f },
                modifier = Modifier.fillMaxWidth(),
            )
            // Cancel is keyed by language alone, the same key that download starts with.
            TextButton(onClick = { TranslationPacks.cancel(language) }) {
                Text(stringResource(R.string.chat_tr_cancel_download))
            }
        }

        else -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A download that stopped says why.
            (state as? TranslationPacks.State.Stopped)?.let {
                // The reason sits above the button, so it is read before the retry action.
                Text(
                    stringResource(downloadProblem(it.result)),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = AppType.labelMedium,
                )
            }
            Button(onClick = { TranslationPacks.download(context, language) }) {
                Text(stringResource(R.string.chat_tr_download, languageLabel(language), sizeMb.toInt()))
            }
        }
    }
}

/**
 * The message shown for a stopped download's result; Done and Failed share the generic failure text.
 */
private fun downloadProblem(result: DownloadResult): Int = when (result) {
    DownloadResult.NeedsWifi -> R.string.chat_tr_download_wifi
    DownloadResult.NoNetwork -> R.string.chat_tr_download_offline
    DownloadResult.ChecksumMismatch -> R.string.chat_tr_download_mismatch
    DownloadResult.NoSpace -> R.string.chat_tr_download_space
    DownloadResult.Failed, DownloadResult.Done -> R.string.chat_tr_download_failed
}
