/*
 * Keeps three reusable composable lambdas as static fields: a RowScope label read from a string
 * resource, an empty slot that draws nothing, and a mirrored back-arrow Icon.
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

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletons_PrivacyTricksUiKt {
    /**
     * It can only be invoked where a RowScope receiver exists, such as a button's content slot.
     */
    @JvmField
    val `lambda_2023380329`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ptr_mesh_open))
    }

    // Empty content slot
    @JvmField
    val `lambda_2091316082`: @Composable () -> Unit = {}

    /**
     * The description string is resolved during composition, so it follows the current locale.
     */
    @JvmField
    val `lambda_929152925`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.action_back),
        )
    }
}
