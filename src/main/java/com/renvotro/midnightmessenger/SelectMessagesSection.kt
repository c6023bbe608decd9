/*
 * Switches the shown section by writing the fixed "messages" key into shared state.
 */
package com.renvotro.midnightmessenger

import androidx.compose.runtime.MutableState

/** Selects the messages section. */
suspend fun selectMessagesSection(selected: MutableState<String>) {
    selected.value = "messages"
}
