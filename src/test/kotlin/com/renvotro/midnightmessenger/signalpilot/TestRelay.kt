package com.renvotro.midnightmessenger.signalpilot

import com.renvotro.midnightmessenger.host.AppHost
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom

/**
 * Accounts on the relay stand-in the test host starts, for tests of the relay protocol that run
 * where libsignal's native library doesn't: sign-up solves the relay's puzzle with the app's own
 * [RelayClient.signupChallenge] and [ProofOfWork], and posts public keys of the right sizes.
 */
internal object TestRelay {
    /** The origin the app's clients use; the relay's setting points them at the stand-in. */
    const val APP_ORIGIN = "https://relay.example"

    class Account(val id: String, val username: String, val token: String) {
        val client get() = RelayClient(APP_ORIGIN, token)
    }

    fun signUp(prefix: String = "t"): Account {
        AppHost.start()
        val random = SecureRandom()
        fun bytes(n: Int) = ByteArray(n).also(random::nextBytes)
        fun b64(b: ByteArray) = java.util.Base64.getEncoder().encodeToString(b)
        fun key(id: Int, size: Int) = JSONObject().put("id", id).put("publicKey", b64(bytes(size))).put("signature", b64(bytes(64)))
        val challenge = RelayClient(APP_ORIGIN).signupChallenge()!!
        val nonce = ProofOfWork.solve(challenge.challenge, challenge.difficulty)!!
        val id = bytes(16).joinToString("") { "%02x".format(it) }
        val username = prefix + id.take(12)
        val body = JSONObject().put("accountId", id).put("username", username)
            .put("identityKey", b64(byteArrayOf(5) + bytes(32))).put("registrationId", 4242)
            .put("signedPreKey", key(1, 33)).put("kyberPreKey", key(1, 1569))
            .put("pow", JSONObject().put("challenge", challenge.challenge).put("nonce", nonce))
        val conn = URL(System.getProperty("midnight.relay.origin") + "/v1/accounts").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"; conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        check(conn.responseCode == 200) { "sign-up refused: ${conn.responseCode}" }
        val token = JSONObject(conn.inputStream.bufferedReader().readText()).getString("authToken")
        return Account(id, username, token)
    }
}
