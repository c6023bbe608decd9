/*
 * Packages a repository's observeAttachments as a one-argument function value that also carries
 * the method's name and JVM signature, so it acts as a bound method reference.
 */
package com.renvotro.midnightmessenger

import com.renvotro.midnightmessenger.data.DisplayMmsAttachment
import com.renvotro.midnightmessenger.data.MmsTransactionRepository
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.flow.Flow

internal class ObserveAttachmentsReference(repository: MmsTransactionRepository) :
    FunctionReferenceImpl(1, repository, MmsTransactionRepository::class.java, "observeAttachments", "observeAttachments(Ljava/lang/String;)Lkotlinx/coroutines/flow/Flow;", 0),
    (String) -> Any? {
    /**
     * Narrows the declared Any? return to a typed Flow and casts the stored receiver back to the
     * repository on every call.
     */
    override fun invoke(p1: String): Flow<List<DisplayMmsAttachment>>  =
        (receiver as MmsTransactionRepository).observeAttachments(p1)
}
