package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.renvotro.midnightmessenger.R

/**
 * TextAlign.Center only takes effect once the label wraps onto more lines; a single line is placed
 * by the row.
 */
private val emptyStartButtonText: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.chatlist_empty_start),
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.labelLarge,
    )
}
