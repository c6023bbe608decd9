/*
 * Holds a label and a value as two separate Compose states. The constructor arguments only set
 * their starting values.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

private class EditRow(label: String, value: String) {
    var label by mutableStateOf(label)
    var value by mutableStateOf(value)
}
