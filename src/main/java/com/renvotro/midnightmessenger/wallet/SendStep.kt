/*
 * The three stages of sending, in declaration order: who, amount, review.
 */
package com.renvotro.midnightmessenger.wallet

enum class SendStep { WHO, AMOUNT, REVIEW }
