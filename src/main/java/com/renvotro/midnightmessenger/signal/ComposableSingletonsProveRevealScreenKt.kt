/*
 * Holds fixed pieces of composable content for reuse: a back-arrow icon, labels for get-verified,
 * save and cancel buttons, a bulleted list and an empty slot. Each lambda is created once and
 * stored, so the same instance can be passed on every recomposition. Texts are looked up from
 * string resources when composed.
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

object ComposableSingletonsProveRevealScreenKt {

    internal val `lambda$_1640032780`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.action_back),
        )
    }

    internal val `lambda$_1334830674`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.prof_get_verified))
    }

    internal val `lambda$_153053378`: @Composable () -> Unit = {
        for (resId in Disclosure.NEVER_LEAVES) {
            Bullet(stringResource(resId))
        }
    }

    internal val `lambda$1278669446`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_save))
    }

    internal val `lambda$1689279812`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    /**
     * Empty content that emits nothing, for slots that need a lambda but should show no content.
     */
    internal val `lambda$1040840423`: @Composable () -> Unit = {}
}
