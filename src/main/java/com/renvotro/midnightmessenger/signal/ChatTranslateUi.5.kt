package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.AutoTranslateAnswer
import com.renvotro.midnightmessenger.ui.AppType

/**
 * Card shell for translate content: full width, surface-variant fill with a faint
 * primary hairline border, laid out as a column.
 */
@androidx.compose.runtime.Composable
private fun TranslateCard(content: @androidx.compose.runtime.Composable () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // Order matters: the first padding is an outer margin, background and border share one shape
    // so the hairline follows the fill's corners, and the last padding insets the content inside
    // the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .background(cs.surfaceVariant, RoundedCornerShape(16.dp))
            .border(1.dp, cs.primary.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
            .padding(12.dp)
            // Polite live region: the card appearing is announced without interrupting.
            .semantics { liveRegion = androidx.compose.ui.semantics.LiveRegionMode.Polite },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

/**
 * Inline offer to turn on auto-translation: a question, a detail line, and answers for
 * this chat, always, or not now.
 */
@Composable
fun AutoTranslateOfferCard(
    theirs: String,
    mine: String,
    peerName: String?,
    group: Boolean,
    onAnswer: (AutoTranslateAnswer) -> Unit,
) {
    TranslateCard {
        // Groups, or a missing peer name, get the form without a name.
        val question = if (group || peerName.isNullOrBlank()) {
            // This form takes only the two language labels, in the order the other labels are
            // passed, so both strings must keep that argument order.
            stringResource(R.string.chat_tr_offer_group, languageLabel(theirs), languageLabel(mine))
        } else {
            // In this branch peerName is non-null and non-blank, since isNullOrBlank's contract
            // lets the compiler smart-cast it.
            stringResource(R.string.chat_tr_offer, peerName, languageLabel(theirs), languageLabel(mine))
        }
        Text(
            "🌐 $question",
            fontSize = AppType.bodyMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            stringResource(R.string.chat_tr_offer_detail),
            fontSize = AppType.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Emphasis drops from filled to outlined to text button. Each only reports its answer, and
        // the card never hides itself, so the caller must stop showing it.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Button(onClick = { onAnswer(AutoTranslateAnswer.YES_FOR_THIS_CHAT) }) {
                Text(stringResource(R.string.composer_tr_this_chat), fontWeight = FontWeight.SemiBold)
            }
            OutlinedButton(onClick = { onAnswer(AutoTranslateAnswer.ALWAYS) }) {
                Text(stringResource(R.string.composer_tr_always), fontWeight = FontWeight.SemiBold)
            }
            TextButton(onClick = { onAnswer(AutoTranslateAnswer.NOT_NOW) }) {
                Text(stringResource(R.string.composer_tr_not_now), fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
