package com.renvotro.midnightmessenger.signal

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType

// Card offering to auto-translate the partner's language; onNotNow dismisses the offer.
@Composable
private fun AutoTranslatePackCard(theirs: String, handle: ChatTranslateHandle, onNotNow: () -> Unit) {
    TranslateCard {
        Text(
            "🌐 " + stringResource(R.string.chat_tr_auto_pack, languageLabel(theirs)),
            fontSize = AppType.bodyMedium,
            fontWeight = FontWeight.SemiBold)
        // Arguments run partner's language first, then the user's own taken from the handle.
        PairStatus(theirs, handle.mine, handle)
        // The card keeps no dismissed state; hiding it is left entirely to the caller's onNotNow.
        TextButton(onClick = onNotNow) { Text(stringResource(R.string.common_not_now)) }
    }
}
