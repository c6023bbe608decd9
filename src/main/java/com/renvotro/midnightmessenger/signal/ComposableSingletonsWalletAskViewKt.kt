/*
 * Holds four ready-made RowScope content lambdas, each showing one string resource as a Text
 * label. Because each lambda is stored once in an object property, every caller and every
 * recomposition reuses the same instance instead of building a new one. Only the shown string
 * differs between them.
 */
@file:Suppress("ObjectPropertyName")

package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

internal object ComposableSingletonsWalletAskViewKt {

    internal val `lambda$_954641695`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_cancel))
    }
    /**
     * Like the other three, it reads its string through stringResource, so the label follows the
     * current locale at composition time.
     */
    internal val `lambda$1695881950`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.wal_ask_pay_in_test_wallet))
    }
    internal val `lambda$_1235331366`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_share))
    }
    internal val `lambda$2069500764`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_not_now))
    }
}
