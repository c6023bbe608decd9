/*
 * Groups four composable slots: heading, details, confirm and cancel parts of an approval view.
 */
package com.renvotro.midnightmessenger.wallet

import androidx.compose.runtime.Composable

class CardanoPreprodApprovalContents(
	val heading: @Composable () -> Unit,
	val details: @Composable () -> Unit,
	val confirm: @Composable () -> Unit,
	val cancel: @Composable () -> Unit
)
