/*
 * Holds one button-label lambda whose text is a fixed English string rather than a string
 * resource.
 */
package com.renvotro.midnightmessenger.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val explainPaymentText: @Composable RowScope.() -> Unit = {
    Text("Explain this payment")
}
