/*
 * Turns rowTapped into a one-argument callback so a row supplies only its index. The scope,
 * touched flag, centred-index state, preview flag, context, target language, continue callback,
 * motion setting and list state are fixed at construction and passed to rowTapped in that order.
 */
package com.renvotro.midnightmessenger.i18n

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class RowTapAction(
    private val scope: CoroutineScope,
    private val touched: MutableState<Boolean>,
    private val centred: State<Int>,
    private val preview: Boolean,
    private val context: Context,
    private val target: AppLanguage.Language,
    private val onContinue: () -> Unit,
    private val still: Boolean,
    private val listState: LazyListState,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        rowTapped(scope, touched, centred, preview, context, target, onContinue, still, listState, index)
    }
}
