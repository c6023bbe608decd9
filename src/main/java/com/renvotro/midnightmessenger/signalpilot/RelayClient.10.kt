package com.renvotro.midnightmessenger.signalpilot

import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject
import org.signal.libsignal.protocol.InvalidKeyException
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

/**
 * Sends requests to the relay. authToken is only ever assigned in authComplete, and only after the
 * relay's answer yields an "authToken" string; a failed completion leaves the previous value in
 * place.
 */
class RelayClient {
    private var authToken: String? = null

    /**
     * Any parse failure of the relay's answer surfaces as RelayException(502,
     * "malformed_response"), so callers handle one exception type for both HTTP errors and
     * unreadable bodies. The same catch chain repeats below.
     */
    fun authPasskeyOptions(username: String?): SignInApi.PasskeyChallenge = try {
        SignInApi.parsePasskeyOptions(request("POST", "/v1/auth/passkey/options", JSONObject().putOpt("username", username), authorized = false))
    } catch (error: JSONException) {
        throw RelayException(502, "malformed_response")
    } catch (error: IllegalArgumentException) {
        throw RelayException(502, "malformed_response")
    } catch (error: MalformedWireException) {
        throw RelayException(502, "malformed_response")
    } catch (error: InvalidKeyException) {
        throw RelayException(502, "malformed_response")
    }

    /**
     * responseJson is parsed inside the try, so a caller-supplied string that is not a JSON object
     * also ends up as the 502 "malformed_response".
     */
    fun authPasskey(challengeId: String?, responseJson: String, ticket: String? = null): SignInApi.SignInTicket = try {
        SignInApi.parseTicket(request(
            "POST", "/v1/auth/passkey",
            JSONObject().putOpt("challengeId", challengeId).put("response", JSONObject(responseJson)).putOpt("ticket", ticket),
            authorized = false,
        ))
    } catch (error: JSONException) {
        throw RelayException(502, "malformed_response")
    } catch (error: IllegalArgumentException) {
        throw RelayException(502, "malformed_response")
    } catch (error: MalformedWireException) {
        throw RelayException(502, "malformed_response")
    } catch (error: InvalidKeyException) {
        throw RelayException(502, "malformed_response")
    }

    fun authComplete(
        ticket: String,
        store: ProtectedSignalStore,
        newRecoveryKey: ByteArray,
        recoveryKey: ByteArray?,
        newBackupWrap: AccountBackup.Wrap? = null,
    ) {
        val identity = store.identity
        // maxBy throws NoSuchElementException on an empty list, so the store must already hold at
        // least one signed pre-key and one Kyber pre-key. The record with the highest id is the
        // one sent.
        val signedPreKey = store.loadSignedPreKeys().maxBy(SignedPreKeyRecord::getId)
        val kyberPreKey = store.loadKyberPreKeys().maxBy(KyberPreKeyRecord::getId)
        val body = JSONObject()
            .put("ticket", ticket)
            .put("identityKey", b64(identity.identityKeyPair.publicKey.serialize()))
            .put("registrationId", identity.registrationId)
            .put("signedPreKey", keyJson(signedPreKey.id, signedPreKey.keyPair.publicKey.serialize(), signedPreKey.signature))
            .put("kyberPreKey", keyJson(kyberPreKey.id, kyberPreKey.keyPair.publicKey.serialize(), kyberPreKey.signature))
            .put("oneTimePreKeys", oneTimeJson(store, store.oneTimePreKeyIds()))
            .put("newRecoveryKey", b64(newRecoveryKey))
            .apply { if (recoveryKey != null) put("recoveryKey", b64(recoveryKey)) }
            .putOpt("newBackupWrap", newBackupWrap?.toJson())
        // The sign-in calls before this one go out with authorized = false, and so does this call;
        // the token it returns is what later calls use.
        authToken = try {
            request("POST", "/v1/auth/complete", body, authorized = false).getString("authToken")
        } catch (error: JSONException) {
            throw RelayException(502, "malformed_response")
        } catch (error: IllegalArgumentException) {
            throw RelayException(502, "malformed_response")
        } catch (error: MalformedWireException) {
            throw RelayException(502, "malformed_response")
        } catch (error: InvalidKeyException) {
            throw RelayException(502, "malformed_response")
        }
    }

    /** The account's email status, or null when the relay answers 404 or 503. */
    fun emailStatus(): SignInApi.EmailStatus? = try {
        SignInApi.parseEmailStatus(request("GET", "/v1/email"))
    } catch (error: RelayException) {
        // Only 404 and 503 map to null; every other relay error is rethrown.
        if (error.status == 404 || error.status == 503) null else throw error
    }

    fun emailStart(email: String): Int =
        request("POST", "/v1/email/start", JSONObject().put("email", email)).optInt("resendAfterSeconds", 45)

    /** Submits the emailed code; returns the tries left on a wrong code (null when right). */
    fun emailConfirm(code: String): Int? {
        // 403 is let through as an answer instead of an exception; its status is read back from
        // "__status".
        val response = request("POST", "/v1/email/confirm", JSONObject().put("code", code), okStatuses = setOf(403))
        // Any status other than 403 means the code was accepted.
        if (response.optInt("__status") != 403) return null
        // A 403 for any reason other than a wrong code is rethrown, with the error text cut to 40
        // characters, or "forbidden" when it is empty.
        if (response.optString("error") != "code_invalid") throw RelayException(403, response.optString("error").take(40).ifEmpty { "forbidden" })
        // A missing "triesLeft" reads as 0.
        return response.optInt("triesLeft", 0)
    }

    fun emailRemove() {
        request("DELETE", "/v1/email")
    }

    fun passkeyRegisterOptions(): SignInApi.PasskeyChallenge = try {
        SignInApi.parsePasskeyOptions(request("POST", "/v1/passkeys/register/options", SignInApi.passkeyRegisterBody()))
    } catch (error: JSONException) {
        throw RelayException(502, "malformed_response")
    } catch (error: IllegalArgumentException) {
        throw RelayException(502, "malformed_response")
    } catch (error: MalformedWireException) {
        throw RelayException(502, "malformed_response")
    } catch (error: InvalidKeyException) {
        throw RelayException(502, "malformed_response")
    }

    fun passkeyRegister(responseJson: String, nickname: String) {
        request(
            "POST", "/v1/passkeys/register",
            JSONObject().put("response", JSONObject(responseJson)).put("nickname", nickname.take(32)),
        )
    }

    fun passkeys(): List<SignInApi.Passkey> = try {
        SignInApi.parsePasskeys(request("GET", "/v1/passkeys"))
    } catch (error: JSONException) {
        throw RelayException(502, "malformed_response")
    } catch (error: IllegalArgumentException) {
        throw RelayException(502, "malformed_response")
    } catch (error: MalformedWireException) {
        throw RelayException(502, "malformed_response")
    } catch (error: InvalidKeyException) {
        throw RelayException(502, "malformed_response")
    }

    fun removePasskey(id: String) {
        // The id is URL-encoded so it stays a single path segment.
        request("DELETE", "/v1/passkeys/" + URLEncoder.encode(id, "UTF-8"))
    }

    /** The account's sign-in lock, or null when the relay answers 404. */
    fun signInLock(): Boolean? = try {
        // A missing "on" reads as false.
        request("GET", "/v1/accounts/me/sign-in-lock").optBoolean("on")
    } catch (error: RelayException) {
        if (error.status == 404) null else throw error
    }

    /** Sets the sign-in lock; returns the state as the account now has it. */
    fun setSignInLock(on: Boolean): Boolean =
        request("PUT", "/v1/accounts/me/sign-in-lock", JSONObject().put("on", on)).optBoolean("on", on)

    /** This account's backup info, or null when the relay answers 404. */
    fun accountBackupInfo(): SignInApi.BackupInfo? = try {
        SignInApi.parseBackupInfo(request("GET", "/v1/account-backup"))
    } catch (error: JSONException) {
        throw RelayException(502, "malformed_response")
    } catch (error: IllegalArgumentException) {
        throw RelayException(502, "malformed_response")
    } catch (error: MalformedWireException) {
        throw RelayException(502, "malformed_response")
    } catch (error: InvalidKeyException) {
        throw RelayException(502, "malformed_response")
    } catch (error: RelayException) {
        if (error.status == 404) null else throw error
    }

    /** Uploads (or replaces) the account backup blob; returns the new version. */
    fun putAccountBackup(blob: ByteArray): Int = try {
        // 64 * 1024 = 65,536 bytes is passed to raw as the size limit; the answer is decoded as
        // UTF-8 JSON and must carry an integer "version".
        JSONObject(String(raw("PUT", "/v1/account-backup", blob, 64 * 1024), Charsets.UTF_8)).getInt("version")
    } catch (error: JSONException) {
        throw RelayException(502, "malformed_response")
    } catch (error: IllegalArgumentException) {
        throw RelayException(502, "malformed_response")
    } catch (error: MalformedWireException) {
        throw RelayException(502, "malformed_response")
    } catch (error: InvalidKeyException) {
        throw RelayException(502, "malformed_response")
    }

    /** The account backup blob, or null when there is none. */
    fun accountBackupBlob(maxBytes: Int = 16 * 1024 * 1024): ByteArray? = try {
        raw("GET", "/v1/account-backup/blob", null, maxBytes)
    } catch (error: RelayException) {
        if (error.status == 404) null else throw error
    }

    fun deleteAccountBackup() {
        request("DELETE", "/v1/account-backup")
    }

    /** Stores a backup wrap of the given kind ("recovery" or "passkey"). */
    fun putBackupWrap(kind: String, wrap: AccountBackup.Wrap) {
        // Any other kind throws IllegalArgumentException before a request is made.
        require(kind == "recovery" || kind == "passkey")

        val body = wrap.toJson()
        // Only passkey wraps carry an id in the body.
        if (kind == "passkey") body.put("id", wrap.id)
        request("PUT", "/v1/account-backup/wraps/$kind", body)
    }

    /** Deletes the backup wrap of the given kind and id; a 404 is accepted. */
    fun deleteBackupWrap(kind: String, id: String = "current") {
        // The id is restricted to 1–512 letters, digits, "_" or "-", so it goes into the path
        // without encoding; the default "current" passes.
        require(id.matches(Regex("^[A-Za-z0-9_-]{1,512}$")))
        // A 404 counts as success, so deleting a wrap that is already gone does not throw.
        request("DELETE", "/v1/account-backup/wraps/$kind/$id", okStatuses = setOf(404))
    }

    /** Unlocks the stored backup wrap with the previous recovery key or the login key; null when refused. */
    fun unlockBackupWrap(recoveryKey: ByteArray? = null, loginKey: ByteArray? = null): AccountBackup.Wrap? {
        val kind = "password"
        // When both keys are given, the recovery key wins and the login key is not sent.
        val body = when {
            recoveryKey != null -> JSONObject().put("kind", "recovery-previous").put("recoveryKey", b64(recoveryKey))
            loginKey != null -> JSONObject().put("kind", kind).put("loginKey", b64(loginKey))
            else -> throw IllegalArgumentException("nothing to unlock with")
        }
        val response = request("POST", "/v1/account-backup/unlock", body, okStatuses = setOf(403))
        // A 403 means the relay refused the key; that returns null rather than throwing.
        if (response.optInt("__status") == 403) return null
        return AccountBackup.Wrap.fromJson(
            response.optJSONObject("backupWrap"),
            if (recoveryKey != null) "recovery-previous" else kind,
        )
    }

    /** Fetches the password parameters for a username. */
    fun passwordParams(username: String): SignInApi.PasswordParams = try {
        SignInApi.parsePasswordParams(
            request("POST", "/v1/auth/password/params", JSONObject().put("username", username), authorized = false),
        )
    } catch (error: JSONException) {
        throw RelayException(502, "malformed_response")
    } catch (error: IllegalArgumentException) {
        throw RelayException(502, "malformed_response")
    } catch (error: MalformedWireException) {
        throw RelayException(502, "malformed_response")
    } catch (error: InvalidKeyException) {
        throw RelayException(502, "malformed_response")
    }

    /** Signs in with the username and the login key; `ticket` is sent when given. */
    fun authPassword(username: String, loginKey: ByteArray, ticket: String? = null): SignInApi.SignInTicket = try {
        // putOpt leaves "ticket" out of the body when it is null.
        SignInApi.parseTicket(request(
            "POST", "/v1/auth/password",
            JSONObject().put("username", username).put("loginKey", b64(loginKey)).putOpt("ticket", ticket),
            authorized = false,
        ))
    } catch (error: JSONException) {
        throw RelayException(502, "malformed_response")
    } catch (error: IllegalArgumentException) {
        throw RelayException(502, "malformed_response")
    } catch (error: MalformedWireException) {
        throw RelayException(502, "malformed_response")
    } catch (error: InvalidKeyException) {
        throw RelayException(502, "malformed_response")
    }

    /** Sets the account's password salt, iterations and login key, with an optional account-backup wrap. */
    fun setPassword(salt: ByteArray, iterations: Int, loginKey: ByteArray, wrap: AccountBackup.Wrap?) {
        request(
            "PUT", "/v1/accounts/me/password",
            JSONObject().put("salt", b64(salt)).put("iterations", iterations).put("loginKey", b64(loginKey))
                .putOpt("wrap", wrap?.toJson()),
        )
    }

    fun removePassword() {
        request("DELETE", "/v1/accounts/me/password")
    }

    /** Whether the account has a password — null when the relay answers 404. */
    fun passwordSet(): Boolean? = try {
        request("GET", "/v1/accounts/me/password").optBoolean("set")
    } catch (error: RelayException) {
        if (error.status == 404) null else throw error
    }

    /** Starts TOTP setup. */
    fun totpSetup(): SignInApi.TotpSetup = try {
        SignInApi.parseTotpSetup(request("POST", "/v1/accounts/me/totp/setup", JSONObject()))
    } catch (error: JSONException) {
        throw RelayException(502, "malformed_response")
    } catch (error: IllegalArgumentException) {
        throw RelayException(502, "malformed_response")
    } catch (error: MalformedWireException) {
        throw RelayException(502, "malformed_response")
    } catch (error: InvalidKeyException) {
        throw RelayException(502, "malformed_response")
    }

    /** Confirms the enrollment with a code; false when the code is wrong. */
    fun totpConfirm(code: String): Boolean =
        request("POST", "/v1/accounts/me/totp/confirm", JSONObject().put("code", code), okStatuses = setOf(403))
            .optInt("__status") != 403

    fun totpRemove() {
        request("DELETE", "/v1/accounts/me/totp")
    }
}
