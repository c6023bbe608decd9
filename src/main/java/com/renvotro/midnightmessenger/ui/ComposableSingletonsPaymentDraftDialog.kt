package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

// Static text contents for the payment draft dialog's buttons and fields.
internal object ComposableSingletonsPaymentDraftDialog {
    /**
     * The RowScope receiver lets this fill a Row-scoped content slot, such as a button's content.
     */
    val choosePeopleLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.wal_draft_choose_people),
        )
    }

    // Content of the outlined button that opens the QR scanner.
    val scanQrLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.wal_draft_scan_qr),
        )
    }

    /**
     * No receiver: this fits plain composable slots, not RowScope ones.
     */
    val pasteAddressLabel: @Composable (() -> Unit) = {
        Text(
            text = stringResource(R.string.wal_draft_paste_address),
        )
    }

    /**
     * Same plain slot shape as pasteAddressLabel.
     */
    val amountLabel: @Composable (() -> Unit) = {
        Text(
            text = stringResource(R.string.wal_draft_amount_label),
        )
    }
}
