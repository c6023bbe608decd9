package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.ui.AppType

// Lays out an icon text and a body text side by side in a row.
@Composable
private fun Point(icon: String, text: String) {
    // Top alignment keeps the icon level with the first line when text wraps.
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Fixed 30dp icon column makes body texts of stacked points start at the same x.
        Text(icon, modifier = Modifier.width(30.dp))
        Text(text, fontSize = AppType.bodyMedium)
    }
}
