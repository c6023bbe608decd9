/*
 * Keeps the reaction list dialog's title and close-button label as reusable composable lambdas,
 * each reading localized text from string resources when composed.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

/**
 * Title and close button of the reaction list dialog.
 */
internal object ReactionsUi {

    val reactListTitle = @Composable { Text(stringResource(R.string.react_list_title)) }
    /**
     * The RowScope receiver lets this lambda serve as a button's content.
     */
    val closeLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(R.string.action_close)) }
}
