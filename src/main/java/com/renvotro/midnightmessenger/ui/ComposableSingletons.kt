package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.renvotro.midnightmessenger.R

/**
 * Each val holds one fixed lambda that captures nothing, so every caller reuses the same instance.
 * The text is read through stringResource each time it composes, so a locale change still takes
 * effect.
 */
internal object `ComposableSingletons$ChatOrganizationUiKt` {
    /**
     * The RowScope receiver means these can only be passed where RowScope content is expected.
     */
    internal val `lambda$1867698922`: @Composable() RowScope.() -> Unit = @Composable { Text(text = stringResource(R.string.main_text_notification_settings)) }
    internal val `lambda$1195338245`: @Composable() RowScope.() -> Unit = @Composable { Text(text = stringResource(R.string.main_apply)) }
    /**
     * Shows the same string as lambda$1867698922 but is a separate instance, so changing one
     * leaves the other unchanged.
     */
    internal val `lambda$-2070191697`: @Composable() RowScope.() -> Unit = @Composable { Text(text = stringResource(R.string.main_text_notification_settings)) }
    internal val `lambda$-66398504`: @Composable() RowScope.() -> Unit = @Composable { Text(text = stringResource(R.string.main_retry)) }
    internal val `lambda$1704117059`: @Composable() RowScope.() -> Unit = @Composable { Text(text = stringResource(R.string.action_back)) }
}

internal object `ComposableSingletons$ContactActionsKt` {
    internal val `lambda$-1244380760`: @Composable() RowScope.() -> Unit = @Composable { Text(text = stringResource(R.string.action_message)) }
    internal val `lambda$4070335`: @Composable() RowScope.() -> Unit = @Composable { Text(text = stringResource(R.string.action_call)) }
    internal val `lambda$-1320383631`: @Composable() RowScope.() -> Unit = @Composable { Text(text = stringResource(R.string.call_refresh)) }
    internal val `lambda$-483588688`: @Composable() RowScope.() -> Unit = @Composable { Text(text = stringResource(R.string.call_edit_contact)) }
    internal val `lambda$-2054884449`: @Composable() RowScope.() -> Unit = @Composable { Text(text = stringResource(R.string.action_retry)) }
    internal val `lambda$1604875345`: @Composable() RowScope.() -> Unit = @Composable { Text(text = stringResource(R.string.action_done)) }
}

internal object `ComposableSingletons$ChatComposerKt` {
    /**
     * Has no RowScope receiver, so it fits any plain composable slot. contentDescription gives the
     * icon a spoken label for accessibility services.
     */
    internal val `lambda$909359666`: @Composable() () -> Unit = @Composable { Icon(imageVector = Icons.Default.Mic, contentDescription = stringResource(R.string.main_composer_record_voice)) }
}
