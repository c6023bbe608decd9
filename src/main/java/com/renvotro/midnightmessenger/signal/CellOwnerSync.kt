package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.renvotro.midnightmessenger.signalpilot.OwnerCells
import com.renvotro.midnightmessenger.signalpilot.OwnerSetupCode
import com.renvotro.midnightmessenger.signalpilot.RelayException
import com.renvotro.midnightmessenger.signalpilot.SignalAccount

/**
 * The client side of cell ownership: derives this account's owner identity, registers the
 * owner public key with the relay, attests cells that still need it, and fetches the setup code.
 */
object CellOwnerSync {
    private const val PREFS = "cell_owner_v1"
    private const val REGISTERED_TAG = "registeredTag"
    private const val ACTIVE = "active"

    /** The identity is derived from the account's root secret, so it is cached per account. */
    @Volatile private var cached: Pair<String, CellOwnerIdentity>? = null

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Derives (and caches) the identity; the root secret copy is wiped afterwards. */
    fun identity(account: SignalAccount): CellOwnerIdentity {
        // There is only one slot, so another account id misses and replaces the cached pair.
        cached?.let { (accountId, identity) ->
            if (accountId == account.accountId) return identity
        }
        val rootSecret = account.cellOwnerRootSecret()
        try {
            val identity = CellOwnerIdentity.fromRootSecret(rootSecret)
            cached = account.accountId to identity
            return identity
        } finally {
            // The secret copy is zeroed whether derivation succeeds or throws.
            rootSecret.fill(0)
        }
    }

    /** Whether there is anything to keep synced. */
    fun isActive(context: Context): Boolean = prefs(context).getBoolean(ACTIVE, false)

    /** Marks the device active, skipping the write when it already is. */
    fun markActive(context: Context) {
        if (!isActive(context)) prefs(context).edit().putBoolean(ACTIVE, true).apply()
    }

    /**
     * Registers the owner key unless this identity is already recorded as registered. Throws
     * the relay's refusal, except for an existing key, which is retried as a re-registration.
     */
    fun ensureRegistered(context: Context?, account: SignalAccount) {
        val identity = identity(account)
        val prefs = context?.let { prefs(it) }
        // Without a context there is nothing to compare or record, so the key is sent on every
        // call.
        if (prefs?.getString(REGISTERED_TAG, null) == identity.ownerTag) return
        val client = account.owners
        // One timestamp serves both attempts, so the retry signs the same issued-at.
        val issuedAt = System.currentTimeMillis()
        try {
            client.ownerRegister(
                ownerPub = identity.ownerPub,
                ownerTag = identity.ownerTag,
                issuedAt = issuedAt,
                sig = identity.registerSignature(issuedAt),
            )
        } catch (e: RelayException) {
            // The key already exists on the relay: retry as a re-registration. Anything else is a real refusal.
            if (e.status != 409 || e.code != REG_EXISTS) throw e
            // A failure here propagates and leaves the registered tag unrecorded.
            client.ownerRegister(
                ownerPub = identity.ownerPub,
                ownerTag = identity.ownerTag,
                issuedAt = issuedAt,
                sig = identity.registerSignature(issuedAt),
                replace = true,
            )
        }
        // The tag is recorded only after the relay accepted the key, and this also marks the
        // device active.
        prefs?.edit()?.putString(REGISTERED_TAG, identity.ownerTag)?.putBoolean(ACTIVE, true)?.apply()
    }

    /** Clears the sync bookkeeping so the identity registers from scratch. */
    private fun forgetRegistration(context: Context) {
        // Only the tag is cleared; ACTIVE is kept.
        prefs(context).edit().remove(REGISTERED_TAG).apply()
    }

    /**
     * Registers, then returns the setup code. If the relay no longer has the owner identity,
     * the stale registration is forgotten and the request retried once.
     */
    fun setupCode(context: Context, account: SignalAccount): OwnerSetupCode {
        ensureRegistered(context, account)
        val code = try {
            account.owners.ownerSetupCode()
        } catch (e: RelayException) {
            if (e.status != 409 || e.code != "owner_identity_missing") throw e
            // This must run first, or ensureRegistered would see the matching tag and return
            // without re-sending.
            forgetRegistration(context)
            ensureRegistered(context, account)
            // This is a single retry, and a second failure propagates to the caller.
            account.owners.ownerSetupCode()
        }
        markActive(context)
        return code
    }

    private const val REG_EXISTS = "owner_key_exists"
    private const val REG_MISSING = "owner_identity_missing"

    /**
     * Lists owned cells and attests any cell that still needs attestation, then lists again
     * when at least one attestation succeeded.
     */
    fun refresh(context: Context, account: SignalAccount): OwnerCells {
        val client = account.owners
        var cells = try {
            client.ownerCells()
        } catch (e: RelayException) {
            // No owner identity on the relay: an empty list, not a failure.
            if (e.status == 409 && e.code == REG_MISSING) return OwnerCells(
                ownerTag = null, cells = emptyList(), sponsorship = null, alertsOffline = true,
            )
            throw e
        }
        val identity = identity(account)
        // Clearing the tag makes the ensureRegistered below actually send the registration.
        if (cells.ownerTag != null && cells.ownerTag != identity.ownerTag) {
            // Registered under another key: re-register this identity.
            forgetRegistration(context)
        }
        // The binding signature covers issuedAt, so cells without it cannot be attested.
        val candidates = cells.cells.filter { it.needsAttestation && it.attestationIssuedAt != null }
        // A null relay tag with no candidates skips registration entirely.
        if (candidates.isNotEmpty() || cells.ownerTag?.let { it != identity.ownerTag } == true) {
            ensureRegistered(context, account)
            var attestedAny = false
            for (cell in candidates) {
                // Candidates already have issuedAt, so this only unwraps it.
                val issuedAt = cell.attestationIssuedAt ?: continue
                // A failed attestation is logged and skipped.
                runCatching {
                    client.ownerAttest(cell.id, issuedAt, identity.bindingSignature(cell.id, issuedAt))
                }.onSuccess {
                    attestedAny = true
                }.onFailure { reason ->
                    val code = (reason as? RelayException)?.code ?: reason.javaClass.simpleName
                    Log.w("CellOwnerSync", "attest failed: $code")
                }
            }
            // The cells are listed again only when something changed, and an error here
            // propagates.
            if (attestedAny) cells = client.ownerCells()
        }
        // An empty list never clears the flag.
        if (cells.cells.isNotEmpty()) markActive(context)
        return cells
    }
}
