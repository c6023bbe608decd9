package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.translate.ModelCatalog
import com.renvotro.midnightmessenger.translate.TranslationPacks
import com.renvotro.midnightmessenger.ui.AppType

// This file holds one part of the chat translation UI: the pair status block that shows
// whether the translation pack for a language pair is missing, ready, or needs downloading.
// Members used here but declared elsewhere in the file:
//   private fun languageLabel(code: String): String
//   @Composable private fun PackDownloadButton(packCode: String, state: TranslationPacks.State?)
//   @Composable private fun MobileDataLine()
/**
 * Shows the pack status for the selected language pair: a note when the
 * pair has no packs, a note when it is ready, or a download button for
 * each pack still missing. Shows nothing when both languages are the same
 * or the translator is unavailable.
 */
@Composable
private fun PairStatus(from: String, to: String, handle: ChatTranslateHandle) {
    if (from == to) return
    val translator = handle.translator
    if (!translator.available) return

    val ctx = LocalContext.current
    // Collected so that any pack change recomposes this block and invalidates the remembered
    // values keyed on it.
    val revision by TranslationPacks.revision.collectAsState()
    // packStates[pack] is null for a pack with no recorded state, so the button receives a
    // nullable state.
    val packStates by TranslationPacks.states.collectAsState()
    // Load the catalog only once.
    val catalog = remember { ModelCatalog.load(ctx) }
    // Keyed on `revision` too, so pack installs and deletions are picked up.
    val packs = remember(from, to, revision) { catalog?.packsFor(from, to) }
    // Keyed on revision like packs, so readiness is rechecked after a pack is installed or deleted
    // rather than kept from the first composition.
    val supported = remember(from, to, revision) { translator.ready(from, to) }

    when {
        // No catalog or no packs for this pair: there is nothing to download.
        packs == null -> Text(
            stringResource(
                R.string.chat_tr_pack_unsupported,
                languageLabel(from),
                languageLabel(to),
            ),
            style = AppType.bodySmall,
        )
        // Checked after the null case, so a pair the catalog has no packs for shows the
        // unsupported note even if the translator reports it ready.
        supported -> Text(
            stringResource(
                R.string.chat_tr_pack_ready,
                languageLabel(from),
                languageLabel(to),
            ),
            style = AppType.bodySmall,
        )
        else -> Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // If every listed pack is already installed but the pair is still not ready, no
            // buttons follow and only the notes are shown.
            Text(
                stringResource(
                    R.string.chat_tr_pack_needed,
                    languageLabel(from),
                    languageLabel(to),
                ),
                style = AppType.bodySmall,
            )
            // Only offer the packs that are not installed yet.
            packs.filter { !TranslationPacks.installed(ctx, it) }.forEach { pack ->
                PackDownloadButton(pack, packStates[pack])
            }
            MobileDataLine()
            Text(
                stringResource(R.string.chat_tr_download_note),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = AppType.labelMedium,
            )
        }
    }
}
