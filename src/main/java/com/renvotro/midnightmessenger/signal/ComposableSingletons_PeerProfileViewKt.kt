/*
 * Holds fixed composable lambdas as static fields of a single object, so each is built once when
 * the object loads and the same instance can be passed into slots again and again. Each lambda
 * emits one Text from a string resource or one back-arrow Icon. Those with a RowScope receiver
 * only run inside a row-scoped slot, and the rest take no receiver.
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
internal object ComposableSingletons_PeerProfileViewKt {
    @JvmField
    val `lambda_340934141`: @Composable () -> Unit = {
        Text(stringResource(R.string.chat_settings_read_receipts))
    }

    /**
     * The RowScope receiver matches slots typed RowScope.() -> Unit, such as Material3 button
     * content.
     */
    @JvmField
    val `lambda_1909131848`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_open))
    }

    @JvmField
    val `lambda_46141462`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_retry))
    }

    /**
     * AutoMirrored flips the arrow in right-to-left layouts, and the resolved back string becomes
     * its accessibility label.
     */
    @JvmField
    val `lambda_717713054`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.action_back),
        )
    }

    @JvmField
    val `lambda_829315999`: @Composable () -> Unit = {
        Text(stringResource(R.string.chat_profile_open_title))
    }

    @JvmField
    val `lambda_86170874`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_copy))
    }

    @JvmField
    val `lambda_905120687`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.chat_profile_title))
    }

    @JvmField
    val `lambda_333831543`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_ok))
    }

    @JvmField
    val `lambda_636260837`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.chat_profile_copy_address))
    }

    @JvmField
    val `lambda_1341784618`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }
}
