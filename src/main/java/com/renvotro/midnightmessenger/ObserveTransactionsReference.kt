/*
 * Packages a repository's observeTransactions as a one-argument function value carrying the
 * method's name and JVM signature, acting as a bound method reference.
 */
package com.renvotro.midnightmessenger

import com.renvotro.midnightmessenger.data.DisplayMmsTransaction
import com.renvotro.midnightmessenger.data.MmsTransactionRepository
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.flow.Flow

internal class ObserveTransactionsReference(repository: MmsTransactionRepository) :
    FunctionReferenceImpl(1, repository, MmsTransactionRepository::class.java, "observeTransactions", "observeTransactions(Ljava/lang/String;)Lkotlinx/coroutines/flow/Flow;", 0),
    (String) -> Any? {
    /**
     * Callers typed as (String) -> Any? see only Any?, while direct callers get the list Flow; the
     * receiver cast runs each time.
     */
    override fun invoke(p1: String): Flow<List<DisplayMmsTransaction>>  =
        (receiver as MmsTransactionRepository).observeTransactions(p1)
}
