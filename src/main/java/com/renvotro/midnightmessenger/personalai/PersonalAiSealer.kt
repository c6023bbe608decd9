/*
 * Declares how the stored profile is sealed and opened, and how its key is deleted. Cipher
 * failures surface as the checked exceptions listed here.
 */
package com.renvotro.midnightmessenger.personalai

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/** Seals and opens the stored profile. */
interface PersonalAiSealer {
    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun seal(plain: ByteArray): ByteArray

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Unlike seal, open also declares InvalidAlgorithmParameterException, so callers of open must
     * handle it too.
     */
    fun open(sealed: ByteArray): ByteArray

    fun deleteKey()
}
