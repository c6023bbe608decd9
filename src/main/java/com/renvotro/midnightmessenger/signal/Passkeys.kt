package com.renvotro.midnightmessenger.signal

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.renvotro.midnightmessenger.signalpilot.AccountBackup
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Passkeys - make ([create]) and use ([get]) - through Android's Credential
 * Manager. Without a passkey client the caller falls back to email + recovery
 * code.
 *
 * Everything here takes/returns the server's WebAuthn options JSON verbatim, so
 * this module never hand-rolls a WebAuthn ceremony - it only moves bytes between
 * the server and the platform authenticator.
 *
 * The PRF extension is requested with every ceremony; its output is peeled off
 * the response ([splitPrf]) and handed back separately in [Outcome.Done.prf],
 * while the response JSON that is returned no longer carries it.
 */
object Passkeys {

    sealed interface Outcome {
        data object Cancelled : Outcome

        data class Done(
            val responseJson: String,
            /** The PRF output (at least 32 bytes), or null when none was produced. */
            val prf: ByteArray? = null,
            /** Whether the authenticator reported PRF as enabled or produced an output. */
            val prfEnabled: Boolean = false,
            /** The WebAuthn credential id, or null when the response had none. */
            val credentialId: String? = null,
        ) : Outcome

        data class Failed(val message: String) : Outcome
    }

    /** The previous relying-party ID. */
    const val LEGACY_RP_ID = "legacy-passkeys.example"

    /** The RP ID named in the options ("rp.id", else "rpId"), or null. */
    internal fun rpIdOf(optionsJson: String): String? =
        runCatching {
            // Malformed JSON throws here, and runCatching turns that into a null RP ID.
            val root = JSONObject(optionsJson)
            // "rp.id" wins over "rpId". A missing or empty value becomes "", so an empty ID is
            // treated as absent.
            val rp = root.optJSONObject("rp")?.optString("id").orEmpty()
            rp.ifEmpty { root.optString("rpId") }.ifEmpty { null }
        }.getOrNull()

    /**
     * One options JSON per relying-party ID to try. The options' own RP ID keeps
     * the JSON as given; every other ID gets a copy with "rpId" replaced.
     */
    internal fun signInAttempts(optionsJson: String, rpIds: List<String>): List<String> {
        val selected = rpIdOf(optionsJson)
        // The caller's IDs come first in their order, and the options' own ID is appended only if
        // not already listed. For example, rpIds ["a","b"] with selected "c" gives ["a","b","c"],
        // and with selected "b" gives ["a","b"].
        val ordered = (rpIds + listOfNotNull(selected)).distinct()
        // This happens only when no IDs were passed and the options name none, so the options are
        // tried once as given.
        if (ordered.isEmpty()) return listOf(optionsJson)
        return ordered.map { rpId ->
            if (rpId == selected) optionsJson else {
                runCatching {
                    // Only the top-level "rpId" is set, and "rp.id" is left as it was. A parse
                    // failure keeps the original options, and the final distinct then collapses
                    // those duplicates.
                    JSONObject(optionsJson).put("rpId", rpId).toString()
                }.getOrDefault(optionsJson)
            }
        }.distinct()
    }

    /** Ask the options for the PRF output too; unparseable options pass through unchanged. */
    internal fun withPrf(optionsJson: String): String = runCatching {
        val root = JSONObject(optionsJson)
        // Every ceremony sends the same PRF_INPUT salt, so a given credential returns the same PRF
        // output each time.
        val salt = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(AccountBackup.PRF_INPUT)
        // Other requested extensions are kept, and any "prf" entry already in the options is
        // replaced.
        val ext = root.optJSONObject("extensions") ?: JSONObject()
        ext.put("prf", JSONObject().put("eval", JSONObject().put("first", salt)))
        root.put("extensions", ext).toString()
    }.getOrElse { optionsJson }

    /**
     * The PRF secret arrives inside clientExtensionResults of the response;
     * peel it off and hand back a copy with the PRF results removed.
     */
    internal fun splitPrf(responseJson: String): Outcome.Done {
        return runCatching {
            val root = JSONObject(responseJson)
            val ext = root.optJSONObject("clientExtensionResults")
            val prfObj = ext?.optJSONObject("prf")
            val rawSecret = prfObj?.optJSONObject("results")?.optString("first")
            // A value that is not valid base64url, or decodes to fewer than 32 bytes, yields no
            // secret.
            val secret = rawSecret?.takeIf { it.isNotEmpty() }?.let {
                runCatching { Base64.getUrlDecoder().decode(it) }.getOrNull()
                    ?.takeIf { bytes -> bytes.size >= 32 }
            }
            // Enabled when the authenticator says so, or when it produced an output.
            val enabled = prfObj?.optBoolean("enabled") == true || secret != null
            // The PRF results are stripped whenever a prf object exists, even if its output was
            // rejected, so the secret never stays in the forwarded JSON.
            if (prfObj != null) ext?.remove("prf")
            Outcome.Done(
                responseJson = root.toString(),
                prf = secret,
                prfEnabled = enabled,
                credentialId = root.optString("id").ifEmpty { null },
            )
        }.getOrElse {
            // A response we can't parse is forwarded untouched, without a PRF output.
            Outcome.Done(responseJson)
        }
    }

    /** Enrol the passkey these options describe, requesting PRF in the same ceremony. */
    suspend fun create(context: Context, optionsJson: String): Outcome {
        // Credential Manager shows its UI over an Activity, so a plain context fails early.
        val activity = context.findActivity()
            ?: return Outcome.Failed("Open the app to create a passkey.")
        return try {
            val manager = CredentialManager.create(activity)
            val request = CreatePublicKeyCredentialRequest(
                requestJson = withPrf(optionsJson),
            )
            val response = manager.createCredential(activity, request)
                // Any other response type falls through to Failed.
                as? CreatePublicKeyCredentialResponse
            response?.registrationResponseJson?.let { splitPrf(it) }
                ?: Outcome.Failed("This phone didn't make a passkey.")
        } catch (_: CreateCredentialCancellationException) {
            // The cancellation catch must stay above CreateCredentialException, which it extends,
            // or a dismissed sheet would be reported as a failure.
            Outcome.Cancelled
        } catch (error: CreateCredentialException) {
            // Only the error type is logged.
            Log.w("Passkeys", "create failed: ${error.type}")
            Outcome.Failed(
                "This phone couldn't make a passkey right now. Your recovery code still works.",
            )
        } catch (error: Exception) {
            Log.w("Passkeys", "create failed: ${error.javaClass.simpleName}")
            Outcome.Failed(
                "This phone couldn't make a passkey right now. Your recovery code still works.",
            )
        }
    }

    /**
     * Run the passkey sign-in, trying each attempt from [signInAttempts] in turn
     * until one yields an outcome. Attempts with no matching credential on this
     * phone are skipped.
     */
    suspend fun get(
        context: Context,
        optionsJson: String,
        rpIds: List<String> = emptyList(),
    ): Outcome {
        val activity = context.findActivity()
            ?: return Outcome.Failed("Open the app to use your passkey.")
        val attempts = signInAttempts(optionsJson, rpIds)
        for (option in attempts) {
            val outcome = getOnce(activity, option)
            // Only "no credential" (null) moves on to the next attempt. Cancelled or Failed stops
            // at once, so a dismissed prompt is not retried under another RP ID.
            if (outcome != null) return outcome
        }
        // This is reached when every attempt found no matching credential.
        return Outcome.Failed("There's no CarrierMSG passkey on this phone. Use your email or recovery code.")
    }

    private suspend fun getOnce(
        activity: Activity,
        optionsJson: String,
    ): Outcome? = try {
        val manager = CredentialManager.create(activity)
        val request = GetCredentialRequest(
            credentialOptions = listOf(
                GetPublicKeyCredentialOption(requestJson = withPrf(optionsJson)),
            ),
        )
        val result = manager.getCredential(activity, request)
        val responseJson = (result.credential as? PublicKeyCredential)?.authenticationResponseJson
        if (responseJson != null) {
            splitPrf(responseJson)
        } else {
            Outcome.Failed("That wasn't a passkey.")
        }
    } catch (_: GetCredentialCancellationException) {
        // These catches go from most to least specific, and the cancellation and no-credential
        // subclasses must come before GetCredentialException.
        Outcome.Cancelled
    } catch (_: NoCredentialException) {
        // Not on this phone: null lets the caller try the next attempt.
        null
    } catch (error: GetCredentialException) {
        Log.w("Passkeys", "get failed: ${error.type}")
        Outcome.Failed("Your passkey couldn't be used right now. Try your email or recovery code.")
    } catch (error: Exception) {
        Log.w("Passkeys", "get failed: ${error.javaClass.simpleName}")
        Outcome.Failed("Your passkey couldn't be used right now. Try your email or recovery code.")
    }

    /**
     * A separate ceremony just for this passkey's PRF output, allowing only the
     * known credential. Returns null when no PRF output was produced.
     */
    suspend fun prfFor(
        context: Context,
        credentialId: String,
        rpId: String,
    ): ByteArray? {
        // 32 random bytes encode to 43 base64url characters without padding.
        val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
            ByteArray(32).also { SecureRandom().nextBytes(it) },
        )
        val json = JSONObject()
            .put("challenge", challenge)
            .put("rpId", rpId)
            .put("userVerification", "required")
            .put("timeout", 120000)
            .put(
                "allowCredentials",
                JSONArray().put(JSONObject().put("type", "public-key").put("id", credentialId)),
            )
            .toString()
        // Without extra rpIds this is a single attempt under the given rpId. Cancelled or Failed
        // also yields null.
        return (get(context, json) as? Outcome.Done)?.prf
    }

    /** Whether this device can run passkeys at all (Android 14+). */
    val supported: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE

    /** A device nickname for the passkey: the model name, at most 32 characters. */
    fun nickname(): String = Build.MODEL?.take(32) ?: "Android phone"
}
