package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.TranslateLanguages
import com.renvotro.midnightmessenger.ui.AppType

// Translate toggle chip: a tappable label for the language, a state text, and an
// optional options control.
@Composable
fun TranslateChatChip(language: String, on: Boolean = false, onOptions: (() -> Unit)? = null, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // If the code is not a known language, the raw code is shown and spoken instead, so the chip
    // never goes blank.
    val lang = TranslateLanguages.find(language)
    val langName = lang?.name ?: language
    // The same string is both the click label and the content description, so screen readers
    // announce the current state and what a tap does.
    val toggleA11y = if (on)
        stringResource(R.string.chat_tr_chip_a11y_on_toggle, langName)
    else
        stringResource(R.string.chat_tr_chip_a11y_off, langName)
    val optionsA11y = stringResource(R.string.chat_tr_options)
    // Spacing is centered, so the chip stays centered across the full width whether or not the
    // options control is shown.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Padding comes after clickable, so the whole pill, including its padding, takes taps.
        Row(
            modifier = Modifier
                .background(cs.primary.copy(alpha = 0.12f), RoundedCornerShape(50))
                .border(1.dp, cs.primary.copy(alpha = 0.5f), RoundedCornerShape(50))
                .clickable(onClickLabel = toggleA11y, onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 6.dp)
                .semantics { contentDescription = toggleA11y },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "\uD83C\uDF10 ${languageLabel(language)}",
                fontSize = AppType.bodySmall,
                fontWeight = FontWeight.SemiBold,
            )
            // When on, the badge is filled with primary and uses onPrimary text for contrast. When
            // off, it is only a faint tint.
            Text(
                text = stringResource(if (on) R.string.chat_tr_chip_on else R.string.chat_tr_chip_off),
                modifier = Modifier
                    .background(
                        if (on) cs.primary
                        else cs.primary.copy(alpha = 0.25f),
                        RoundedCornerShape(50),
                    )
                    .padding(horizontal = 7.dp, vertical = 2.dp),
                color = if (on) cs.onPrimary else cs.onSurface,
                fontSize = AppType.labelMedium,
                fontWeight = FontWeight.Bold,
            )
        }
        // With no callback, no options control is drawn at all.
        if (onOptions != null)
            Text(
                // U+22EF MIDLINE HORIZONTAL ELLIPSIS
                text = "⋯",
                modifier = Modifier
                    .background(cs.primary.copy(alpha = 0.12f), RoundedCornerShape(50))
                    .clickable(onClickLabel = optionsA11y, onClick = onOptions)
                    .padding(horizontal = 10.dp, vertical = 4.dp)
                    .semantics { contentDescription = optionsA11y },
                fontSize = AppType.bodyLarge,
                fontWeight = FontWeight.Bold,
            )
    }
}
