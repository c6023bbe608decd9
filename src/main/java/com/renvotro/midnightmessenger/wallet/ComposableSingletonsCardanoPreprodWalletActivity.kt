/*
 * Holds fixed composable lambdas, each of which draws one Text with a literal string and nothing
 * else. The ones with a RowScope receiver match button content slots, while the receiver-less ones
 * match dialog title and text slots. Because they are properties of an object, each lambda is
 * built once and the same instance is reused on every recomposition.
 */
package com.renvotro.midnightmessenger.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button labels and dialog texts for CardanoPreprodWalletActivity.
object ComposableSingletonsCardanoPreprodWalletActivityKt {
    /**
     * Takes no parameters and reads no state, so the label cannot change at runtime; edit the
     * literal to change it.
     */
    internal val `lambda$114726511`: @Composable RowScope.() -> Unit = {
        Text("Create test wallet")
    }

    internal val `lambda$939063043`: @Composable RowScope.() -> Unit = {
        Text("Recover test wallet")
    }

    internal val `lambda$_1903358452`: @Composable RowScope.() -> Unit = {
        Text("Check backup")
    }

    internal val `lambda$465055816`: @Composable RowScope.() -> Unit = {
        Text("Cancel check")
    }

    internal val `lambda$558657923`: @Composable RowScope.() -> Unit = {
        Text("Payment activity")
    }

    internal val `lambda$_30789877`: @Composable RowScope.() -> Unit = {
        Text("Cancel payment")
    }

    internal val `lambda$_774141278`: @Composable RowScope.() -> Unit = {
        Text("Lock test wallet")
    }

    internal val `lambda$785872382`: @Composable RowScope.() -> Unit = {
        Text("Back to Wallet")
    }

    internal val `lambda$_1079551553`: @Composable RowScope.() -> Unit = {
        Text("Check once")
    }

    /**
     * This Cancel label is a separate instance from the other two Cancel labels below, so editing
     * one leaves the others unchanged.
     */
    internal val `lambda$1085481281`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$_1779507066`: @Composable () -> Unit = {
        Text("Check test ADA?")
    }

    /**
     * The counts in this message are only text; nothing in this object derives them, so they stay
     * correct only if edited alongside the check they describe.
     */
    internal val `lambda$1450492999`: @Composable () -> Unit = {
        Text("Share this test wallet's receiving and change addresses with Koios Preprod to check account 0. Stops after 20 unused keys on each branch, up to 100 per branch (400 addresses). Other accounts, later addresses, staking rewards and pending transactions are not included. Cardano activity is public. Nothing will be signed or sent.")
    }

    internal val `lambda$1517813988`: @Composable RowScope.() -> Unit = {
        Text("Check fee")
    }

    internal val `lambda$1722767974`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$1653114539`: @Composable () -> Unit = {
        Text("Check this test payment?")
    }

    /**
     * Quotes the same 400-address figure as the earlier check prompt, so update both together if
     * it changes.
     */
    internal val `lambda$1755591532`: @Composable () -> Unit = {
        Text("Share account 0's first 100 receiving and 100 change keys (400 addresses) with Koios Preprod for a fresh test-ADA fee review. Other accounts, later addresses and rewards are excluded. Cardano activity is public. The recipient stays on this phone. Nothing will be signed or sent.")
    }

    internal val `lambda$1469126150`: @Composable RowScope.() -> Unit = {
        Text("Check once")
    }

    internal val `lambda$_380635896`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$440815373`: @Composable () -> Unit = {
        Text("Check payment status?")
    }

    /**
     * Unlike the two address prompts above, this one says only a transaction ID is shared.
     */
    internal val `lambda$1663417998`: @Composable () -> Unit = {
        Text("Share this test transaction's ID with Koios Preprod to check confirmation. This does not send or retry a payment.")
    }
}
