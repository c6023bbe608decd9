/*
 * Holds one page of payment history and checks, when it is built, that its size, page number,
 * wallet, hashes and filter all agree.
 */
package com.renvotro.midnightmessenger.wallet

data class CardanoHistoryPage(
    val records: List<PaymentRecord>,
    val total: Int,
    val attention: Int,
    val page: Int,
    val filter: CardanoHistoryFilter
) {
    init {
        require(total in 0..10_000 && attention in 0..10_000)
        val pages = Math.max(1, (total + 9) / 10)
        // Every page but the last holds ten records. With 23 records, page 2 must hold min(10,
        // 23-20) = 3.
        require(page in 0 until pages && records.size == minOf(10, total - page * 10))
        require(records.map { it.wallet }.distinct().size <= 1 && records.map { it.hash }.distinct().size == records.size)
        require(records.all { CardanoPaymentHistory.includes(it.stage, filter) })
    }
    val pages: Int get() = Math.max(1, (total + 9) / 10)
}
