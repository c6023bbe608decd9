/*
 * Payment lifecycle stages, whose allowed moves are set by PaymentRecord.transition.
 */
package com.renvotro.midnightmessenger.wallet

enum class PaymentStage { REVIEWED, SIGNED, SUBMITTING, UNCERTAIN, ACCEPTED, OBSERVED }
