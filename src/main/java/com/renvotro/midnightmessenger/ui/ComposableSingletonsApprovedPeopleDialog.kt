/*
 * Keeps fixed English captions as top-level composable lambdas, built once so the same instance
 * can be handed to a slot on each recomposition.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Takes no receiver, so it fits slots such as a Material 3 text field's label or placeholder.
 */
internal val personOrWalletNameLabel: @Composable () -> Unit = { Text("Person or wallet name") }

internal val nameYoullRecognizeLabel: @Composable () -> Unit = { Text("A name you'll recognize") }

/**
 * The RowScope receiver matches the content slot of Material 3 buttons, which lay out their
 * children in a row.
 */
internal val scanAddressQrLabel: @Composable RowScope.() -> Unit = { Text("Scan address QR") }

internal val receivingAddressLabel: @Composable () -> Unit = { Text("Receiving address") }

internal val findPersonOrWalletLabel: @Composable () -> Unit = { Text("Find a person or wallet") }

internal val clearButtonText: @Composable RowScope.() -> Unit = { Text("Clear") }

internal val useThisAddressButtonText: @Composable RowScope.() -> Unit = { Text("Use this address") }

internal val removeButtonText: @Composable RowScope.() -> Unit = { Text("Remove") }

private val keepButtonText: @Composable RowScope.() -> Unit = { Text("Keep") }

internal val removeSavedAddressButtonText: @Composable RowScope.() -> Unit = { Text("Remove saved address") }
