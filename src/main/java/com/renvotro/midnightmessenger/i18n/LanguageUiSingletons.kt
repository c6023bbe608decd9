package com.renvotro.midnightmessenger.i18n

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

/** Static chrome of the language settings, hoisted out of their composable bodies
 *  so they keep their identity across recompositions. */
internal object LanguageUiSingletons {

    /**
     * The string is read during composition, so it follows the current locale each time this
     * recomposes.
     */
    val languageSettingsTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.language_settings_title))
    }

    val languageIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Language, null)
    }

    /**
     * The RowScope receiver lets this fill a slot that takes row content, such as a button label.
     */
    val closeLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_close)) }

}
