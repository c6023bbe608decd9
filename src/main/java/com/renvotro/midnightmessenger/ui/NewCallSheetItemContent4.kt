/*
 * Renders the `$recentList` person at a given lazy-list index by handing it, with the `$onOpen`
 * and `$onCall` callbacks, to SheetPerson; an index outside the list throws.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.renvotro.midnightmessenger.contacts.CallPerson

class NewCallSheetItemContent4(private val `$recentList`: List<CallPerson>, private val `$onOpen`: (CallPerson) -> Unit, private val `$onCall`: (CallPerson, Boolean) -> Unit) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        SheetPerson(`$recentList`[index], `$onOpen`, `$onCall`)
    }
}
