/*
 * Shared, stateless Compose content for the private AI screens, each lambda showing one localized
 * Text or an Icon; as top-level vals they are built once and reused, while stringResource resolves
 * the locale at composition.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

internal val aiSearchText: @Composable (() -> Unit) =
    { Text(stringResource(R.string.compose_ai_search)) }

/**
 * The string becomes the icon's accessibility content description, not drawn text.
 */
internal val backIcon: @Composable (() -> Unit) =
    { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.action_back)) }

/**
 * The RowScope receiver fits row-based slots such as button content.
 */
internal val aiTryText: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.compose_ai_try)) }

/**
 * The sparkle prefix is joined in code, so every translation shows it first.
 */
internal val paiHubOpenText: @Composable RowScope.() -> Unit =
    { Text("✨ " + stringResource(R.string.pai_hub_open)) }

internal val closeText: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.action_close)) }

internal val aiHelpWriteText: @Composable (() -> Unit) =
    { Text(stringResource(R.string.compose_ai_help_write)) }

internal val yourMessageText: @Composable (() -> Unit) =
    { Text(stringResource(R.string.compose_your_message)) }

internal val aiAboutText: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.compose_ai_about)) }

internal val useText: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.compose_use)) }
