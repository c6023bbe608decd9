package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

/**
 * Top-level lambdas are created once, so every button using one gets the same instance on each
 * recomposition.
 */
private val sendDirectlyButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.loft_hop_send_directly)) }

private val keepWaitingTextButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.loft_hop_keep_waiting)) }

private val checkDirectlyButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.loft_hop_check_directly)) }

/**
 * Shows the same keep-waiting string resource as keepWaitingTextButtonContent.
 */
private val keepWaitingTextButtonContent2: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.loft_hop_keep_waiting)) }
