/*
 * Ceremony stages, in the order that RecoveryCeremonyPolicy.next walks them.
 */
package com.renvotro.midnightmessenger.wallet

enum class RecoveryCeremonyStage { SAFETY, AUTHENTICATE, BACKUP, READY }
