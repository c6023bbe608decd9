/*
 * Holds fixed Compose content for wallet screen slots: one back-arrow icon and many text labels,
 * each read from a string resource at composition time. Each lambda is a val of a singleton
 * object, so it is created once and every caller gets the same instance instead of a new lambda
 * per composition. Lambdas typed with a RowScope receiver fit slots that expect RowScope content,
 * such as button content. The plain ones fit slots with no receiver, such as labels. No lambda
 * reads or changes shared state.
 */
package com.renvotro.midnightmessenger.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

// Hoisted, state-free lambdas referenced directly by MidnightTestWalletActivity.kt.
internal object ComposableSingletonsMidnightTestWalletActivityKt {
    /**
     * The content description comes from a string resource so accessibility services announce a
     * localized label; the auto-mirrored arrow flips in right-to-left layouts.
     */
    internal val backIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.action_back),
        )
    }

    /**
     * The RowScope receiver only sets which slots this lambda fits; the body never uses the scope.
     */
    internal val restoreBackedUpLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.wal_restore_backed_up))
    }

    /**
     * This chip label and the one below take no receiver, unlike the button content lambdas.
     */
    internal val receivePublicChipLambda: @Composable () -> Unit = {
        Text(text = stringResource(R.string.wal_receive_public_chip))
    }

    internal val receivePrivateChipLambda: @Composable () -> Unit = {
        Text(text = stringResource(R.string.wal_receive_private_chip))
    }

    internal val faucetLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.wal_faucet))
    }

    internal val privateToLabelLambda: @Composable () -> Unit = {
        Text(text = stringResource(R.string.wal_private_to_label))
    }

    internal val amountUnitsLambda: @Composable () -> Unit = {
        Text(text = stringResource(R.string.wal_amount_units))
    }

    internal val privateReviewButtonLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.wal_private_review))
    }

    /**
     * This lambda and the other two cancel lambdas show the same action_cancel text but are
     * separate instances.
     */
    internal val privateCancelTextButtonLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_cancel))
    }

    internal val privateTitleLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.wal_private_title))
    }

    internal val tusdPrivateChipLambda: @Composable () -> Unit = {
        Text(text = stringResource(R.string.wal_tusd_private_chip))
    }

    internal val tusdPublicChipLambda: @Composable () -> Unit = {
        Text(text = stringResource(R.string.wal_tusd_public_chip))
    }

    internal val tusdAmountLambda: @Composable () -> Unit = {
        Text(text = stringResource(R.string.wal_tusd_amount))
    }

    /**
     * This lambda and reviewPaymentButtonLambda both show wal_review_payment.
     */
    internal val tusdReviewPaymentButtonLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.wal_review_payment))
    }

    internal val tusdCancelTextButtonLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_cancel))
    }

    internal val payTurnOnFeesOnceButtonLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.wal_pay_turn_on_fees_once))
    }

    internal val recipientAddressLambda: @Composable () -> Unit = {
        Text(text = stringResource(R.string.wal_recipient_address))
    }

    internal val amountTnightLambda: @Composable () -> Unit = {
        Text(text = stringResource(R.string.wal_amount_tnight))
    }

    internal val reviewPaymentButtonLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.wal_review_payment))
    }

    internal val feePayOwnOutlinedButtonLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.wal_fee_pay_own))
    }

    internal val payCancelTextButtonLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_cancel))
    }

    internal val keeperUseWalletLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.wal_keeper_use_wallet))
    }

    /**
     * Shows the shared action_copy text, and uses the same RowScope shape as the other button
     * content.
     */
    internal val copyTextButtonLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_copy))
    }
}
