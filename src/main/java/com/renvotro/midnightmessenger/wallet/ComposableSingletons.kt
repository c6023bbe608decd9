/*
 * Stores each fixed label and disclosure for the wallet screen as a composable lambda, held once
 * in an object. Callers pass the same instance into dialog and button slots instead of building a
 * new lambda on each recomposition. Lambdas with a RowScope receiver fit Material3 button content
 * slots, and plain no-argument lambdas fit dialog title and text slots. Each consent dialog is
 * assembled from a question title, a disclosure text, an allow label and a cancel label taken from
 * here.
 */
package com.renvotro.midnightmessenger.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared button labels, dialog titles and Koios disclosure texts for the Cardano wallet access screen.
 */
internal object ComposableSingletons {

    /**
     * The RowScope receiver lets this go straight into a button's content slot. It cannot be
     * passed where a plain composable with no receiver is expected.
     */
    internal val cancelBackupCheckLabel: @Composable RowScope.() -> Unit = { Text("Cancel backup check") }
    internal val checkOnlyInitialAddressesLabel: @Composable RowScope.() -> Unit = { Text("Check only initial addresses") }
    internal val scanAccountLabel: @Composable RowScope.() -> Unit = { Text("Scan account") }
    internal val receiveAdaOrUsdcxLabel: @Composable RowScope.() -> Unit = { Text("Receive ADA or USDCx") }
    internal val cancelCheckLabel: @Composable RowScope.() -> Unit = { Text("Cancel check") }
    internal val reviewFreshFeeCheckLabel: @Composable RowScope.() -> Unit = { Text("Review a fresh fee check") }
    internal val discardPaymentDraftLabel: @Composable RowScope.() -> Unit = { Text("Discard payment draft") }
    internal val continueToPaymentLabel: @Composable RowScope.() -> Unit = { Text("Continue to payment") }
    internal val signReviewLocallyLabel: @Composable RowScope.() -> Unit = { Text("Sign review locally") }
    internal val tryOpeningHistoryAgainLabel: @Composable RowScope.() -> Unit = { Text("Try opening history again") }
    internal val lockWalletLabel: @Composable RowScope.() -> Unit = { Text("Lock wallet") }
    internal val returnToWalletLabel: @Composable RowScope.() -> Unit = { Text("Return to Wallet") }
    internal val allowFeeCheckLabel: @Composable RowScope.() -> Unit = { Text("Allow fee check") }
    /**
     * Several entries show the same "Cancel" text, but they are separate lambdas, so rewording one
     * dialog's button leaves the others unchanged.
     */
    internal val cancelFeeCheckLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
    internal val calculatePaymentFeesQuestion: @Composable () -> Unit = { Text("Calculate payment fees?") }
    /**
     * The limits in this text (gap of 20, 100 keys per branch, one minute, account 0 only) are
     * promises made to the user at consent time. Any change to those limits in the discovery logic
     * must be mirrored here, or the permission text becomes inaccurate.
     */
    internal val koiosFeeCheckDisclosure: @Composable () -> Unit = {
        Text(
            "Koios will receive up to 400 Cardano receiving/change address forms and see your " +
                "IP address. This links those addresses at the provider. The recipient, amount and " +
                "account public key stay on this phone.\n\nFinds an unused gap of 20 keys on each " +
                "account-0 branch, then rechecks both branches through the deeper discovered range " +
                "for current inputs and fees. Stops at 100 keys per branch or one minute. Other " +
                "accounts, later addresses and pending transactions are excluded. No keys, recovery " +
                "words or transaction are sent. Permission applies to this unsigned fee check only."
        )
    }
    /**
     * Same text as continueToFingerprintSendLabel. Keeping them as separate values lets the
     * signing step and the send step be reworded independently.
     */
    internal val continueToFingerprintLabel: @Composable RowScope.() -> Unit = { Text("Continue to fingerprint") }
    internal val cancelFingerprintStepLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
    internal val signReviewLocallyQuestion: @Composable () -> Unit = { Text("Sign this review locally?") }
    internal val continueToFingerprintSendLabel: @Composable RowScope.() -> Unit = { Text("Continue to fingerprint") }
    internal val cancelFingerprintSendLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
    internal val authorizePaymentLabel: @Composable () -> Unit = { Text("Authorize this payment") }
    /**
     * Draws nothing, so it can fill a slot that requires composable content when nothing should
     * appear.
     */
    internal val placeholderContent: @Composable () -> Unit = { }
    internal val readyToSendLabel: @Composable () -> Unit = { Text("Ready to send") }
    internal val allowPaymentCheckLabel: @Composable RowScope.() -> Unit = { Text("Allow this check") }
    internal val cancelPaymentCheckLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
    internal val checkPaymentStatusQuestion: @Composable () -> Unit = { Text("Check payment status?") }
    /**
     * Only the transaction hash leaves the device for this check. The wording tells the user that
     * a missing record means unknown, not failed.
     */
    internal val koiosPaymentDisclosure: @Composable () -> Unit = {
        Text(
            "Koios will receive this payment's transaction hash and see your IP " +
                "address. This read-only check does not send or retry a payment. " +
                "Missing records remain unknown; provider observations can change."
        )
    }
    internal val allowKoiosCheckLabel: @Composable RowScope.() -> Unit = { Text("Allow this check") }
    internal val cancelKoiosCheckLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
    internal val checkWithKoiosQuestion: @Composable () -> Unit = { Text("Check with Koios?") }
    /**
     * Unlike the scan disclosures, this one names the provider host and limits sharing to exactly
     * two addresses. It also states that the check enables neither funding nor moving funds.
     */
    internal val koiosInitialAddressesDisclosure: @Composable () -> Unit = {
        Text(
            "Koios (api.koios.rest) will receive your two initial Cardano " +
                "addresses and see your IP address. No keys or recovery words " +
                "are sent.\n\nThis checks public chain records only. It does not " +
                "discover the whole account, enable funding or move funds. The " +
                "permission applies to this check only."
        )
    }
    internal val findAddressesWithKoiosQuestion: @Composable () -> Unit = { Text("Find addresses with Koios?") }
    /**
     * The 400-address ceiling follows from the figures in the text: 100 keys on each of the
     * receiving and change branches, times two address forms (base and enterprise), gives 100 × 2
     * × 2 = 400.
     */
    internal val koiosAddressScanDisclosure: @Composable () -> Unit = {
        Text(
            "Koios will receive up to 400 derived Cardano addresses and see your " +
                "IP address. This links those addresses at the provider. Your account " +
                "public key, keys and recovery words stay on this phone.\n\nScans " +
                "account 0 until 20 consecutive unused receiving keys and 20 unused " +
                "change keys are found, checking both base and enterprise addresses. " +
                "Stops at 100 keys per branch or one minute. A missing record needs a " +
                "separate history check.\n\nOther accounts, addresses beyond an unused " +
                "gap, rewards and pending transactions are excluded. Permission is for " +
                "this read-only scan only; it does not enable funding or sending."
        )
    }
    /**
     * Paired with cancelAddressScanLabel and the two entries above it to form the account-scan
     * consent dialog.
     */
    internal val allowAddressScanLabel: @Composable RowScope.() -> Unit = { Text("Allow this scan") }
    internal val cancelAddressScanLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
}
