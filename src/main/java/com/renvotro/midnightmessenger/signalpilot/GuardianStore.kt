/*
 * Persists guardian state as two sealed JSON records in one directory: one for shares, invites,
 * release asks, revocations and the wait time held on behalf of others, and one for this account's
 * own guardian set. Every load and save goes through read and write, which open or seal the bytes
 * with RecordSealer under a context built from a role constant and the account id. The companion
 * converts between the state classes and JSON with short keys. Each save replaces its whole
 * record, so callers should load, change and then save the full state.
 */
package com.renvotro.midnightmessenger.signalpilot

import java.io.File
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * The on-device ledger of guardian state: shares we hold for other accounts, invites and release
 * asks waiting on us, the guardians we've revoked, and our own guardian set as an owner. Every
 * record is sealed at rest with [RecordSealer], bound to its role and to this account.
 */
class GuardianStore(
    private val dir: File,
    private val sealer: RecordSealer,
    private val accountId: String,
) {
    /**
     * Runs before any file is touched, so every context string built later uses an account id that
     * has already passed AccountId.requireValid.
     */
    init {
        AccountId.requireValid(accountId)
    }

    /**
     * Recomputed on each access from the fixed names; write derives its temporary file from these,
     * such as guardian-pieces.sealed.tmp.
     */
    private val pieceFile get() = File(dir, "guardian-pieces.sealed")
    private val ownerFile get() = File(dir, "guardian-set.sealed")

    /** Side A: shares we hold for others. */
    fun loadGuardianSide(): GuardianSideState =
        read(pieceFile, PIECES)?.let { sideFrom(it) } ?: GuardianSideState()

    /**
     * Overwrites the whole record with no merge, so any field left out of state is lost on disk.
     */
    fun saveGuardianSide(state: GuardianSideState) {
        write(pieceFile, PIECES, sideJson(state))
    }

    /** Side B: our own standing as an owner. `null` until one has been saved. */
    fun loadOwner(): OwnerGuardianState? = read(ownerFile, OWNER)?.let { ownerFrom(it) }

    /**
     * Replaces the owner record; loadOwner keeps returning null only until the first call here.
     */
    fun saveOwner(state: OwnerGuardianState) {
        write(ownerFile, OWNER, ownerJson(state))
    }

    // -- Internals ------------------------------------------------------------------------------

    private fun context(role: String): ByteArray =
        "midnight-select/guardian/$role/v1:$accountId".toByteArray(Charsets.UTF_8)

    /**
     * The role must match the one used at write time, PIECES for pieceFile and OWNER for
     * ownerFile, because it becomes part of the context passed to sealer.open.
     */
    private fun read(file: File, role: String): JSONObject? {
        if (!file.exists()) return null
        val plain = sealer.open(file.readBytes(), context(role))
        try {
            return JSONObject(String(plain, Charsets.UTF_8))
        } finally {
            // Runs whether parsing succeeds or throws, so the decrypted buffer is cleared on both
            // paths.
            plain.fill(0)
        }
    }

    private fun write(file: File, role: String, json: JSONObject) {
        // Lets the first save succeed in a directory that doesn't exist yet; its result is
        // ignored, so a failure shows up later at writeBytes.
        dir.mkdirs()
        val plain = json.toString().toByteArray(Charsets.UTF_8)
        val sealed = try {
            sealer.seal(plain, context(role))
        } finally {
            // Clears the plaintext even when seal throws.
            plain.fill(0)
        }
        // Write-then-rename, so a crash mid-write can't corrupt the previous good record.
        val tmp = File(dir, "${file.name}.tmp")
        tmp.writeBytes(sealed)
        // If the first rename fails, for example because the target already exists, the old file
        // is deleted and the rename is tried once more; if both attempts fail, the save throws.
        if (!tmp.renameTo(file) && !(file.delete() && tmp.renameTo(file))) {
            throw IllegalStateException("couldn't save guardian state")
        }
    }

    /**
     * These strings feed context(), so renaming one changes the context, and records already on
     * disk would then be opened under a different one.
     */
    companion object {
        private const val OWNER = "owner"
        private const val PIECES = "pieces"

        private fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
        private fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)

        /**
         * Null note and after values are left out through putOpt, share bytes become Base64,
         * stages are stored by enum name, and each revoked pair becomes a two-element array, such
         * as ("a", "b") giving ["a","b"].
         */
        internal fun sideJson(s: GuardianSideState): JSONObject = JSONObject()
            .put("helping", JSONArray(s.helping.toList()))
            .put("waitMs", s.waitMs)
            .put(
                "invites",
                JSONArray(s.invites.map { p ->
                    JSONObject()
                        .put("owner", p.owner)
                        .put("setId", p.setId)
                        .put("t", p.threshold)
                        .put("n", p.count)
                        .putOpt("note", p.note)
                        .put("at", p.receivedAt)
                }),
            )
            .put(
                "pieces",
                JSONArray(s.pieces.map { h ->
                    JSONObject()
                        .put("owner", h.owner)
                        .put("identity", h.ownerIdentity)
                        .put("setId", h.setId)
                        .put("scheme", h.scheme)
                        .put("schemeV", h.schemeVersion)
                        .put("index", h.index)
                        .put("t", h.threshold)
                        .put("n", h.count)
                        .put("share", b64(h.share))
                        .put("at", h.receivedAt)
                }),
            )
            .put(
                "asks",
                JSONArray(s.asks.map { a ->
                    JSONObject()
                        .put("id", a.requestId)
                        .put("owner", a.owner)
                        .put("setId", a.setId)
                        .put("identity", a.fromIdentity)
                        .put("newDevice", a.newDevice)
                        .put("at", a.receivedAt)
                        .put("stage", a.stage.name)
                        .putOpt("after", a.releaseAfter)
                }),
            )
            .put("revoked", JSONArray(s.revoked.map { JSONArray(listOf(it.first, it.second)) }))

        /**
         * Missing top-level arrays become empty collections, but a missing field inside an entry
         * makes getString, getInt or getLong throw, which fails the whole load.
         */
        internal fun sideFrom(j: JSONObject): GuardianSideState {
            // Local helper that maps each object in a possibly absent array, giving an empty list
            // when the array is null.
            fun <T> JSONArray?.each(f: (JSONObject) -> T): List<T> =
                this?.let { (0 until it.length()).map { i -> f(it.getJSONObject(i)) } }.orEmpty()
            return GuardianSideState(
                helping = j.optJSONArray("helping")
                    ?.let { a -> (0 until a.length()).map { a.getString(it) } }
                    .orEmpty().toSet(),
                invites = j.optJSONArray("invites").each {
                    // The has("note") check mirrors putOpt on save, so an omitted note comes back
                    // as null.
                    PendingInvite(
                        it.getString("owner"),
                        it.getString("setId"),
                        it.getInt("t"),
                        it.getInt("n"),
                        if (it.has("note")) it.getString("note") else null,
                        it.getLong("at"),
                    )
                },
                pieces = j.optJSONArray("pieces").each {
                    HeldPiece(
                        it.getString("owner"),
                        it.getString("identity"),
                        it.getString("setId"),
                        it.getString("scheme"),
                        it.getInt("schemeV"),
                        it.getInt("index"),
                        it.getInt("t"),
                        it.getInt("n"),
                        unb64(it.getString("share")),
                        it.getLong("at"),
                    )
                },
                asks = j.optJSONArray("asks").each {
                    // valueOf throws on any stage name it doesn't recognize, so renaming a
                    // ReleaseStage constant makes older records fail to load.
                    ReleaseAsk(
                        it.getString("id"),
                        it.getString("owner"),
                        it.getString("setId"),
                        it.getString("identity"),
                        it.getBoolean("newDevice"),
                        it.getLong("at"),
                        ReleaseStage.valueOf(it.getString("stage")),
                        if (it.has("after")) it.getLong("after") else null,
                    )
                },
                revoked = j.optJSONArray("revoked")
                    ?.let { a ->
                        (0 until a.length()).map {
                            val pair = a.getJSONArray(it)
                            // Keeps the element order written by sideJson, so the first and second
                            // values of each pair stay in place.
                            pair.getString(0) to pair.getString(1)
                        }
                    }
                    .orEmpty(),
                // Never below 48 hours.
                waitMs = j.optLong("waitMs", 172_800_000L).coerceAtLeast(172_800_000L),
            )
        }

        /**
         * The guardian index is optional and left out when null; retired set ids are written as a
         * plain string array.
         */
        internal fun ownerJson(s: OwnerGuardianState): JSONObject = JSONObject()
            .put("setId", s.setId)
            .put("t", s.threshold)
            .put("n", s.count)
            .put(
                "guardians",
                JSONArray(s.guardians.map { g ->
                    JSONObject()
                        .put("id", g.accountId)
                        .put("status", g.status.name)
                        .putOpt("index", g.index)
                        .put("at", g.changedAt)
                }),
            )
            .put("retired", JSONArray(s.retiredSetIds))

        /**
         * setId, t and n are required and throw when missing, while missing guardians or retired
         * arrays become empty lists.
         */
        internal fun ownerFrom(j: JSONObject): OwnerGuardianState = OwnerGuardianState(
            setId = j.getString("setId"),
            threshold = j.getInt("t"),
            count = j.getInt("n"),
            guardians = j.optJSONArray("guardians")?.let { a ->
                (0 until a.length()).map {
                    val g = a.getJSONObject(it)
                    // Status is read back by enum name, so it carries the same rename risk as
                    // release stages.
                    GuardianSlot(
                        g.getString("id"),
                        GuardianStatus.valueOf(g.getString("status")),
                        if (g.has("index")) g.getInt("index") else null,
                        g.getLong("at"),
                    )
                }
            }.orEmpty(),
            retiredSetIds = j.optJSONArray("retired")
                ?.let { a -> (0 until a.length()).map { a.getString(it) } }
                .orEmpty(),
        )
    }
}
