package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The RowScope receiver matches Material3 button content slots, which lay these children out in a
 * row.
 */
private val cancelTextButtonContent: @Composable RowScope.() -> Unit = { Text("Cancel") }

private val deleteConfirmationText: @Composable () -> Unit = { Text("Delete this message?") }

/**
 * A null description keeps the 18dp icon out of accessibility output, since the Delete text
 * already names the button.
 */
private val deleteFilledTonalButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.DeleteOutline,
        null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text("Delete")
}

private val cancelTextButtonContent2: @Composable RowScope.() -> Unit = { Text("Cancel") }

private val deleteEllipsisTextButtonContent: @Composable RowScope.() -> Unit = { Text("Delete…") }

private val cancelTextButtonContent3: @Composable RowScope.() -> Unit = { Text("Cancel") }

private val cancelTextButtonContent4: @Composable RowScope.() -> Unit = { Text("Cancel") }

private val disappearingOnThisPhoneText: @Composable () -> Unit = { Text("Disappearing on this phone") }
