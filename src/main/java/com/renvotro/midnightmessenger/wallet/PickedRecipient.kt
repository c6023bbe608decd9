/*
 * Carries a picked recipient's chain, network and address, plus a nullable who label.
 */
package com.renvotro.midnightmessenger.wallet

class PickedRecipient(val chain: String, val network: String, val address: String, val who: String?)
