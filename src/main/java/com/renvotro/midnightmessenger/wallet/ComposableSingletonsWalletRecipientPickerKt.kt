/*
 * Stateless composable lambdas for the wallet recipient picker's icon buttons, dialog titles,
 * dismiss actions and username field, each reading its text from string resources when composed.
 * RowScope lambdas fit button content slots, while plain ones fit title, label and prefix slots.
 */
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

// Shared button and dialog contents used by the wallet recipient picker.

internal val scanLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.QrCodeScanner, contentDescription = stringResource(R.string.wal_picker_scan))
}

/**
 * Icon-only content carries its meaning in contentDescription, which screen readers announce.
 */
internal val usernameLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.AlternateEmail, contentDescription = stringResource(R.string.wal_picker_username))
}

internal val contactsLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Contacts, contentDescription = stringResource(R.string.wal_picker_contact))
}

/**
 * The scan dialog dismisses with the cancel string, while the username and contacts dialogs use
 * action_close.
 */
internal val scanCloseLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
}

internal val scanTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.wal_scan_title))
}

internal val usernameCloseLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_close))
}

internal val usernameTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.wal_username_title))
}

/**
 * Kept apart from usernameFieldLabel so AppDirection can wrap it as content.
 */
internal val usernameFieldText: @Composable () -> Unit = {
    Text(stringResource(R.string.wal_username_label))
}

// Username label rendered in the app's configured text direction
internal val usernameFieldLabel: @Composable () -> Unit = {
    AppDirection(usernameFieldText)
}

/**
 * A literal, not a string resource, so it reads the same in every locale.
 */
internal val usernamePrefix: @Composable () -> Unit = {
    Text("@")
}

internal val askForAddressLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.wal_ask_for_address))
}

internal val contactsCloseLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_close))
}

/**
 * Shares wal_picker_contact with contactsLabel, so editing that string changes both.
 */
internal val contactsTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.wal_picker_contact))
}
