/*
 * Packages observeMessageWindow from a conversation repository as a two-argument function value
 * carrying the method's name and JVM signature, acting as a bound method reference.
 */
package com.renvotro.midnightmessenger

import com.renvotro.midnightmessenger.data.MessageWindow
import com.renvotro.midnightmessenger.data.UnifiedConversationRepository
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.flow.Flow

internal class ObserveMessageWindowReference(repository: UnifiedConversationRepository) :
    FunctionReferenceImpl(2, repository, UnifiedConversationRepository::class.java, "observeMessageWindow", "observeMessageWindow(Ljava/lang/String;I)Lkotlinx/coroutines/flow/Flow;", 0),
    (String, Int) -> Any? {
    /**
     * Both arguments pass through unchanged, and the arity of 2 given to the superclass has to
     * match this invoke's parameter count.
     */
    override fun invoke(p1: String, p2: Int): Flow<MessageWindow>  =
        (receiver as UnifiedConversationRepository).observeMessageWindow(p1, p2)
}
