/*
 * Payment history filters, each with the label shown to the user.
 */
package com.renvotro.midnightmessenger.wallet

enum class CardanoHistoryFilter(val label: String) { ALL("All"), ATTENTION("Needs attention"), REVIEWS("Not sent") }
