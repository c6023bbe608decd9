/*
 * Holds one prebuilt composable lambda that draws a back arrow icon for closing the locked chats
 * view.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

internal object ComposableSingletonsLockedChatsUi {
    @JvmField
    val closeIconContent: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.chat_locked_close)) }
}
