/*
 * Stores fixed English labels as top-level composable lambdas that can be passed straight into
 * slot parameters. Those with a RowScope receiver match the content slot of Material 3 buttons,
 * and those without one suit title, text or label slots.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal val changeButtonText: @Composable RowScope.() -> Unit = { Text("Change") }

internal val unlinkButtonText: @Composable RowScope.() -> Unit = { Text("Unlink") }

internal val retryButtonText: @Composable RowScope.() -> Unit = { Text("Retry") }

internal val reviewPrivateIdentityText: @Composable RowScope.() -> Unit = { Text("Review private identity") }

internal val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }

/**
 * This one has no RowScope receiver, so it can fill plain composable slots such as a subtitle or a
 * field label.
 */
internal val privateIdentitySubtitle: @Composable () -> Unit = { Text("Private identity for this chat") }

internal val privateUsernameLabel: @Composable () -> Unit = { Text("Private username") }

internal val unlinkDialogUnlinkText: @Composable RowScope.() -> Unit = { Text("Unlink") }

internal val unlinkPrivateIdentityTitle: @Composable () -> Unit = { Text("Unlink private identity?") }

/**
 * The scroll modifier lets this longer explanation scroll when its slot is too short, and
 * rememberScrollState keeps the position across recompositions.
 */
internal val unlinkExplanationText: @Composable () -> Unit =
    {
        Text(
            "Remove this chat's shortcut to the private identity. Both message histories stay on the phone.",
            modifier = Modifier.verticalScroll(rememberScrollState()),
        )
    }

private val keepButtonText: @Composable RowScope.() -> Unit = { Text("Keep") }
