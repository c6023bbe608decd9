package com.renvotro.midnightmessenger.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppDirection

/**
 * Shared button and dialog contents used by the wallet recipient picker.
 */
internal object `ComposableSingletons$WalletRecipientPickerKt` {
    /**
     * Icon-only content, so the content description is the only text a screen reader gets for this
     * action.
     */
    internal val `lambda$_297227099`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.QrCodeScanner, contentDescription = stringResource(R.string.wal_picker_scan))
    }

    internal val `lambda$_265557746`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.AlternateEmail, contentDescription = stringResource(R.string.wal_picker_username))
    }

    internal val `lambda$784311469`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Contacts, contentDescription = stringResource(R.string.wal_picker_contact))
    }

    internal val `lambda$1960144014`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    internal val `lambda$604107047`: @Composable () -> Unit = {
        Text(stringResource(R.string.wal_scan_title))
    }

    internal val `lambda$_438239577`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_close))
    }

    internal val `lambda$1805094592`: @Composable () -> Unit = {
        Text(stringResource(R.string.wal_username_title))
    }

    /**
     * Used only through the AppDirection wrapper below, not passed on its own.
     */
    internal val `lambda$1945988265`: @Composable () -> Unit = {
        Text(stringResource(R.string.wal_username_label))
    }

    // Username label rendered in the app's configured text direction
    internal val `lambda$1685655668`: @Composable () -> Unit = {
        AppDirection(`lambda$1945988265`)
    }

    /**
     * A literal rather than a string resource, so it shows the same in every locale.
     */
    internal val `lambda$976840451`: @Composable () -> Unit = {
        Text("@")
    }

    internal val `lambda$_1138752035`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.wal_ask_for_address))
    }

    /**
     * Same text as the close content above but a separate value, so either can change without
     * affecting the other.
     */
    internal val `lambda$1220424932`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_close))
    }

    /**
     * Reuses the contact icon's description string as visible text.
     */
    internal val `lambda$_831208195`: @Composable () -> Unit = {
        Text(stringResource(R.string.wal_picker_contact))
    }
}
