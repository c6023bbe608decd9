package com.renvotro.midnightmessenger.signalpilot

import java.util.Base64
import java.util.Locale
import org.json.JSONObject

/**
 * Parsers and helpers for server-backed accounts: availability, pow-gated
 * signup, password/passkey sign-in tickets, passkeys, email, TOTP and backup.
 */
object SignInApi {
    // New passkeys use PASSKEY_RP_ID; a passkey whose RP the relay does not
    // report falls back to LEGACY_PASSKEY_RP_ID.
    const val PASSKEY_RP_ID = "passkeys.example"
    const val LEGACY_PASSKEY_RP_ID = "legacy-passkeys.example"
    const val OFFICIAL_OWNER = "officialdesk"

    const val SIGN_IN_FAILED = "That didn't work. Check the username and try again."
    const val SIGN_IN_LOCK = "This account has sign-in lock on. Use your passkey or recovery code too."
    const val TOO_MANY_TRIES = "Too many tries. Wait 15 minutes."

    /**
     * A 404 with code not_found or http_404 means the relay does not
     * support this feature.
     */
    fun unsupported(e: RelayException): Boolean =
        e.status == 404 && e.code in setOf("not_found", "http_404")

    sealed interface Availability {
        /** Server-canonical key, and the exact spelling as chosen. */
        data class Available(val username: String, val displayUsername: String) : Availability
        data object Taken : Availability
        data object Reserved : Availability
        data class CoolDown(val until: Long) : Availability
        data object Invalid : Availability
        data object Unknown : Availability
    }

    private val ACCOUNT_ID = Regex("^[0-9a-f]{32}$")
    /** Canonical key: lowercase identity. */
    private val USERNAME_KEY = Regex("^[a-z0-9_.]{3,32}$")
    private val DISPLAY = Regex("^[A-Za-z0-9_.]{3,32}$")

    /** The display spelling when it is valid and lowercases to the key, else the key. */
    fun displayFor(key: String, display: String?): String =
        display?.takeIf {
            // The display spelling must lowercase to the key, so it can never name a different
            // account. Locale.ROOT keeps lowercasing the same on every device locale.
            DISPLAY.matches(it) && it.lowercase(Locale.ROOT) == key
        } ?: key

    fun parseAvailability(json: JSONObject): Availability {
        if (json.optBoolean("available", false)) {
            // An available answer whose username fails the key pattern reads as Unknown rather
            // than Available.
            val key = json.optString("username").takeIf { USERNAME_KEY.matches(it) }
                ?: return Availability.Unknown
            val display = displayFor(
                key,
                json.optString("displayUsername").takeIf { it.isNotEmpty() },
            )
            return Availability.Available(key, display)
        }
        return when (json.optString("reason")) {
            "taken" -> Availability.Taken
            "reserved" -> Availability.Reserved
            "cool_down" -> {
                val until = json.optLong("until", 0)
                // A cool_down reason without a positive until is treated as Taken.
                if (until > 0) Availability.CoolDown(until) else Availability.Taken
            }
            else -> Availability.Unknown
        }
    }

    /**
     * Three suggestion shapes for a taken name (".night" suffix, "_" plus a
     * number, "the." prefix), deterministic from a seed.
     * Only shapes that pass the charset survive.
     */
    fun suggestions(name: String, seed: Int = name.hashCode()): List<String> {
        // Capping the base at 24 keeps the longest shape, base plus ".night" at 30 chars, within
        // DISPLAY's 32.
        val base = name.trim().removePrefix("@")
            .trimEnd('.', '_')
            .take(24)
        if (base.isEmpty()) return emptyList()
        // floorMod keeps the suffix non-negative for negative hash codes, so the number is always
        // 10..98; a seed of -1 gives 88 + 10 = 98.
        val number = Math.floorMod(seed, 89) + 10
        return listOf("$base.night", "${base}_$number", "the.$base")
            .filter { DISPLAY.matches(it) && !it.startsWith('.') && !it.contains("..") }
            .distinct()
            .take(3)
    }

    class PowChallenge(val challenge: String, val difficulty: Int, val expiresAt: Long)

    /**
     * Unknown algorithm, out-of-range difficulty, or an oversized challenge
     * throw instead of degrading.
     */
    fun parseChallenge(json: JSONObject): PowChallenge {
        require(json.optString("algorithm") == "sha256-leading-zero-bits") { "unknown proof-of-work" }
        val challenge = json.getString("challenge")
        require(challenge.isNotEmpty() && challenge.length <= 512)
        val difficulty = json.getInt("difficulty")
        /**
         * Each required leading zero bit doubles the expected hashing, so the cap of 28 bounds the
         * work at about 2^28, roughly 268 million hashes on average.
         */
        require(difficulty in 1..28)
        return PowChallenge(challenge, difficulty, json.optLong("expiresAt", 0))
    }

    class SignedUp(
        val token: String,
        val username: String,
        val displayUsername: String,
        val newAccountUntil: Long?,
    )

    /** A malformed username or a missing token throws. */
    fun parseSignedUp(json: JSONObject, typed: String): SignedUp {
        /**
         * Falls back to the typed name, lowercased, when the relay omits it; the result is still
         * validated.
         */
        val username = json.optString("username").ifEmpty { typed.lowercase(Locale.ROOT) }
        require(USERNAME_KEY.matches(username))
        val token = json.getString("authToken")
        val display = displayFor(
            username,
            json.optString("displayUsername").takeIf { it.isNotEmpty() } ?: typed,
        )
        /**
         * A missing object or a non-positive until gives null.
         */
        val until = json.optJSONObject("newAccount")?.optLong("until", 0)?.takeIf { it > 0 }
        return SignedUp(token, username, display, until)
    }

    class SignInTicket(
        val ticket: String,
        val accountId: String,
        val username: String,
        val displayUsername: String,
        val expiresAt: Long,
        val ready: Boolean,
        val needs: List<String>,
        /** Password backup wrap, when the relay sends one. */
        val backupWrap: AccountBackup.Wrap? = null,
    ) {
        val needsTotp: Boolean get() = needs.contains("totp")
    }

    /**
     * Validates like parseChallenge: a malformed or over-long ticket,
     * account id or username throws; unknown needs are dropped.
     */
    fun parseTicket(json: JSONObject): SignInTicket {
        val ticket = json.getString("ticket")
        require(ticket.isNotEmpty() && ticket.length <= 512)
        val accountId = json.getString("accountId")
        require(ACCOUNT_ID.matches(accountId))
        // Lowercased before validation, so a mixed-case username from the relay is accepted.
        val username = json.getString("username").lowercase(Locale.ROOT)
        require(USERNAME_KEY.matches(username))
        // Only the first four entries are examined. Unknown names among them are dropped, and
        // anything past the fourth is never read.
        val needs = json.optJSONArray("needs")?.let { array ->
            (0 until minOf(array.length(), 4)).map { array.optString(it) }
                .filter { it in setOf("totp", "passkey", "recovery") }
        } ?: emptyList()
        // When the relay omits ready, the default depends only on whether any recognised need is
        // outstanding.
        val ready = json.optBoolean("ready", needs.isEmpty())
        val display = displayFor(
            username,
            json.optString("displayUsername").takeIf { it.isNotEmpty() },
        )
        return SignInTicket(
            ticket = ticket,
            accountId = accountId,
            username = username,
            displayUsername = display,
            expiresAt = json.optLong("expiresAt", 0),
            ready = ready && needs.isEmpty(),
            needs = needs,
            backupWrap = AccountBackup.Wrap.fromJson(json.optJSONObject("backupWrap"), "password"),
        )
    }

    /**
     * Registration always asks for the current RP id, never the legacy one.
     */
    fun passkeyRegisterBody(): JSONObject = JSONObject().put("rpId", PASSKEY_RP_ID)

    /**
     * RP ids from the server that are empty, longer than 253 chars, or
     * outside letters, digits, '.' and '-' are dropped.
     */
    class PasskeyChallenge(
        /** Null when the relay sends none. */
        val challengeId: String?,
        /** The WebAuthn options JSON, as sent. */
        val optionsJson: String,
        /** RP ids the server lists for this action. */
        val rpIds: List<String> = emptyList(),
    )

    fun parsePasskeyOptions(json: JSONObject): PasskeyChallenge {
        val options = json.getJSONObject("options")
        // Options without a challenge throw rather than being passed on.
        require(options.has("challenge")) { "no challenge" }
        val rpIds = json.optJSONArray("rpIds")?.let { array ->
            val values = ArrayList<String>()
            // At most four RP ids are read; distinct runs after filtering, so duplicates shorten
            // the list.
            for (i in 0 until minOf(array.length(), 4)) {
                val value = array.optString(i)
                if (value.isNotEmpty() &&
                    value.length <= 253 &&
                    value.all { it.isLetterOrDigit() || it == '.' || it == '-' }
                ) values.add(value)
            }
            values.distinct()
        } ?: emptyList()
        return PasskeyChallenge(
            challengeId = json.optString("challengeId")
                .takeIf { it.isNotEmpty() }
                ?.also { require(it.length <= 256) },
            optionsJson = options.toString(),
            rpIds = rpIds,
        )
    }

    /** A registered passkey; its fields are length-capped. */
    class Passkey(
        val id: String,
        val nickname: String,
        val createdAt: Long,
        val lastUsedAt: Long?,
        /** Relying party the relay reported, else the legacy one. */
        val rpId: String = LEGACY_PASSKEY_RP_ID,
        /** True only when the relay actually told us the RP. */
        val rpIdReported: Boolean = false,
    )

    fun parsePasskeys(json: JSONObject): List<Passkey> {
        val array = json.optJSONArray("passkeys") ?: return emptyList()
        /**
         * Only the first 20 entries are read. Entries with no id, or an id over 512 chars, are
         * skipped, so the result can be shorter.
         */
        return (0 until minOf(array.length(), 20)).mapNotNull { i ->
            val entry = array.optJSONObject(i) ?: return@mapNotNull null
            val id = entry.optString("id")
            if (id.isEmpty() || id.length > 512) return@mapNotNull null
            Passkey(
                id = id,
                nickname = entry.optString("nickname").take(64),
                createdAt = entry.optLong("createdAt", 0),
                lastUsedAt = entry.optLong("lastUsedAt", 0).takeIf { it > 0 },
                rpId = entry.optString("rpId")
                    .takeIf { it.isNotEmpty() && it.length <= 253 }
                    ?: LEGACY_PASSKEY_RP_ID,
                rpIdReported = entry.optString("rpId").let { it.isNotEmpty() && it.length <= 253 },
            )
        }
    }

    class EmailStatus(val available: Boolean, val verified: Boolean, val verifiedAt: Long?)

    fun parseEmailStatus(json: JSONObject): EmailStatus = EmailStatus(
        available = json.optBoolean("available", true),
        verified = json.optBoolean("verified", false),
        verifiedAt = json.optLong("verifiedAt", 0).takeIf { it > 0 },
    )

    /** Masked for display: first character, dots, then the domain part. */
    fun maskEmail(email: String): String {
        val at = email.indexOf('@')
        if (at <= 0) return "•••"
        return "${email.first()}•••${email.substring(at)}"
    }

    class PasswordParams(val salt: ByteArray, val iterations: Int)

    /**
     * Validated like the challenge: an unknown kdf or a salt size or
     * iteration count outside the accepted ranges fails loudly.
     */
    fun parsePasswordParams(json: JSONObject): PasswordParams {
        require(json.optString("kdf") == "pbkdf2-sha256") { "unknown password kdf" }
        /**
         * URL-safe alphabet: '+' or '/' in the salt makes decode throw. Padding is optional.
         */
        val salt = Base64.getUrlDecoder().decode(json.getString("salt"))
        require(salt.size in 16..64)
        val iterations = json.getInt("iterations")
        require(iterations in 600_000..5_000_000)
        return PasswordParams(salt, iterations)
    }

    class TotpSetup(val secret: String, val uri: String)

    /** Validated; a malformed secret or uri throws. */
    fun parseTotpSetup(json: JSONObject): TotpSetup {
        val secret = json.getString("secret")
        /**
         * Base32 uppercase alphabet; 16 to 64 chars carry 80 to 320 bits.
         */
        require(Regex("^[A-Z2-7]{16,64}$").matches(secret))
        val uri = json.getString("uri")
        require(uri.startsWith("otpauth://totp/") && uri.length <= 512)
        return TotpSetup(secret, uri)
    }

    /** Backup state reported by the relay. */
    class BackupInfo(
        val size: Long?,
        val updatedAt: Long?,
        val version: Int?,
        val wrapKinds: List<String>,
        val maxBytes: Long,
    )

    fun parseBackupInfo(json: JSONObject): BackupInfo {
        val backup = json.optJSONObject("backup")
        /**
         * Up to 40 wraps are read; non-object entries and empty or over-long kinds are skipped.
         */
        val wraps = json.optJSONArray("wraps")?.let { array ->
            (0 until minOf(array.length(), 40)).mapNotNull { i ->
                array.optJSONObject(i)?.optString("kind")
                    ?.takeIf { it.isNotEmpty() && it.length <= 32 }
            }
        } ?: emptyList()
        return BackupInfo(
            size = backup?.optLong("size")?.takeIf { it > 0 },
            updatedAt = backup?.optLong("updatedAt")?.takeIf { it > 0 },
            version = backup?.optInt("version")?.takeIf { it > 0 },
            wrapKinds = wraps,
            maxBytes = json.optLong("maxBytes", 8 * 1024 * 1024),
        )
    }

    /** The account's configured sign-in methods. */
    class SignInMethods(
        val recovery: Boolean,
        val passkeys: List<Passkey>,
        /** Ids of passkeys the relay marks as backup. */
        val passkeysWithBackup: Set<String>,
        val emailVerified: Boolean,
        val emailAvailable: Boolean,
        val passwordSet: Boolean,
        val totpEnabled: Boolean,
        val signInLock: Boolean,
        val backup: BackupInfo?,
    )

    fun parseSignInMethods(json: JSONObject): SignInMethods {
        val passkeys = parsePasskeys(json)
        /**
         * Reads the raw array with the same 20-entry cap as parsePasskeys; ids come from entries
         * whose backup flag is true.
         */
        val withBackup = json.optJSONArray("passkeys")?.let { array ->
            (0 until minOf(array.length(), 20)).mapNotNull { i ->
                array.optJSONObject(i)?.takeIf { it.optBoolean("backup") }?.optString("id")
            }
        }?.toSet() ?: emptySet()
        val email = json.optJSONObject("email")
        return SignInMethods(
            recovery = json.optBoolean("recovery"),
            passkeys = passkeys,
            passkeysWithBackup = withBackup,
            emailVerified = email?.optBoolean("verified") == true,
            emailAvailable = email?.optBoolean("available") == true,
            passwordSet = json.optJSONObject("password")?.optBoolean("set") == true,
            totpEnabled = json.optJSONObject("totp")?.optBoolean("enabled") == true,
            signInLock = json.optJSONObject("signInLock")?.optBoolean("on") == true,
            backup = json.optJSONObject("backup")?.let(::parseBackupInfo),
        )
    }

    /** A community row the signed-in account made. */
    class OwnedListing(
        val id: String,
        /** Handle, capped at 64 chars. */
        val handle: String,
        val name: String,
        val official: Boolean,
    )

    /** Malformed entries are dropped; at most 100 are read. */
    fun parseOwnedListings(json: JSONObject): List<OwnedListing> {
        val array = json.optJSONArray("communities") ?: return emptyList()
        return (0 until minOf(array.length(), 100)).mapNotNull { i ->
            val entry = array.optJSONObject(i) ?: return@mapNotNull null
            // Entries without an id, or with one over 64 chars, are skipped.
            val id = entry.optString("id").takeIf { it.isNotEmpty() && it.length <= 64 }
                ?: return@mapNotNull null
            OwnedListing(
                id = id,
                handle = entry.optString("handle").take(64),
                name = entry.optString("name").take(80).ifEmpty { entry.optString("handle") },
                official = entry.optBoolean("official", false),
            )
        }
    }

    /**
     * The founder account as the relay reports it. Display-cased; compare
     * case-insensitively. When [attestedBy] is null no relay vouches for
     * the name.
     */
    class Founder(
        val username: String,
        val displayUsername: String,
        val accountId: String,
        val attestedBy: String?,
        /** An official statement for this same founder, when present. */
        val statement: OfficialAccounts.Statement? = null,
    )

    /** A malformed username or account id throws. */
    fun parseFounder(json: JSONObject): Founder {
        val username = json.getString("username").lowercase(Locale.ROOT)
        require(USERNAME_KEY.matches(username))
        val accountId = json.getString("accountId")
        require(ACCOUNT_ID.matches(accountId))
        /**
         * An empty value becomes null; a longer one is cut to 64 chars.
         */
        val attestedBy = json.optString("attestedBy").takeIf { it.isNotEmpty() }?.take(64)
        /**
         * A statement is kept only when it names this accountId with the founder role; otherwise
         * it is dropped to null.
         */
        val statement = OfficialAccounts.parse(json.optJSONObject("statement"))?.takeIf {
            it.accountId == accountId && it.role == OfficialAccounts.Role.FOUNDER
        }
        return Founder(
            username = username,
            displayUsername = displayFor(
                username,
                json.optString("displayUsername").takeIf { it.isNotEmpty() },
            ),
            accountId = accountId,
            attestedBy = attestedBy,
            statement = statement,
        )
    }

    /**
     * Whether a resolved member is the founder. Identity is the account,
     * not the spelling: a look-alike with a different accountId is not
     * the founder, and a missing id never matches.
     */
    fun founderMatches(founder: Founder, lookedUpAccountId: String?): Boolean =
        lookedUpAccountId != null && lookedUpAccountId == founder.accountId

    /**
     * Copy for a new-account limit: which allowance, and when the limit
     * lifts. Only messages and communities have their own wording; anything
     * else falls back to the messaging wording.
     */
    fun newAccountLimitText(limit: String?, opensAt: String): String = when (limit) {
        "messages" ->
            "New accounts can send 300 messages on their first day. More opens at $opensAt."
        "communities" ->
            "New accounts can publish 1 community on their first day. More opens at $opensAt."
        else ->
            "New accounts can message 20 people on their first day. More opens at $opensAt."
    }
}
