/*
 * Uploads encrypted media under a policy and fetches decryption keys against a bound proof.
 */
package com.renvotro.midnightmessenger.media

interface ProtectedMediaService {
    suspend fun encryptAndUpload(plaintext: ByteArray, policy: SelectiveMediaPolicy): Result<String>
    suspend fun requestDecryptionKey(mediaId: String, proof: BoundProof): Result<ByteArray>
}
