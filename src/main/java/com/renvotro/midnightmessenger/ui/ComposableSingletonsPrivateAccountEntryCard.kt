/*
 * Holds three button-label lambdas in a singleton, so each instance is built once and reused; the
 * RowScope receiver fits Row-based slots such as button content, and labels resolve via
 * stringResource at composition.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.renvotro.midnightmessenger.R

internal object ComposableSingletonsPrivateAccountEntryCard {

    val openButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.onb_entry_open))
    }

    val newButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.onb_entry_new))
    }

    val requestsButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.onb_entry_requests))
    }
}
