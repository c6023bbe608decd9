package com.renvotro.midnightmessenger.signalpilot

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64

const val AGE_VERIFICATION_REQUIRED = "age_verification_required"

/**
 * The credential an account's backup is filed under: "b1." followed by the SHA-256 of the raw
 * backup token, base64url (no padding).
 */
@Throws(NoSuchAlgorithmException::class)
fun backupCredential(token: String): String {
    // Kotlin's toByteArray() encodes UTF-8. The 32-byte digest gives 43 base64url characters, 46
    // with the prefix.
    val digest = MessageDigest.getInstance("SHA-256").digest(token.toByteArray())
    return "b1." + Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
}
