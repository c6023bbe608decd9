/*
 * Stores the read-once dialogs' title, field label and button labels as reusable composable
 * lambdas, and each resolves its localized string resource when composed.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

/**
 * Texts and buttons of the read-once message dialogs.
 */
internal object ReadOnceUi {

    val chatOnceTitle = @Composable { Text(stringResource(R.string.chat_once_title)) }
    val chatOnceField = @Composable { Text(stringResource(R.string.chat_once_field)) }
    val cancelLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(R.string.action_cancel)) }
    /**
     * Unlike cancelLabel, this label sets its text color to white instead of taking the button's
     * content color.
     */
    val closeLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(R.string.action_close), color = Color.White) }
}
