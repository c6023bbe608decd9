package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.TranslateLanguages
import com.renvotro.midnightmessenger.translate.TranslationPacks
import com.renvotro.midnightmessenger.ui.AppType

/** Live preview under the composer: the translated draft, a "Translating…" indicator,
 *  a failure note, or a prompt to get the missing language pack. Shown only when
 *  translatesDraft allows translating the draft. */
@Composable
internal fun OutgoingTranslationRow(
    handle: ChatTranslateHandle,
    draft: String,
    editing: Boolean,
) {
    // Re-evaluate when the outgoing target, draft, edit state, pack downloads, or
    // pair change.
    val target = handle.outgoingTarget
    val shouldPreview = com.renvotro.midnightmessenger.translate.TranslateUiRules
        .translatesDraft(target, editing, draft)
    val packsRevision by TranslationPacks.revision.collectAsState()
    // Any key change cancels the running effect, so the delay below acts as a debounce: only a
    // draft left unchanged for 450 ms reaches previewOutgoing. Keying on packsRevision retries the
    // preview once a pack finishes downloading.
    LaunchedEffect(shouldPreview, target, draft, handle.mine, packsRevision) {
        // Clearing here drops any earlier preview, so a stale result cannot resurface when
        // previewing turns back on.
        if (!shouldPreview || target == null) {
            handle.translator.clearOutgoing()
            return@LaunchedEffect
        }
        kotlinx.coroutines.delay(450) // debounce keystrokes
        handle.translator.previewOutgoing(draft, handle.mine, target)
    }
    if (!shouldPreview || target == null) return

    val cs = MaterialTheme.colorScheme
    val translator = handle.translator
    // packsRevision is a key so that a completed download recomputes readiness rather than keeping
    // the cached false.
    val ready = remember(handle.mine, target, packsRevision) { translator.ready(handle.mine, target) }
    // A result counts only while its source still equals the current draft. A translation of an
    // older draft is never shown, and the spinner appears during the debounce instead.
    val preview = if (translator.outgoingSource == draft) translator.outgoingText else null
    val failed = translator.outgoingSource == draft && translator.outgoingFailed
    val a11y = preview?.let { stringResource(R.string.chat_tr_will_send, it) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .background(cs.primary.copy(alpha = 0.10f), RoundedCornerShape(12.dp))
            .padding(10.dp)
            .semantics(mergeDescendants = true) {
                // Set only when a preview exists; otherwise the merged child texts serve as the
                // description.
                if (a11y != null) contentDescription = a11y
            },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Falls back to a globe when the target has no known language entry.
        Text(text = TranslateLanguages.find(target)?.flag ?: "🌐", fontSize = AppType.titleMedium)
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier.weight(1f),
        ) {
            // Branch order matters: a matching preview wins even if readiness has changed, and a
            // missing pack is reported before a failure, since a failure without the pack is
            // expected.
            when {
                preview != null -> {
                    Text(preview, fontSize = AppType.bodyMedium, maxLines = 4)
                    // Label: what is sent, plus the original-line notice.
                    val sendsIn = stringResource(
                        R.string.chat_tr_sends_in,
                        languageLabel(target),
                    )
                    val withOriginal = if (handle.choice.includeOriginal) {
                        " · " + stringResource(R.string.chat_tr_with_original)
                    } else ""
                    Text(
                        sendsIn + withOriginal,
                        color = cs.onSurfaceVariant,
                        fontSize = AppType.labelMedium,
                    )
                }
                !ready -> Text(
                    stringResource(R.string.chat_tr_preview_needs_pack, languageLabel(target)),
                    color = cs.onSurfaceVariant,
                    fontSize = AppType.labelMedium,
                    modifier = Modifier.clickable { handle.sheetOpen = true },
                )
                failed -> Text(
                    stringResource(R.string.chat_tr_preview_failed),
                    color = cs.error,
                    fontSize = AppType.labelMedium,
                )
                else -> {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                        Text(stringResource(R.string.chat_tr_translating), color = cs.onSurfaceVariant, fontSize = AppType.labelMedium)
                    }
                }
            }
        }
    }
}
