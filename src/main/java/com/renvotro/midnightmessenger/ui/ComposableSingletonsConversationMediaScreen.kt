/*
 * Holds the fixed Compose fragments of the conversation media screen as lambdas, each created once
 * when the object initializes and shared by every reader. They cover a notice, a search field's
 * label and icons, and the button labels for reset, retry, loading earlier messages and paging.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsConversationMediaScreen {
    @JvmField
    val lambda_510205884: @Composable ColumnScope.() -> Unit = { Text("Stored media browsing is available for carrier conversations only.", modifier = Modifier.padding(16.dp)) }
    @JvmField
    val lambda_828754557: @Composable () -> Unit = { Text("Search attachment names") }
    @JvmField
    val lambda_151996225: @Composable () -> Unit = { Icon(Icons.Default.Search, null) }
    @JvmField
    val lambda_383715112: @Composable () -> Unit = { Icon(Icons.Default.Close, "Clear attachment search") }
    @JvmField
    val lambda_637525914: @Composable RowScope.() -> Unit = { Text("Reset") }
    @JvmField
    val lambda_1675203312: @Composable RowScope.() -> Unit = { Text("Retry") }
    @JvmField
    val lambda_591325881: @Composable RowScope.() -> Unit = { Text("Load earlier messages") }
    @JvmField
    val lambda_1005756978: @Composable RowScope.() -> Unit = { Text("First page") }
    @JvmField
    val lambda_743354249: @Composable RowScope.() -> Unit = { Text("Previous page") }
    @JvmField
    val lambda_1440079986: @Composable RowScope.() -> Unit = { Text("Next page") }
}
