/*
 * Contract for turning a text field into encrypted bytes and back.
 */
package com.renvotro.midnightmessenger.data

interface InboxFieldCipher { fun encrypt(value: String): ByteArray; fun decrypt(value: ByteArray): String }
