/*
 * Holds this device's Signal identity: an account id, device id 1, a registration id and an
 * identity key pair, with the first three checked at construction. create builds a fresh identity
 * with a random registration id and a new key pair, and addressOf gives any account's phone
 * address.
 */
package com.renvotro.midnightmessenger.signalpilot

import java.security.SecureRandom
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.SignalProtocolAddress

/**
 * The Signal address shape is `account id + device id`. Only the phone, as
 * device 1, is supported.
 */
class LocalSignalIdentity(
    val accountId: String,
    val deviceId: Int,
    val registrationId: Int,
    val identityKeyPair: IdentityKeyPair,
) {
    /**
     * A new address object is built on every read.
     */
    val address: SignalProtocolAddress
        get() = SignalProtocolAddress(accountId, deviceId)

    init {
        AccountId.requireValid(accountId)
        require(deviceId == PHONE_DEVICE_ID) {
            "linked devices are not supported yet"
        }
        require(registrationId in 1..MAX_REGISTRATION_ID) {
            "invalid registration identifier"
        }
    }

    /**
     * Leaves out the registration id and key pair.
     */
    override fun toString(): String = "LocalSignalIdentity(account=$accountId, device=$deviceId)"

    companion object {
        const val PHONE_DEVICE_ID = 1
        const val MAX_REGISTRATION_ID = 16_380

        /**
         * nextInt(16_380) yields 0..16_379, so adding 1 gives 1..16_380, exactly the range init
         * accepts.
         */
        fun create(accountId: String, random: SecureRandom = SecureRandom()): LocalSignalIdentity {
            val validId = AccountId.requireValid(accountId)
            return LocalSignalIdentity(
                accountId = validId,
                deviceId = PHONE_DEVICE_ID,
                registrationId = random.nextInt(MAX_REGISTRATION_ID) + 1,
                identityKeyPair = IdentityKeyPair.generate(),
            )
        }

        fun addressOf(accountId: String): SignalProtocolAddress =
            SignalProtocolAddress(AccountId.requireValid(accountId), PHONE_DEVICE_ID)
    }
}
