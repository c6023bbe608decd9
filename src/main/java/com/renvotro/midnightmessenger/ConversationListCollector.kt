/*
 * Receives untyped values, casts each one to List<T> and forwards it to the wrapped collector.
 */
package com.renvotro.midnightmessenger

import kotlinx.coroutines.flow.FlowCollector

private class ConversationListCollector<T>(private val thisUnsafeFlow: FlowCollector<List<T>>) : FlowCollector<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        this.thisUnsafeFlow.emit(value as List<T>)
    }
}
