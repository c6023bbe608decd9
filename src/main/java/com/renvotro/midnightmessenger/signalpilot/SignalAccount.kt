/*
 * Holds one account's local state and runs its messaging. Outgoing calls build a ChatPayload, add
 * the matching chat entry, and queue it through send. send transmits over per-device Signal
 * sessions, sealed sender, or the group sender key, and leaves a failure that may pass in the
 * outbox. sync pulls from the relay and opens each envelope. dispatch and apply then turn each
 * payload into entries, roster changes, receipts or settings. Nearly every change ends in
 * changed(), which bumps changeCount and reseals the whole book. Plain groups carry a signed
 * change record; communities are kept in step by re-sharing the sender key with a higher version.
 */
package com.renvotro.midnightmessenger.signalpilot

import com.renvotro.midnightmessenger.signal.MidnightSelectLinks
import com.renvotro.midnightmessenger.signal.PreparedMedia
import com.renvotro.midnightmessenger.signal.SignalMessaging.PushRegistration
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.sync.withLock
import com.renvotro.midnightmessenger.signalpilot.mesh.MeshBlob
import com.renvotro.midnightmessenger.signalpilot.mesh.MeshEnvelope
import com.renvotro.midnightmessenger.signalpilot.mesh.MeshOpened
import com.renvotro.midnightmessenger.signalpilot.mesh.MeshOpener
import com.renvotro.midnightmessenger.signalpilot.mesh.MeshWire
import org.json.JSONArray
import org.json.JSONObject
import org.signal.libsignal.metadata.certificate.SenderCertificate
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.state.PreKeyBundle
import org.signal.libsignal.protocol.state.impl.InMemorySignalProtocolStore

/**
 * The signed-in account: its identity and keys ([store]), its relay client, and everything it
 * keeps on this phone (chats, people, groups, stories, profile, settings), sealed under the
 * account's sealer in [dir]. Opened with [open], made by [register] / [registerOpen] / [recover]
 * / [signIn]. Used under SignalMessaging's lock; screens read it without the lock, so what they
 * read is kept in concurrent maps and immutable lists.
 */
class SignalAccount private constructor(
    val dir: File,
    private val sealer: RecordSealer,
    client: RelayClient,
    val store: ProtectedSignalStore,
) {
    /**
     * Read from the store's identity on every access; nothing is cached on this object.
     */
    val accountId: String get() = store.identity.accountId
    val deviceId: Int get() = store.identity.deviceId

    /** The relay client every call of this account goes through. */
    @Volatile
    var relay: RelayClient = client
        private set

    /** The relay origin this account lives on. */
    val relayUrl: String get() = relay.baseUrl

    /** The relay client for founding, directory and sign-in settings. */
    val founding: RelayClient get() = relay

    /** The relay client for cell-owner calls. */
    val owners: RelayClient get() = relay

    /** Bumped on every change to what the screens show. */
    @Volatile
    var changeCount = 0
        /**
         * Only changed() increments this. Screens compare it with the last value they saw to know
         * when to redraw.
         */
        private set

    /** Whether sends are held back a moment (the privacy setting), set before each call. */
    @Volatile
    var sendJitter: Boolean = false

    /** Called once a delayed send has gone out. */
    @Volatile
    var onDelayedSendDone: (() -> Unit)? = null

    /**
     * The session helper is given a reference back to this account.
     */
    private val sessions = SignalSessions(store, RememberMeshVaccineRef(this))
    /**
     * Seals and opens sealed-sender envelopes against the same protocol store.
     */
    private val sealedCrypto = SealedSenderCrypto(store)
    /**
     * Encrypts and decrypts group posts under sender-key distributions kept in the store.
     */
    private val groupCrypto = GroupMessaging(store)

    // ---------------------------------------------------------------- what the account keeps

    /** One person this account knows. */
    private class Person(val accountId: String) {
        // The lower-cased directory username, set from lookups or after a claim is confirmed;
        // displayUsername keeps the typed case.
        var username: String? = null
        var displayUsername: String? = null
        var displayName: String? = null
        var bio: String? = null
        var pronouns: String? = null
        var business = false
        var avatar: ByteArray? = null
        var details: ProfileDetails? = null
        var aiHost = false
        // The username a person put in their Profile payload. It only becomes username once
        // confirmClaimedUsernames finds the directory maps it to the same account.
        var claimedUsername: String? = null
        // True once we sent to or accepted this person. It gates stories, typing and presence, and
        // decides which profile level they get.
        var accepted = false
        var blocked = false
        var verified = false
        // Set when starting a session or encrypting or decrypting meets a new identity key. While
        // true, checkSendable refuses 1:1 sends until acceptKeyChange clears it.
        var identityChanged = false
        // Arrives in their Profile payload. Sealed sends and sealed group copies derive the access
        // key from it.
        var profileKey: ByteArray? = null
        // Epoch ms until which presence shows them online; 0 means offline or stale.
        var onlineUntil = 0L
        // Null follows the account-wide read-receipts setting; true or false overrides it for this
        // person.
        var readReceipts: Boolean? = null
        var sealedGroups = false
        var official = false
        var tier: Int? = null
        var wallets = mutableListOf<SharedWallet>()
        // 0 means our profile was never sent to them, which makes send() share it before the first
        // 1:1 message.
        var lastProfileSentAt = 0L

        // contact() prefers displayUsername over username, so the typed case shows when it is
        // known.
        fun contact() = Contact(
            accountId, displayUsername ?: username, displayName, bio, business, avatar, pronouns, details, aiHost, claimedUsername,
        )

        // Keys are short to keep the sealed book small. putOpt leaves out nulls, and fromJson
        // reads a missing key back as null or false.
        fun toJson(): JSONObject = JSONObject()
            .put("id", accountId).putOpt("u", username).putOpt("du", displayUsername).putOpt("n", displayName)
            .putOpt("bio", bio).putOpt("pn", pronouns).put("biz", business).putOpt("av", avatar?.let(::b64))
            .putOpt("det", details?.toJson()).put("ai", aiHost).putOpt("cu", claimedUsername).put("acc", accepted)
            .put("blk", blocked).put("ver", verified).put("chg", identityChanged).putOpt("pk", profileKey?.let(::b64))
            .put("on", onlineUntil).putOpt("rr", readReceipts).put("sg", sealedGroups).put("off", official).putOpt("tier", tier)
            .put("w", JSONArray(wallets.map { JSONObject().put("c", it.chain).put("n", it.network).put("a", it.address).put("at", it.at) }))
            .put("ps", lastProfileSentAt)

        companion object {
            // Unknown or missing keys fall back to defaults, so a record written with fewer fields
            // still loads.
            fun fromJson(j: JSONObject) = Person(j.getString("id")).apply {
                username = j.optStr("u"); displayUsername = j.optStr("du"); displayName = j.optStr("n"); bio = j.optStr("bio")
                pronouns = j.optStr("pn"); business = j.optBoolean("biz"); avatar = j.optStr("av")?.let(::unb64)
                // Details that fail to parse are dropped rather than failing the whole person.
                details = j.optJSONObject("det")?.let { runCatching { ProfileDetails.fromJson(it) }.getOrNull() }
                aiHost = j.optBoolean("ai"); claimedUsername = j.optStr("cu"); accepted = j.optBoolean("acc")
                blocked = j.optBoolean("blk"); verified = j.optBoolean("ver"); identityChanged = j.optBoolean("chg")
                profileKey = j.optStr("pk")?.let(::unb64); onlineUntil = j.optLong("on")
                // rr and tier are read with has() so a missing key stays null instead of becoming
                // false or 0.
                readReceipts = if (j.has("rr")) j.getBoolean("rr") else null; sealedGroups = j.optBoolean("sg")
                official = j.optBoolean("off"); tier = if (j.has("tier")) j.getInt("tier") else null
                j.optJSONArray("w")?.let { a ->
                    for (i in 0 until a.length()) a.getJSONObject(i).let {
                        wallets.add(SharedWallet(it.getString("c"), it.getString("n"), it.getString("a"), it.getLong("at")))
                    }
                }
                lastProfileSentAt = j.optLong("ps")
            }
        }
    }

    /** One group (or community) this account is in or was invited to. */
    private class Group(val id: String) {
        /**
         * name is "" until a key share or our own create sets it.
         */
        var name = ""
        var members = listOf<String>()
        var community: CommunityCard? = null
        /**
         * Moves forward when members leave or are removed. applyGroupKey and applyGroupChange only
         * ever raise it (maxOf).
         */
        var epoch = 0
        var admins = listOf<String>()
        /**
         * The newest signed change for a plain group; publishChange bumps its seq by one each
         * time.
         */
        var record: SignedGroupChange? = null
        var admission: CommunityAdmission? = null
        /**
         * A counter for community key shares: a member's GroupKey with a higher version is applied
         * even when that member is not an admin.
         */
        var version = 0
        /**
         * True for a group someone else's key share created and we have not answered yet.
         */
        var invited = false
        var invitedBy: String? = null
        /**
         * Kept after leaving or removal; most lookups skip groups with left set.
         */
        var left = false
        var photo: ByteArray? = null
        var hostJoins = false
        /**
         * The pinned post as (author, sentAt), looked up with find when shown.
         */
        var pinned: Pair<String, Long>? = null
        var muted = mutableMapOf<String, MuteMark>()
        var joinRequests = mutableListOf<JoinRequestEntry>()
        var linkRequests = mutableListOf<JoinRequestEntry>()
        var invites = mutableListOf<GroupInviteRecord>()
        /**
         * Members who already got our current sender key. It is cleared whenever the roster
         * shrinks or the epoch moves, so the next post shares the key again.
         */
        var keyShared = mutableSetOf<String>()
        /**
         * Which alias we show in a community; changeAlias cycles it.
         */
        var aliasRoll = 0
        var showUsername = false
        /**
         * How many copies of our last post went sealed, out of how many members.
         */
        var lastPost: SealedGroupSplit.Receipt? = null
        /**
         * Member id to the epoch at which they left or were removed. It is passed to JoinAdmission
         * so a late moderator share does not add them back.
         */
        var departed = mutableMapOf<String, Int>()

        /**
         * The screen-facing view: id, name, roster, community card and epoch only.
         */
        fun chatGroup() = ChatGroup(id, name, members, community, epoch)

        /**
         * Maps are written as JSON objects; muted values use MuteMark's own text form.
         */
        fun toJson(): JSONObject = JSONObject()
            .put("id", id).put("n", name).put("m", JSONArray(members)).put("e", epoch).put("ad", JSONArray(admins))
            .putOpt("c", community?.let { c ->
                JSONObject().put("h", c.handle).put("d", c.description).put("o", c.ownerAccountId)
                    .put("a", JSONArray(c.admins)).put("b", c.broadcast).putOpt("mc", c.memberCount)
            })
            .putOpt("rec", record?.toJson()).putOpt("adm", admission?.toJson()).put("v", version).put("inv", invited)
            .putOpt("by", invitedBy).put("left", left).putOpt("ph", photo?.let(::b64)).put("hj", hostJoins)
            .putOpt("pin", pinned?.let { JSONObject().put("a", it.first).put("s", it.second) })
            .put("mu", JSONObject().also { o -> muted.forEach { (k, v) -> o.put(k, v.encode()) } })
            .put("jr", JSONArray(joinRequests.map(::requestJson))).put("lr", JSONArray(linkRequests.map(::requestJson)))
            .put("il", JSONArray(invites.map { it.toJson() })).put("ks", JSONArray(keyShared.toList()))
            .put("roll", aliasRoll).put("su", showUsername)
            .putOpt("lp", lastPost?.let { JSONObject().put("k", it.kind.wire).put("s", it.sealed).put("t", it.total) })
            .put("dep", JSONObject(departed as Map<*, *>))

        companion object {
            // Shared by the join-request and link-request lists.
            fun requestJson(r: JoinRequestEntry): JSONObject = JSONObject()
                .put("g", r.groupId).put("a", r.accountId).putOpt("n", r.note).put("at", r.at).putOpt("ans", r.answer)
                .put("cm", r.codeMismatch).putOpt("r", r.reason)

            fun requestFrom(j: JSONObject) = JoinRequestEntry(
                j.getString("g"), j.getString("a"), j.optStr("n"), j.getLong("at"), j.optStr("ans"), j.optBoolean("cm"), j.optStr("r"),
            )

            fun fromJson(j: JSONObject) = Group(j.getString("id")).apply {
                // A missing name reads as "", and a missing roster or admin list as empty
                // (strings() treats a null array as empty).
                name = j.optString("n"); members = j.optJSONArray("m").strings(); epoch = j.optInt("e")
                admins = j.optJSONArray("ad").strings()
                community = j.optJSONObject("c")?.let { c ->
                    CommunityCard(c.getString("h"), c.optString("d"), c.getString("o"), c.optJSONArray("a").strings(),
                        c.optBoolean("b"), if (c.has("mc")) c.getInt("mc") else null)
                }
                record = SignedGroupChange.fromJson(j.optJSONObject("rec"))
                admission = j.optJSONObject("adm")?.let { CommunityAdmission.fromJson(it) }
                version = j.optInt("v"); invited = j.optBoolean("inv"); invitedBy = j.optStr("by"); left = j.optBoolean("left")
                photo = j.optStr("ph")?.let(::unb64); hostJoins = j.optBoolean("hj")
                pinned = j.optJSONObject("pin")?.let { it.getString("a") to it.getLong("s") }
                // Mute marks that don't decode are skipped.
                j.optJSONObject("mu")?.let { o -> o.keys().forEach { k -> MuteMark.decode(o.getString(k))?.let { muted[k] = it } } }
                j.optJSONArray("jr")?.let { a -> for (i in 0 until a.length()) joinRequests.add(requestFrom(a.getJSONObject(i))) }
                j.optJSONArray("lr")?.let { a -> for (i in 0 until a.length()) linkRequests.add(requestFrom(a.getJSONObject(i))) }
                j.optJSONArray("il")?.let { a -> for (i in 0 until a.length()) GroupInviteRecord.fromJson(a.getJSONObject(i))?.let(invites::add) }
                // Restored as a mutable set so later shares can add to it.
                keyShared = j.optJSONArray("ks").strings().toMutableSet()
                aliasRoll = j.optInt("roll"); showUsername = j.optBoolean("su")
                // The receipt's kind is found by its wire name among
                // SealedGroupSplit.Kind.entries.
                lastPost = j.optJSONObject("lp")?.let { o ->
                    SealedGroupSplit.Receipt(SealedGroupSplit.Kind.entries.first { it.wire == o.getString("k") }, o.getInt("s"), o.getInt("t"))
                }
                // Restores departed epochs by member id.
                j.optJSONObject("dep")?.let { o -> o.keys().forEach { k -> departed[k] = o.getInt(k) } }
            }
        }
    }

    /** A message waiting to go out: its plaintext, for whom, and the entry it shows as. */
    private class Outgoing(
        val id: String,
        val to: String,
        val group: String?,
        val plain: ByteArray,
        val entryAt: Long,
        val queuedAt: Long,
        var attempts: Int = 0,
        var reason: String? = null,
        var notBefore: Long = 0L,
        var identified: Boolean = false,
    ) {
        /**
         * entryAt ties the queued item to its chat entry's timestamp, queuedAt orders flushing,
         * notBefore holds a jitter delay, and identified forces the non-sealed path.
         */
        fun toJson(): JSONObject = JSONObject().put("id", id).put("to", to).putOpt("g", group).put("p", b64(plain))
            .put("at", entryAt).put("q", queuedAt).put("n", attempts).putOpt("r", reason).put("nb", notBefore).put("idf", identified)

        companion object {
            // attempts, reason, notBefore and identified are optional, so older records load with
            // their defaults.
            fun fromJson(j: JSONObject) = Outgoing(
                j.getString("id"), j.getString("to"), j.optStr("g"), unb64(j.getString("p")), j.getLong("at"), j.getLong("q"),
                j.optInt("n"), j.optStr("r"), j.optLong("nb"), j.optBoolean("idf"),
            )
        }
    }

    /**
     * Stored lower-cased; username() and the directory lookups compare against it.
     */
    private var username: String? = null
    /**
     * The username as the user typed it; shown wherever a username is shown.
     */
    private var displayUsername: String? = null
    // Screens read these without the lock while the lock's holder changes them: maps are
    // concurrent and each chat is an immutable list that is swapped whole.
    private val people = ConcurrentHashMap<String, Person>()
    /**
     * Keyed by peer id for 1:1 chats and by group id for groups (keyOf). Each list is in time
     * order and capped at MAX_PER_CHAT.
     */
    private val chats = ConcurrentHashMap<String, List<ChatEntry>>()
    private val groups = ConcurrentHashMap<String, Group>()
    /**
     * Stories from others and our own; expireEntries drops them once Stories.isExpired says so.
     */
    private val storyItems = CopyOnWriteArrayList<StoryItem>()
    /**
     * Ids of stories already viewed. save keeps only the last 2000.
     */
    private val seen: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val mutedAuthors: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Our profile. It is replaced whole, never edited in place.
     */
    private var profile = OwnProfile(displayName = "")
    /**
     * Sends that have not gone yet. It is flushed in queuedAt order and saved with the book, so it
     * survives a restart.
     */
    private val outbox = CopyOnWriteArrayList<Outgoing>()
    /**
     * Per attachment id, a JSON object with k (key), d (digest), s (unpadded size) and m (mime).
     * Without it an attachment can neither be opened nor re-sent.
     */
    private val attachmentKeys = ConcurrentHashMap<String, JSONObject>()
    private var interests = InterestBook()
    /**
     * One JSON object holding every flag and small map of the account. map() adds sub-objects to
     * it on first use, and it is saved with the book.
     */
    private var settings = JSONObject()
    private var facts = listOf<VerifiedFacts.Statement>()
    /**
     * Reports reaching us as a community moderator; apply keeps the last 500.
     */
    private val reports = CopyOnWriteArrayList<ReportEntry>()
    private val liveShares = CopyOnWriteArrayList<LiveLocation.Share>()
    private val incomingLive = CopyOnWriteArrayList<LiveLocation.Incoming>()
    /**
     * Keys are "sent:peer:chain:network" and "answered:…" (epoch ms), and "reply:peer:at" with
     * "shared" or "dismissed".
     */
    private val walletAsks = JSONObject()
    /**
     * Hex SHA-256 of a message ciphertext mapped to its vaccine hash, offered with that message on
     * the mesh.
     */
    private val meshVaccines = MeshVaccineHashes()
    /**
     * Envelopes that could not be opened yet (no group key, or a changed identity). hold keeps the
     * newest 200, and openHeld retries them.
     */
    private val held = CopyOnWriteArrayList<HeldGroupMail>()
    /**
     * The running call per group, from its OFFER; groupCall hides one older than GROUP_CALL_MS.
     */
    private val groupCalls = ConcurrentHashMap<String, GroupCall>()
    /**
     * Chat key (peer id for 1:1, group id for groups) to typer id to the time their typing
     * arrived.
     */
    private val typingIn = ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>()
    /**
     * Handed out and cleared by takeCallSignals.
     */
    private val callSignals = CopyOnWriteArrayList<CallSignal>()
    private val diagnostics = OutboxDiagnostics()
    private val dayOne = DayOneHold()
    /**
     * The backup key. It is null until a backup is set up, recovered or signed in with, and
     * backups, restores and recovery wraps all need it.
     */
    private var bmk: ByteArray? = null
    /**
     * The next recovery code to show once; takeFreshRecoveryCode clears it.
     */
    private var pendingRecoveryCode: String? = null
    /**
     * When the relay last answered a send or fetch; homeAnsweredRecently reads it.
     */
    private var lastHomeAnswerAt = 0L
    private var relayDown = false
    /**
     * Why the last flushOutbox stopped, reported by sendHealth.
     */
    private var lastStop = FlushStop.DONE
    /**
     * The relay's device list as (device id, second value) pairs. It stays null until
     * linkedDevices fetches it and is reset after linking a device.
     */
    private var devicesKnown: List<Pair<Int, Long>>? = null
    /**
     * Once set, save() does nothing, so a late delayed send cannot write the book after close.
     */
    private var closed = false

    private fun bookFile() = File(dir, BOOK)
    /**
     * Passed to the sealer as context on every seal and open. open() rebuilds the same string from
     * the id file.
     */
    private fun bookContext() = "midnight-select/signal-account/book/v1/$accountId".toByteArray(Charsets.UTF_8)

    /**
     * No book file means a fresh account with everything empty.
     */
    private fun load() {
        val file = bookFile()
        if (!file.isFile) return
        // A sealer failure or bad JSON here throws, and the account does not open.
        val j = JSONObject(String(sealer.open(file.readBytes(), bookContext()), Charsets.UTF_8))
        username = j.optStr("u"); displayUsername = j.optStr("du")
        j.optJSONArray("people")?.let { a -> for (i in 0 until a.length()) Person.fromJson(a.getJSONObject(i)).let { people[it.accountId] = it } }
        j.optJSONObject("chats")?.let { o ->
            o.keys().forEach { k ->
                val a = o.getJSONArray(k)
                // Entries that fail to parse are dropped (entryFrom returns null); the rest of the
                // chat loads.
                chats[k] = (0 until a.length()).mapNotNull { entryFrom(a.getJSONObject(it)) }
            }
        }
        j.optJSONArray("groups")?.let { a -> for (i in 0 until a.length()) Group.fromJson(a.getJSONObject(i)).let { groups[it.id] = it } }
        j.optJSONArray("stories")?.let { a -> for (i in 0 until a.length()) StoryItem.fromJson(a.optJSONObject(i))?.let(storyItems::add) }
        seen.addAll(j.optJSONArray("seen").strings()); mutedAuthors.addAll(j.optJSONArray("mutedAuthors").strings())
        // A profile that fails to parse keeps the default empty one.
        j.optJSONObject("profile")?.let { profile = runCatching { OwnProfile.fromJson(it) }.getOrDefault(profile) }
        j.optJSONArray("outbox")?.let { a -> for (i in 0 until a.length()) outbox.add(Outgoing.fromJson(a.getJSONObject(i))) }
        j.optJSONObject("att")?.let { o -> o.keys().forEach { k -> attachmentKeys[k] = o.getJSONObject(k) } }
        interests = InterestBook.fromJson(j.optJSONObject("interests"))
        settings = j.optJSONObject("settings") ?: JSONObject()
        facts = VerifiedFacts.fromJsonList(j.optJSONArray("facts"))
        j.optJSONArray("reports")?.let { a ->
            for (i in 0 until a.length()) a.getJSONObject(i).let {
                reports.add(ReportEntry(it.getString("g"), it.getString("by"), it.getString("a"), it.getLong("s"), it.optStr("r"), it.getLong("at")))
            }
        }
        j.optJSONArray("live")?.let { a -> for (i in 0 until a.length()) LiveLocation.Share.fromJson(a.getJSONObject(i))?.let(liveShares::add) }
        j.optJSONArray("liveIn")?.let { a -> for (i in 0 until a.length()) LiveLocation.Incoming.fromJson(a.getJSONObject(i))?.let(incomingLive::add) }
        j.optJSONObject("wallet")?.let { o -> o.keys().forEach { walletAsks.put(it, o.get(it)) } }
        // Vaccine hashes are stored as base64 and decoded back into bytes.
        j.optJSONObject("vaccines")?.let { o -> o.keys().forEach { meshVaccines[it] = unb64(o.getString(it)) } }
        j.optJSONArray("held")?.let { a -> for (i in 0 until a.length()) HeldGroupMail.fromJson(a.optJSONObject(i))?.let(held::add) }
        bmk = j.optStr("bmk")?.let(::unb64)
        j.optJSONObject("notSent")?.let { o -> o.keys().forEach { notSent[it] = o.getString(it) } }
        pendingRecoveryCode = j.optStr("freshCode")
    }

    /** Seal everything to disk, replacing the file in one rename. */
    private fun save() {
        // After close() nothing is written.
        if (closed) return
        // The book also holds the relay origin and sign-in token, which open() reads back before
        // building the client.
        val j = JSONObject()
            .putOpt("u", username).putOpt("du", displayUsername).put("relay", relayUrl).put("token", relay.getToken())
            .put("people", JSONArray(people.values.map { it.toJson() }))
            .put("chats", JSONObject().also { o -> chats.forEach { (k, v) -> o.put(k, JSONArray(v.map(::entryJson))) } })
            .put("groups", JSONArray(groups.values.map { it.toJson() }))
            .put("stories", JSONArray(storyItems.map { it.toJson() }))
            .put("seen", JSONArray(seen.toList().takeLast(2000))).put("mutedAuthors", JSONArray(mutedAuthors.toList()))
            .put("profile", profile.toJson())
            .put("outbox", JSONArray(outbox.map { it.toJson() }))
            .put("att", JSONObject(attachmentKeys as Map<*, *>))
            .put("interests", interests.toJson())
            .put("settings", settings)
            .put("facts", JSONArray(facts.map { it.toJson() }))
            .put("reports", JSONArray(reports.map {
                JSONObject().put("g", it.groupId).put("by", it.reporterAccountId).put("a", it.targetAuthor)
                    .put("s", it.targetSentAt).putOpt("r", it.reason).put("at", it.at)
            }))
            .put("live", JSONArray(liveShares.map { it.toJson() })).put("liveIn", JSONArray(incomingLive.map { it.toJson() }))
            .put("wallet", walletAsks)
            .put("vaccines", JSONObject().also { o -> meshVaccines.forEach { (k, v) -> o.put(k, b64(v)) } })
            .put("held", JSONArray(held.map { it.toJson() }))
            .putOpt("bmk", bmk?.let(::b64)).putOpt("freshCode", pendingRecoveryCode)
            .put("notSent", JSONObject(notSent as Map<*, *>))
        // The whole book is sealed as one blob under the account's context.
        val sealed = sealer.seal(j.toString().toByteArray(Charsets.UTF_8), bookContext())
        // Written to a temp file first so a crash mid-write leaves the previous book in place.
        val tmp = File(dir, "$BOOK.tmp")
        tmp.writeBytes(sealed)
        // If renaming over the existing book fails, the old book is deleted and the rename is
        // tried once more; check throws if that fails too.
        if (!tmp.renameTo(bookFile())) {
            bookFile().delete()
            check(tmp.renameTo(bookFile())) { "account book not saved" }
        }
    }

    /** Something the screens show changed: count it and keep it. */
    private fun changed() {
        // Every change rewrites and reseals the whole book, so each call costs a full save.
        changeCount++
        save()
    }

    /**
     * Idempotent. The final save is best-effort, and after it closed blocks all further saves and
     * sendLater flushes.
     */
    fun close() {
        if (closed) return
        runCatching { save() }
        closed = true
        // Clearing the timer stamp signals that live-location ticks have stopped for this account.
        liveLocationTimer = null
    }

    // ---------------------------------------------------------------- settings kept in the book

    private fun flag(key: String, default: Boolean) = settings.optBoolean(key, default)
    /**
     * Settings flags are saved right away through changed().
     */
    private fun setFlag(key: String, on: Boolean) { settings.put(key, on); changed() }
    /**
     * Creates and stores an empty sub-object on first use, so a plain read adds the key to
     * settings.
     */
    private fun map(key: String): JSONObject = settings.optJSONObject(key) ?: JSONObject().also { settings.put(key, it) }

    // ---------------------------------------------------------------- who we are

    fun username(): String? = displayUsername ?: username
    fun myDisplayUsername(): String? = displayUsername ?: username
    /**
     * Needs both a backup key on this phone and a backup on the relay. A relay error counts as
     * false.
     */
    fun canRestore(): Boolean = bmk != null && runCatching { relay.accountBackupInfo() != null }.getOrDefault(false)
    /**
     * Refreshed from the relay by refreshTier; 0 until known.
     */
    fun foundingTier(): Int = settings.optInt("foundingTier", 0)

    /** A recovery code made by recovery or sign-in, to show once; cleared when taken. */
    fun takeFreshRecoveryCode(): String? = pendingRecoveryCode?.also { pendingRecoveryCode = null; save() }

    /**
     * For our own id, our public key. Otherwise the stored identity, then the relay directory's.
     * The result is the lower-case hex SHA-256 of the serialized key, 64 characters, and it throws
     * when no key is known.
     */
    fun identityFingerprint(accountId: String): String {
        val key = if (accountId == this.accountId) store.identity.identityKeyPair.publicKey
        else store.getIdentity(LocalSignalIdentity.addressOf(accountId)) ?: relay.identityOf(accountId)
            ?: throw IllegalStateException("no identity known for this person")
        return MessageDigest.getInstance("SHA-256").digest(key.serialize()).joinToString("") { "%02x".format(it) }
    }

    // ---------------------------------------------------------------- transport

    private class KeyChanged(val peer: String) : IllegalStateException("safety number changed")

    /**
     * Creates an empty record when none exists, so even a lookup through person() adds someone to
     * the book.
     */
    private fun person(id: String): Person = people.getOrPut(id) { Person(id) }

    private fun addressOf(peer: String, device: Int) = SignalProtocolAddress(peer, device)

    /** Start a session with one device of [peer] from its published bundle. */
    private fun startSession(bundle: PublishedPreKeyBundle) {
        // Started goes on. IdentityChanged marks the person (never ourselves) and throws
        // KeyChanged. An invalid bundle becomes a 502 RelayException.
        when (val started = sessions.start(bundle)) {
            StartSessionResult.Started -> Unit
            is StartSessionResult.IdentityChanged -> {
                if (bundle.accountId != accountId) {
                    person(bundle.accountId).identityChanged = true
                    changed()
                }
                throw KeyChanged(bundle.accountId)
            }
            StartSessionResult.InvalidBundle -> throw RelayException(502, "invalid_bundle")
        }
        // The identity is saved only after the session started, and never for our own account.
        if (bundle.accountId != accountId) {
            store.saveIdentity(LocalSignalIdentity.addressOf(bundle.accountId), IdentityKey(bundle.identityKey))
        }
    }

    /** The devices of [peer] we hold sessions with; fetched from the relay when none. */
    private fun devicesOf(peer: String): List<Int> {
        // Device 1 is checked on its own, then the store's sub-device sessions. Our own device is
        // always left out when the peer is ourselves.
        val known = buildList {
            if (store.containsSession(addressOf(peer, 1))) add(1)
            addAll(store.getSubDeviceSessions(peer).filter { store.containsSession(addressOf(peer, it)) })
        }.filter { !(peer == accountId && it == deviceId) }
        // Sessions already held win; the relay is asked only when none exist.
        if (known.isNotEmpty()) return known
        val bundles = relay.fetchBundles(peer).filter { !(peer == accountId && it.deviceId == deviceId) }
        // For our own account, no bundles means no other devices and an empty list. For anyone
        // else it is a 404 no_keys.
        if (bundles.isEmpty() && peer != accountId) throw RelayException(404, "no_keys")
        bundles.forEach { startSession(it) }
        return bundles.map { it.deviceId }
    }

    /**
     * Makes sure a session exists for this one device, then encrypts, wrapping the envelope with
     * the device's registration id.
     */
    private fun encryptFor(peer: String, device: Int, plain: ByteArray): RelayClient.DeviceMessage {
        val address = addressOf(peer, device)
        if (!store.containsSession(address)) {
            val bundle = relay.fetchDeviceBundle(peer, device) ?: throw RelayException(404, "no_keys")
            startSession(bundle)
        }
        return when (val sealed = sessions.encrypt(address, plain)) {
            is EncryptResult.Sealed -> RelayClient.DeviceMessage(device, store.loadSession(address).remoteRegistrationId, sealed.envelope)
            // The store said no session after all, so the session is dropped, rebuilt from a fresh
            // bundle and tried once more. A second miss is a 409 no_session.
            EncryptResult.NoSession -> {
                store.deleteSession(address)
                val bundle = relay.fetchDeviceBundle(peer, device) ?: throw RelayException(404, "no_keys")
                startSession(bundle)
                val again = sessions.encrypt(address, plain) as? EncryptResult.Sealed ?: throw RelayException(409, "no_session")
                RelayClient.DeviceMessage(device, store.loadSession(address).remoteRegistrationId, again.envelope)
            }
            is EncryptResult.IdentityChanged -> {
                // A changed identity key blocks the person from sends until the change is
                // accepted.
                person(peer).identityChanged = true
                changed()
                throw KeyChanged(peer)
            }
        }
    }

    /** Encrypt [plain] for every device of [peer] and hand it to the relay; retries once the device list settles. */
    private fun deliver(peer: String, plain: ByteArray, expiresAt: Long? = null, control: Boolean = false) {
        // Sessions come from devicesOf. An empty list only happens for our own account with no
        // other device, and then nothing is sent.
        var devices = devicesOf(peer)
        if (devices.isEmpty()) return
        // Up to four rounds of encrypting and sending. Each non-Sent answer fixes the session set
        // and goes round again; after four it throws 409 devices_changed.
        repeat(4) {
            val messages = devices.map { encryptFor(peer, it, plain) }
            // The send runs inside RelayQuietSends.quietly, given whether this peer, this account
            // and the control flag make it quiet.
            when (val answer = RelayQuietSends.quietly(RelayQuietSends.isQuiet(peer, accountId, control)) { relay.sendToDevices(peer, messages, expiresAt) }) {
                RelayClient.DeviceSend.Sent -> {
                    // A Sent answer is proof the relay is up, so relayDown is cleared.
                    lastHomeAnswerAt = System.currentTimeMillis()
                    relayDown = false
                    return
                }
                is RelayClient.DeviceSend.Stale -> answer.stale.forEach { store.deleteSession(addressOf(peer, it)) }
                is RelayClient.DeviceSend.Mismatched -> {
                    answer.extra.forEach { store.deleteSession(addressOf(peer, it)) }
                    answer.missing.forEach { device ->
                        relay.fetchDeviceBundle(peer, device)?.let { startSession(it) }
                    }
                    // For example, devices [1, 2] with extra [2] and missing [3] become [1, 3].
                    // Our own device is removed again when sending to ourselves.
                    devices = (devices - answer.extra.toSet() + answer.missing).distinct()
                        .filter { !(peer == accountId && it == deviceId) }
                    if (devices.isEmpty()) return
                }
            }
        }
        throw RelayException(409, "devices_changed")
    }

    /** Tell our other devices what we sent, so they show it too. */
    private fun syncToOwnDevices(payload: ChatPayload, to: String?) {
        // Only text, image, attachment and sticker payloads are copied, and only when a linked
        // device exists.
        val copyable = payload is ChatPayload.Text || payload is ChatPayload.Image ||
            payload is ChatPayload.Attachment || payload is ChatPayload.Sticker
        if (!copyable || linkedDeviceIds().isEmpty()) return
        // Group payloads carry their group inside, so the copy names no recipient.
        val copyTo = if (ChatPayload.groupOf(payload) == null) to else null
        // Best-effort: a failed copy never fails the send.
        runCatching { deliver(accountId, ChatPayload.Sent(payload, copyTo, payload.sentAt).encode()) }
    }

    /**
     * The cached device list wins. Otherwise it uses the sub-device sessions, plus device 1 when
     * we are not device 1. Our own device is always removed.
     */
    private fun linkedDeviceIds(): List<Int> =
        (devicesKnown?.map { it.first } ?: store.getSubDeviceSessions(accountId) + listOfNotNull(1.takeIf { deviceId != 1 }))
            .filter { it != deviceId }

    /** Send [plain] to every other member of [g] under our sender key, sharing the key first where needed. */
    private fun deliverToGroup(g: Group, plain: ByteArray, expiresAt: Long? = null) {
        // Blocked members get nothing from us.
        val others = g.members.filter { it != accountId && people[it]?.blocked != true }
        // Checked before any key sharing or sending, so an oversized group sends nothing.
        GroupMessaging.requireGroupSize(g.members.size, g.community?.broadcast == true, g.community != null)
        // A member whose key can't be shared now asks for it later (SenderKeyRequest).
        others.filter { it !in g.keyShared }.forEach { runCatching { shareGroupKey(g, it) } }
        // One sender-key ciphertext serves every recipient, sealed or not.
        val distribution = g.chatGroup().distributionId
        // encrypt returns null when no distribution exists yet. distributionFor sets it up, and
        // encrypt is tried once more before giving up.
        val cipher = groupCrypto.encrypt(distribution, plain)
            ?: groupCrypto.distributionFor(distribution).let { groupCrypto.encrypt(distribution, plain) }
            ?: throw IllegalStateException("group key not ready")
        // Keeps the sealedMultiOffered flag current before the split reads it; failures keep the
        // old value.
        if (sealedSenderEnabled()) runCatching { refreshSealedGroupsOffered() }
        // Each member is classed as having linked devices, holding a current profile key with
        // sealed groups on, or neither. SealedGroupSplit decides from that and the flags who goes
        // sealed and who goes identified.
        val split = SealedGroupSplit.split(sealedSenderEnabled(), settings.optBoolean("sealedMultiOffered"), accountId, others.map {
            it to when {
                store.getSubDeviceSessions(it).isNotEmpty() -> SealedGroupSplit.Key.LINKED_DEVICES
                people[it]?.profileKey != null && people[it]?.sealedGroups == true -> SealedGroupSplit.Key.CURRENT
                else -> SealedGroupSplit.Key.NONE
            }
        })
        // A copy the relay didn't take sealed goes the identified way below.
        val unsealed = split.sealed.chunked(SealedGroupSplit.MULTI_SEALED_MAX).flatMap { batch ->
            val statuses = runCatching {
                // A batch that throws (including a member without a profile key) leaves statuses
                // null, so the whole batch falls back to identified sends. Otherwise only entries
                // whose status isn't 200 fall back.
                relay.sendSealedMulti(batch.map { RelayClient.SealedCopy(it, UnidentifiedAccess.accessKey(people[it]!!.profileKey!!),
                    sealedCrypto.sealGroup(addressOf(it, 1), cipher, g.id.toByteArray(), senderCertificate())) }, expiresAt)
            }.getOrNull()
            batch.filterIndexed { i, _ -> statuses?.getOrNull(i) != 200 }
        }
        // Every identified copy is tried; only the last failure is kept.
        var failed: Exception? = null
        for (member in split.identified + unsealed) {
            try {
                // Each identified copy is sent with envelope type 7 and the shared group
                // ciphertext.
                relay.send(member, SignalEnvelope(7, cipher), expiresAt)
            } catch (e: RelayException) {
                failed = e
            }
        }
        // Records sealed copies as planned sealed minus those that fell back, out of all other
        // members.
        g.lastPost = SealedGroupSplit.Receipt.of(split.sealed.size - unsealed.size, others.size)
        lastHomeAnswerAt = System.currentTimeMillis()
        // A failure is thrown only when the group has exactly one other member; in larger groups a
        // partial failure still counts as sent.
        failed?.let { if (others.size == 1) throw it }
    }

    /** Give [member] our sender key for [g], with the group's name, roster and settings. */
    private fun shareGroupKey(g: Group, member: String) {
        // The key message carries the name, roster, community card, epoch, admission, signed
        // record and version, so the receiver takes the group's state from it.
        val chat = g.chatGroup()
        val distribution = groupCrypto.distributionFor(chat.distributionId)
        val key = ChatPayload.GroupKey(
            UUID.fromString(g.id), g.name, g.members, distribution, System.currentTimeMillis(),
            community = g.community, epoch = g.epoch, admission = g.admission, admin = g.record, version = g.version,
        )
        // Sent as a control message, so it goes through RelayQuietSends like typing and receipts.
        deliver(member, key.encode(), control = true)
        // Marked shared only after deliver returned, so a failed share is retried on the next
        // post.
        g.keyShared.add(member)
    }

    // ---------------------------------------------------------------- receiving

    private val arrived = mutableListOf<ChatEntry>()

    /** Fetch, open and apply what waits on the relay; the new incoming entries. */
    fun sync(): List<ChatEntry> {
        // add() fills arrived during this sync with incoming messages, and the copy is returned at
        // the end.
        arrived.clear()
        val sealedOn = sealedSenderEnabled()
        // With sealed sender on, both regular and sealed rows are fetched; otherwise only regular
        // ones.
        val (regular, sealedRows) = try {
            if (sealedOn) relay.receiveWithSealed() else relay.receive() to emptyList()
        } catch (e: AccountMovedException) {
            // A moved account is followed and this round returns nothing. If the move can't be
            // followed, followMove rethrows.
            followMove(e)
            return emptyList()
        } catch (e: IOException) {
            // Network failures mark the relay down and reach the caller.
            relayDown = true
            throw e
        }
        relayDown = false
        lastHomeAnswerAt = System.currentTimeMillis()
        // Each message is opened and then acknowledged in separate runCatching blocks, so one that
        // fails to open is still acknowledged and not fetched again.
        for (m in regular.sortedWith(ReceiveHomeComparator())) {
            runCatching { receive(m.sender.name, m.sender.deviceId, m.envelope, m.receivedAt, sealed = false) }
            runCatching { relay.acknowledge(m.id) }
        }
        if (sealedRows.isNotEmpty()) {
            // Without trust roots the list is empty; the sealed rows are still tried and
            // acknowledged.
            val roots = runCatching { relay.trustRoots() }.getOrDefault(emptyList())
            val revoked = sealedRevocations(roots)
            for (row in sealedRows) {
                runCatching {
                    // Opens with the trust roots, the current time and the revocations. The relay
                    // directory is consulted for sender identities.
                    val opened = sealedCrypto.open(row.sealed, roots, System.currentTimeMillis(), revoked) { relay.identityOf(it) }
                    val sender = opened.sender
                    val plain = (opened.result as? DecryptResult.Opened)?.plaintext
                    // Only an opened row with a known sender is dispatched. The group flag comes
                    // from the unsealed content.
                    if (sender != null && plain != null) dispatch(sender.name, sender.deviceId, plain, row.receivedAt, sealed = true, group = opened.group)
                }
                runCatching { relay.acknowledge(row.id) }
            }
        }
        // Housekeeping after every sync, in this order: expire entries, top up pre-keys, refresh
        // the tier, flush the outbox (its errors are swallowed), then a single save.
        expireEntries()
        topUpPreKeys()
        refreshTier()
        runCatching { flushOutbox() }
        changed()
        return arrived.toList()
    }

    /**
     * The sender-certificate revocations kept for [roots], brought up to date from the relay's
     * signed feed (a feed that fails to fetch or verify leaves what is kept).
     */
    private fun sealedRevocations(roots: List<ECPublicKey>): Map<String, SealedSenderRevocations.Held> {
        // Revocations kept in settings. They reach disk with the next changed() call.
        val held = SealedSenderRevocations.decodeHeld(settings.optJSONObject("sealedRevocations"))
        // A feed that fails to fetch or verify returns what was kept, unchanged.
        val checked = runCatching { SealedSenderRevocations.verify(relay.sealedSenderRevocations(), roots) }.getOrNull() ?: return held
        return SealedSenderRevocations.merge(held, checked).also { settings.put("sealedRevocations", SealedSenderRevocations.encodeHeld(it)) }
    }

    /** Open one envelope from [from]/[device]. */
    private fun receive(from: String, device: Int, envelope: SignalEnvelope, receivedAt: Long, sealed: Boolean) {
        // Our own device's echoes are ignored.
        if (from == accountId && device == deviceId) return
        val address = addressOf(from, device)
        // Group posts open under the sender's sender key; everything else opens under the 1:1
        // session.
        val result = if (envelope.isGroup) groupCrypto.decrypt(address, envelope.body) else sessions.decrypt(address, envelope)
        when (result) {
            is DecryptResult.Opened -> dispatch(from, device, result.plaintext, receivedAt, sealed, envelope.isGroup)
            // The sender's key could not be checked. It is tried again with the relay directory's
            // key, and that key is stored only when the retry opens; otherwise the envelope is
            // dropped.
            DecryptResult.UnverifiedSender -> {
                val directory = relay.identityOf(from) ?: return
                val again = sessions.decrypt(address, envelope, directory)
                if (again is DecryptResult.Opened) {
                    store.saveIdentity(LocalSignalIdentity.addressOf(from), directory)
                    dispatch(from, device, again.plaintext, receivedAt, sealed, envelope.isGroup)
                }
            }
            is DecryptResult.IdentityChanged -> {
                if (from != accountId) {
                    // One notice for one change; what came under the new key opens once it is accepted.
                    if (!person(from).identityChanged) notice(from, null, NOTICE_KEY_CHANGED, receivedAt)
                    person(from).identityChanged = true
                    // Held so openHeld can open it after acceptKeyChange.
                    hold(from, device, envelope, receivedAt)
                }
            }
            // Only group posts are held on a missing key, and the sender is asked to share one
            // with a SenderKeyRequest naming no group. A 1:1 envelope with no session is dropped.
            DecryptResult.NoSession -> if (envelope.isGroup) {
                hold(from, device, envelope, receivedAt)
                runCatching { deliver(from, ChatPayload.SenderKeyRequest(null, null, System.currentTimeMillis()).encode()) }
            }
            DecryptResult.Invalid, DecryptResult.Duplicate -> Unit
        }
    }

    /** Decode an opened plaintext and apply it; what only a 1:1 chat may carry is dropped from a [group] post. */
    private fun dispatch(from: String, device: Int, plain: ByteArray, receivedAt: Long, sealed: Boolean, group: Boolean = false) {
        // Decoders are tried in order: chat payload, poll, guardian. The first that decodes wins.
        ChatPayload.decode(plain)?.let { payload ->
            if (group && ChatPayload.isOneToOneOnly(payload)) return
            // From our own account only sent copies and drafts are applied; anything else is
            // ignored.
            if (from == accountId) {
                if (payload is ChatPayload.Sent) applySent(payload, receivedAt)
                else if (payload is ChatPayload.DraftSync) applyDraft(payload)
                return
            }
            // Receipts still come through from blocked people; everything else from them is
            // dropped.
            if (people[from]?.blocked == true && payload !is ChatPayload.Receipt) return
            // Remembered for sealedSenderStatus.
            if (sealed) settings.put("lastReceivedSealed", true)
            apply(from, device, payload, receivedAt)
            return
        }
        PollPayload.decode(plain)?.let { poll ->
            if (from != accountId && people[from]?.blocked == true) return
            // A poll from our own account is stored as outgoing.
            applyPoll(from, poll, receivedAt, outgoing = from == accountId)
            return
        }
        // Guardian messages go to the hub with the sender's fingerprint; failures are swallowed.
        GuardianPayload.decode(plain)?.let { payload ->
            runCatching { guardians().onGuardian(from, identityFingerprint(from), payload) }
        }
    }

    // ---------------------------------------------------------------- storing entries

    private fun chatOf(key: String): List<ChatEntry> = chats[key].orEmpty()

    /**
     * Group entries live under the group id; 1:1 entries under the peer id.
     */
    private fun keyOf(entry: ChatEntry): String = entry.groupId ?: entry.peerAccountId

    /** Add [entry] to its chat, keeping the chat in time order. */
    private fun add(entry: ChatEntry) {
        // The entry goes after the last one whose time is not later, so equal times keep arrival
        // order. For example, inserting at=5 into times [3, 5, 7] lands between the 5 and the 7.
        val list = chatOf(keyOf(entry)).toMutableList()
        val at = list.indexOfLast { it.at <= entry.at }
        list.add(at + 1, entry)
        // Past MAX_PER_CHAT the oldest entry is dropped.
        if (list.size > MAX_PER_CHAT) list.removeAt(0)
        chats[keyOf(entry)] = list
        // Only incoming regular messages count as newly arrived for sync's result.
        if (!entry.outgoing && entry.kind == ChatEntry.MESSAGE) arrived.add(entry)
    }

    /** Replace [old] in its chat with [new]. */
    private fun replace(old: ChatEntry, new: ChatEntry) {
        // Matches by identity (===), so a stale copy of an entry that was already replaced changes
        // nothing.
        val key = keyOf(old)
        val list = chatOf(key)
        val i = list.indexOfFirst { it === old }
        if (i >= 0) chats[key] = list.toMutableList().also { it[i] = new }
    }

    /** Drop [old] from its chat. */
    private fun drop(old: ChatEntry) {
        // Also by identity; the chat's list is replaced whole.
        val key = keyOf(old)
        chats[key] = chatOf(key).filter { it !== old }
    }

    /** The entry [author] wrote at [sentAt] in chat [key]. */
    private fun find(key: String, author: String, sentAt: Long): ChatEntry? =
        chats[key]?.lastOrNull { it.at == sentAt && it.author(accountId) == author }

    /**
     * Notices are stored read, incoming, and under the chat key as peer, so they never count as
     * unread.
     */
    private fun notice(key: String, group: String?, text: String, at: Long) {
        add(ChatEntry(key, false, text, null, null, at, groupId = group, kind = ChatEntry.NOTICE, receivedAt = at, read = true))
    }

    /**
     * Keys are short to keep the book small. Optional fields are left out when null, and entryFrom
     * reads them back with has() or optStr.
     */
    private fun entryJson(e: ChatEntry): JSONObject = JSONObject()
        .put("p", e.peerAccountId).put("o", e.outgoing).putOpt("t", e.text).putOpt("img", e.imageJpeg?.let(::b64))
        .putOpt("cap", e.caption).put("at", e.at).putOpt("g", e.groupId).putOpt("f", e.fromAccountId)
        .putOpt("att", e.attachment?.let { a ->
            JSONObject().put("id", a.id).put("m", a.mime).put("s", a.size).putOpt("th", a.thumbnailJpeg?.let(::b64))
                .putOpt("d", a.durationMs).putOpt("n", a.name)
        })
        .putOpt("x", e.expiresAt).put("d", e.delivered).put("rx", JSONObject(e.reactions as Map<*, *>))
        .putOpt("q", e.quote?.let { JSONObject().put("a", it.author).put("s", it.sentAt).put("n", it.snippet).put("u", it.update) })
        .put("k", e.kind).put("ed", e.edited).putOpt("ra", e.receivedAt).put("rd", e.read)
        .putOpt("pay", e.payment?.let {
            JSONObject().put("a", it.address).putOpt("m", it.amount).putOpt("tx", it.getTransaction()).putOpt("for", it.forRequest)
                .put("ask", it.isAsk).putOpt("as", it.asset?.let { a -> JSONObject().put("t", a.token).put("p", a.privacy.wire).put("n", a.network) })
        })
        .put("mm", e.mentionsMe).putOpt("st", e.sticker).putOpt("poll", e.poll?.toJson()).putOpt("w", e.wallet?.toJson())
        .put("once", e.once).putOpt("pv", e.preview?.toJson()).put("auto", e.automatic).putOpt("fx", e.effect?.id)
        .putOpt("ai", e.ai?.wire).put("rt", e.readTimer).putOpt("su", e.sealedUntil).put("lo", e.letterOpened)
        .putOpt("tr", e.translated?.toJson()).putOpt("dAt", e.deliveredAt).putOpt("rAt", e.readAt).put("fw", e.forwarded)
        .put("ot", e.onceText).putOpt("ow", e.onceWords)

    /**
     * Any missing required key makes the whole entry null, so one bad record is skipped rather
     * than failing load.
     */
    private fun entryFrom(j: JSONObject): ChatEntry? = runCatching {
        val text = j.optStr("t")
        ChatEntry(
            peerAccountId = j.getString("p"), outgoing = j.getBoolean("o"), text = text,
            imageJpeg = j.optStr("img")?.let(::unb64), caption = j.optStr("cap"), at = j.getLong("at"),
            groupId = j.optStr("g"), fromAccountId = j.optStr("f"),
            attachment = j.optJSONObject("att")?.let { a ->
                AttachmentRef(a.getString("id"), a.getString("m"), a.getLong("s"), a.optStr("th")?.let(::unb64),
                    if (a.has("d")) a.getLong("d") else null, a.optStr("n"))
            },
            expiresAt = if (j.has("x")) j.getLong("x") else null, delivered = j.optBoolean("d"),
            reactions = j.optJSONObject("rx")?.let { o -> o.keys().asSequence().associateWith { o.getString(it) } }.orEmpty(),
            quote = j.optJSONObject("q")?.let { Quote(it.getString("a"), it.getLong("s"), it.optString("n"), it.optBoolean("u")) },
            kind = j.optInt("k"), edited = j.optBoolean("ed"), receivedAt = if (j.has("ra")) j.getLong("ra") else null,
            read = j.optBoolean("rd"),
            payment = j.optJSONObject("pay")?.let { p ->
                PaymentRequestRef(p.getString("a"), p.optStr("m"), p.optStr("tx"), if (p.has("for")) p.getLong("for") else null,
                    p.optBoolean("ask"), p.optJSONObject("as")?.let { a ->
                        ChatPayload.PayAsset(a.getString("t"), ChatPayload.PayPrivacy.fromWire(a.getString("p")), a.getString("n"))
                    })
            },
            mentionsMe = j.optBoolean("mm"), sticker = j.optStr("st"),
            poll = j.optJSONObject("poll")?.let { PollRef.fromJson(it) }, wallet = j.optJSONObject("w")?.let { WalletAskRef.fromJson(it) },
            once = j.optInt("once"), preview = text?.let { LinkPreviews.fromJson(j.optJSONObject("pv"), it) },
            automatic = j.optBoolean("auto"), effect = MessageEffect.fromId(j.optStr("fx")), ai = AiAuthorship.from(j.opt("ai")),
            readTimer = j.optInt("rt"), sealedUntil = if (j.has("su")) j.getLong("su") else null, letterOpened = j.optBoolean("lo"),
            translated = TranslationMark.fromJson(j.opt("tr")), deliveredAt = if (j.has("dAt")) j.getLong("dAt") else null,
            readAt = if (j.has("rAt")) j.getLong("rAt") else null, forwarded = j.optBoolean("fw"),
            onceText = j.optBoolean("ot"), onceWords = j.optStr("ow"),
        )
    }.getOrNull()

    // ---------------------------------------------------------------- applying what arrives

    private val drafts = CopyOnWriteArrayList<ChatPayload.DraftSync>()

    /** Drafts from our other devices since the last call. */
    fun takeDrafts(): List<ChatPayload.DraftSync> = drafts.toList().also { drafts.clear() }

    /** Call signalling received since the last call. */
    fun takeCallSignals(): List<CallSignal> = callSignals.toList().also { callSignals.clear() }

    /**
     * A draft from this same device is ignored.
     */
    private fun applyDraft(d: ChatPayload.DraftSync) {
        if (d.device != deviceId) drafts.add(d)
    }

    /** A copy of what our other device sent: show it as ours. */
    private fun applySent(sent: ChatPayload.Sent, receivedAt: Long) {
        // A copy one of our other devices sent. It is shown as outgoing from us, delivered at the
        // time the copy arrived.
        val inner = sent.payload
        val group = ChatPayload.groupOf(inner)?.toString()
        val peer = sent.to ?: accountId
        // Skipped when an entry of ours with the same sent time is already in that chat, so
        // repeated copies add nothing.
        if (group == null && find(peer, accountId, inner.sentAt) != null) return
        if (group != null && find(group, accountId, inner.sentAt) != null) return
        entryFor(peer, accountId, inner, receivedAt, outgoing = true)?.let { add(it.with(delivered = true, deliveredAt = receivedAt)) }
    }

    /** The chat entry a message payload shows as; null for payloads that aren't messages. */
    private fun entryFor(peer: String, from: String, p: ChatPayload, receivedAt: Long, outgoing: Boolean): ChatEntry? {
        // A group payload's entry goes under the group; otherwise under peer.
        val group = ChatPayload.groupOf(p)?.toString()
        // Outgoing entries are authored by us; incoming ones by the sender.
        val author = if (outgoing) accountId else from
        fun entry(
            text: String? = null, image: ByteArray? = null, caption: String? = null, attachment: AttachmentRef? = null,
            expires: Int? = null, quote: Quote? = null, mentionsMe: Boolean = false, sticker: String? = null,
            payment: PaymentRequestRef? = null, wallet: WalletAskRef? = null, once: Boolean = false, onceText: Boolean = false,
            preview: LinkPreview? = null, automatic: Boolean = false, effect: MessageEffect? = null, ai: AiAuthorship? = null,
            seal: Long? = null, translated: TranslationMark? = null, forwarded: Boolean = false,
        ) = ChatEntry(
            peerAccountId = if (group != null) author else peer, outgoing = outgoing, text = text, imageJpeg = image,
            caption = caption, at = p.sentAt, groupId = group, fromAccountId = if (group != null || !outgoing) author else null,
            attachment = attachment, expiresAt = if (outgoing && expires != null && expires > 0) p.sentAt + expires * 1000L else null,
            delivered = false, quote = quote, receivedAt = receivedAt, read = outgoing, payment = payment,
            mentionsMe = mentionsMe, sticker = sticker, wallet = wallet,
            once = if (!once) ChatEntry.ONCE_NONE else if (outgoing) ChatEntry.ONCE_SENT else ChatEntry.ONCE_UNOPENED,
            preview = preview, automatic = automatic, effect = effect, ai = ai, readTimer = expires ?: 0,
            sealedUntil = seal, translated = translated, forwarded = forwarded, onceText = onceText,
        )
        // Only message-type payloads make an entry. Any other kind returns null, and callers then
        // add nothing.
        return when (p) {
            is ChatPayload.Text -> entry(
                text = p.text, expires = p.expires, quote = p.quote, mentionsMe = accountId in p.mentions, preview = p.preview,
                automatic = p.automatic, effect = p.effect, ai = p.ai, seal = p.seal, translated = p.translated,
                forwarded = p.forwarded, once = p.once, onceText = p.once,
            )
            is ChatPayload.Image -> entry(image = p.jpeg, caption = p.caption, expires = p.expires, once = p.once)
            is ChatPayload.Attachment -> {
                // Keys for an incoming attachment are kept when the entry is made, so
                // attachmentBytes can later fetch and open it.
                attachmentKeys[p.id] = JSONObject().put("k", b64(p.key)).put("d", b64(p.digest)).put("s", p.size).put("m", p.mime)
                entry(
                    caption = p.caption, expires = p.expires, once = p.once, forwarded = p.forwarded,
                    attachment = AttachmentRef(p.id, p.mime, p.size, p.thumbnailJpeg, p.durationMs, p.name),
                )
            }
            is ChatPayload.Sticker -> entry(sticker = p.id, expires = p.expires)
            is ChatPayload.PaymentRequest -> entry(expires = p.expires, payment = PaymentRequestRef(p.address, p.amount, asset = p.asset))
            is ChatPayload.PaymentAsk -> entry(expires = p.expires, payment = PaymentRequestRef("", p.amount, isAsk = true, asset = p.asset))
            is ChatPayload.PaymentSent -> entry(
                expires = p.expires, payment = PaymentRequestRef(p.address, p.amount, p.transaction, p.forRequest, asset = p.asset),
            )
            is ChatPayload.WalletRequest -> entry(wallet = WalletAskRef(p.chain, p.network))
            is ChatPayload.WalletReply -> entry(wallet = WalletAskRef(p.chain, p.network, p.address))
            is ChatPayload.Meetup -> entry(text = MeetupSpots.describe(p.label, p.lat, p.lon, p.until - p.sentAt))
            else -> null
        }
    }

    /** Apply one payload from [from]. */
    private fun apply(from: String, device: Int, p: ChatPayload, receivedAt: Long) {
        // Payloads naming a group are checked against membership before anything applies.
        val now = System.currentTimeMillis()
        val group = ChatPayload.groupOf(p)?.toString()?.let { groups[it] }
        val groupId = ChatPayload.groupOf(p)?.toString()
        // A group payload is dropped when the group is unknown, or when the sender is not a member
        // and the payload is not a Leave. GroupKey, JoinRequest and GroupLinkJoin skip this check
        // because they come from people not yet in the roster.
        if (groupId != null && p !is ChatPayload.GroupKey && p !is ChatPayload.JoinRequest && p !is ChatPayload.GroupLinkJoin &&
            (group == null || from !in group.members && p !is ChatPayload.Leave)
        ) return
        val chatKey = groupId ?: from
        when (p) {
            is ChatPayload.Text, is ChatPayload.Image, is ChatPayload.Attachment, is ChatPayload.Sticker,
            is ChatPayload.PaymentRequest, is ChatPayload.PaymentAsk, is ChatPayload.PaymentSent,
            is ChatPayload.WalletRequest, is ChatPayload.WalletReply, is ChatPayload.Meetup -> {
                // A message already present (same chat, author and sent time) is ignored.
                if (find(chatKey, from, p.sentAt) != null) return
                // A timed message that arrives after its timer would have run out is dropped.
                if (DisappearingTimers.arrivedTooLate(p, now)) return
                // A wallet address is taken only as the answer to a request we sent for that chain
                // and network.
                if (p is ChatPayload.WalletReply && !WalletAsks.accepts(listOf(WalletAskSent(from, p.chain, p.network,
                        walletAsks.optLong("sent:$from:${p.chain}:${p.network}", 0L))), from, p, now)) return
                val entry = entryFor(from, from, p, receivedAt, outgoing = false) ?: return
                add(entry)
                if (p is ChatPayload.WalletReply) {
                    // One address per chain and network is kept; a new reply replaces the old one.
                    person(from).wallets.removeAll { it.chain == p.chain && it.network == p.network }
                    person(from).wallets.add(SharedWallet(p.chain, p.network, p.address, receivedAt))
                    walletAsks.put("answered:$from:${p.chain}:${p.network}", receivedAt)
                }
                // A delivery receipt goes back for 1:1 messages only; groups get none.
                if (group == null) {
                    person(from)
                    runCatching { deliver(from, ChatPayload.Receipt(listOf(p.sentAt), now).encode(), control = true) }
                }
            }
            is ChatPayload.Call -> {
                // Every call signal is queued for takeCallSignals. In groups, an OFFER with a
                // media key records the call and an END clears it only if the call ids match.
                callSignals.add(CallSignal(from, p, receivedAt))
                if (groupId != null) when (p.action) {
                    CallAction.OFFER -> p.mediaKey?.let {
                        groupCalls[groupId] = GroupCall(groupId, p.callId, p.video, it, from, p.sentAt, p.epoch, p.region)
                    }
                    CallAction.END -> if (groupCalls[groupId]?.callId == p.callId) groupCalls.remove(groupId)
                    else -> Unit
                }
            }
            is ChatPayload.Reaction -> {
                // Reactions are keyed by the reacting person, so each person has one. A null emoji
                // removes theirs.
                val target = find(chatKey, p.targetAuthor, p.targetSentAt) ?: return
                val next = target.reactions.toMutableMap()
                if (p.emoji == null) next.remove(from) else next[from] = p.emoji
                replace(target, target.with(reactions = next))
            }
            is ChatPayload.Delete -> {
                // In a group a moderator may delete anyone's post. Otherwise the author is forced
                // to the sender, so people delete only their own.
                val target = find(chatKey, if (group != null && isModerator(group, from)) p.targetAuthor else from, p.targetSentAt) ?: return
                replace(target, deleted(target))
            }
            is ChatPayload.Edit -> {
                val target = find(chatKey, from, p.targetSentAt) ?: return
                // Edits apply only to a regular message by the same author.
                if (target.kind == ChatEntry.MESSAGE) replace(target, target.with(text = p.text, edited = true))
            }
            is ChatPayload.Pin -> {
                val g = group ?: return
                // Holds a single pin per group; a false pin clears it.
                g.pinned = if (p.pin) p.targetAuthor to p.targetSentAt else null
            }
            is ChatPayload.Screenshot -> notice(from, null, NOTICE_SCREENSHOT, receivedAt)
            is ChatPayload.Receipt -> {
                // Receipts only touch the 1:1 chat with the sender. deliveredAt keeps its first
                // value, readAt is set on read receipts, and matching queued items leave the
                // outbox.
                val list = chatOf(from)
                chats[from] = list.map { e ->
                    if (!e.outgoing || e.at !in p.sentAts) e
                    else e.with(delivered = true, deliveredAt = e.deliveredAt ?: receivedAt, readAt = if (p.read) receivedAt else e.readAt)
                }
                outbox.removeAll { it.to == from && it.group == null && it.entryAt in p.sentAts }
            }
            is ChatPayload.DraftSync -> Unit
            is ChatPayload.Typing -> typingIn.getOrPut(from) { ConcurrentHashMap() }.let {
                // 1:1 typing is stored under the sender's id.
                if (p.started) it[from] = receivedAt else it.remove(from)
            }
            // Sent 1:1, so only a member's counts (the group's key no longer vouches for it).
            is ChatPayload.GroupTyping -> if (from in groups[p.groupId.toString()]?.members.orEmpty()) {
                typingIn.getOrPut(p.groupId.toString()) { ConcurrentHashMap() }.let { if (p.started) it[from] = receivedAt else it.remove(from) }
            }
            is ChatPayload.Presence -> person(from).onlineUntil = if (p.online && Presence.fresh(p.sentAt, now)) Presence.shownUntil(receivedAt) else 0L
            is ChatPayload.LiveLocationUpdate -> {
                // At most one incoming share per peer: the old one is swapped for
                // LiveLocation.receive's result. Beyond MAX_INCOMING, the one with the oldest
                // sentAt goes.
                val existing = incomingLive.firstOrNull { it.peer == from }
                val next = LiveLocation.receive(existing, from, p, now)
                if (existing != null) incomingLive.remove(existing)
                if (next != null) incomingLive.add(next)
                while (incomingLive.size > LiveLocation.MAX_INCOMING) incomingLive.remove(incomingLive.minByOrNull { it.sentAt })
            }
            is ChatPayload.Interest -> interests.noteTheirs(from, p.on, p.sentAt, now)
            is ChatPayload.FounderHello -> notice(from, null, NOTICE_FOUNDER_HELLO, receivedAt)
            is ChatPayload.MemberReveal -> {
                val g = group ?: return
                // Stored under "groupId:sender" with the revealed username (when any) and the
                // alias roll, for communityName and aliasSeal.
                map("reveals").put("${g.id}:$from", JSONObject().putOpt("u", p.username).put("r", p.roll))
            }
            is ChatPayload.GroupPhoto -> group?.photo = p.jpeg
            is ChatPayload.Mute -> {
                val g = group ?: return
                val card = g.community ?: return
                // Ignored unless CommunityMutes lets this sender mute that target.
                if (!CommunityMutes.mayMute(card, from, p.target)) return
                val next = CommunityMutes.apply(g.muted[p.target], p.mute, p.sentAt, now, from)
                if (next == null) g.muted.remove(p.target) else g.muted[p.target] = next
            }
            is ChatPayload.Timer -> {
                // In a group only an admin's timer counts; in a 1:1 chat either side may set it.
                if (groupId != null && group?.let { isAdmin(it, from) } != true) return
                map("timers").put(chatKey, p.seconds)
                notice(chatKey, groupId, NOTICE_TIMER + DisappearingTimers.label(p.seconds), receivedAt)
            }
            is ChatPayload.HostSettings -> { val g = group ?: return; if (isAdmin(g, from)) g.hostJoins = p.joins }
            is ChatPayload.JoinRequest -> applyJoinRequest(from, p, receivedAt)
            is ChatPayload.GroupLinkJoin -> applyLinkJoin(from, p, receivedAt)
            is ChatPayload.Leave -> {
                // Only a current member's leave counts.
                val g = group ?: return
                if (from !in g.members) return
                val card = g.community
                // A plain group computes the next roster and epoch locally and clears keyShared,
                // so our next post hands out the key again.
                if (card == null) {
                    val after = GroupMembership.afterLeave(g.chatGroup(), from)
                    g.members = after.members
                    g.epoch = after.epoch
                    g.keyShared.clear()
                } else {
                    // Communities are rotated by their owner: the owner moves the epoch and
                    // shares fresh keys; everyone else only drops the member.
                    g.members = g.members - from
                    if (card.ownerAccountId == accountId) {
                        g.epoch++
                        g.version++
                        g.keyShared.clear()
                        g.community = card.with(memberCount = g.members.size)
                        g.members.filter { it != accountId }.forEach { runCatching { shareGroupKey(g, it) } }
                    }
                }
                // The epoch at departure is kept for community roster checks.
                g.departed[from] = g.epoch
                // Named by community alias when the group has one, otherwise by display name.
                notice(g.id, g.id, NOTICE_LEFT + (communityName(g.id, from) ?: displayNameOf(from)), receivedAt)
            }
            is ChatPayload.GroupChangeNotice -> applyGroupChange(from, p.record, receivedAt)
            is ChatPayload.SenderKeyRequest -> {
                // Finds the group by id when given. Otherwise it takes the first group where the
                // asker is a member and the distribution matches; a null distribution matches any
                // such group.
                val g = p.groupId?.toString()?.let { groups[it] } ?: groups.values.firstOrNull {
                    from in it.members && (p.distributionId == null || it.chatGroup().distributionId == p.distributionId)
                } ?: return
                // Only members get our key.
                if (from in g.members) runCatching { shareGroupKey(g, from) }
            }
            is ChatPayload.Sent -> Unit
            is ChatPayload.GroupKey -> applyGroupKey(from, device, p, receivedAt)
            is ChatPayload.Profile -> {
                // Profile fields are overwritten whole. A sent username only becomes a claim, and
                // the profile key is replaced only when one is sent.
                val person = person(from)
                person.displayName = p.displayName; person.pronouns = p.pronouns; person.bio = p.bio
                person.business = p.isBusiness; person.avatar = p.avatarJpeg; person.details = p.details
                person.aiHost = p.aiHost; person.sealedGroups = p.sealedGroups
                p.username?.let { person.claimedUsername = it }
                p.profileKey?.let { person.profileKey = it }
            }
            is ChatPayload.Story -> applyStory(from, p, receivedAt)
            is ChatPayload.Report -> {
                // Kept only when we moderate or administer the group; capped at the last 500.
                val g = group ?: return
                if (g.community?.isModerator(accountId) != true && !isAdmin(g, accountId)) return
                reports.add(ReportEntry(g.id, from, p.targetAuthor, p.targetSentAt, p.reason, receivedAt))
                while (reports.size > 500) reports.removeAt(0)
            }
        }
    }

    /**
     * A tombstone: it keeps the time, chat, author and delivery state and drops all content.
     */
    private fun deleted(e: ChatEntry) = ChatEntry(
        e.peerAccountId, e.outgoing, null, null, null, e.at, e.groupId, e.fromAccountId, kind = ChatEntry.DELETED,
        receivedAt = e.receivedAt, read = true, delivered = e.delivered,
    )

    /**
     * A group poll lives in the group chat; a 1:1 poll in the sender's chat.
     */
    private fun applyPoll(from: String, poll: PollPayload, receivedAt: Long, outgoing: Boolean) {
        val key = poll.groupId?.toString() ?: from
        when (poll) {
            is PollPayload.Poll -> {
                // Dedupe by author and sent time, as for messages.
                if (find(key, from, poll.sentAt) != null) return
                add(ChatEntry(
                    peerAccountId = from, outgoing = outgoing, text = PollRef.fallbackText(poll.question), imageJpeg = null,
                    caption = null, at = poll.sentAt, groupId = poll.groupId?.toString(), fromAccountId = from,
                    receivedAt = receivedAt, read = outgoing,
                    poll = PollRef(poll.question, poll.options, poll.multi, closesAt = poll.closesAt),
                ))
            }
            is PollPayload.Vote -> {
                val target = find(key, poll.targetAuthor, poll.targetSentAt) ?: return
                // A vote the poll rejects (vote returns null) is ignored.
                val next = target.poll?.vote(from, poll.choices, poll.sentAt) ?: return
                replace(target, target.with(poll = next))
            }
            is PollPayload.Close -> {
                // Only the poll's author can close it: the lookup uses the sender as author.
                val target = find(key, from, poll.targetSentAt) ?: return
                val next = target.poll?.close(poll.sentAt) ?: return
                replace(target, target.with(poll = next))
            }
        }
    }

    // ---------------------------------------------------------------- sending

    private fun now() = System.currentTimeMillis()

    /** Refuse sending to someone blocked or whose safety number changed unaccepted. */
    private fun checkSendable(peer: String) {
        // The exception messages are matched again in reasonOf, so the text of these constants
        // doubles as the reason code.
        val p = people[peer]
        if (p?.blocked == true) throw IllegalStateException(REASON_BLOCKED)
        if (p?.identityChanged == true) throw IllegalStateException(REASON_KEY_CHANGED)
    }

    /** The timer for the next message in [key]: a one-off choice, else the chat's. */
    private fun timerFor(key: String): Int? {
        // A one-off timer is used up by this call even when it is 0. A 0 result means no timer
        // (null).
        val once = nextTimers.remove(key)
        return (once ?: timer(key)).takeIf { it > 0 }
    }

    /**
     * Kept only in memory, not in the book.
     */
    private val nextTimers = ConcurrentHashMap<String, Int>()

    /**
     * Queue [plain] for [to] (a person, or a group when [group] is set) and try it at once.
     * A failure that may pass (offline, relay busy) leaves it queued; any other one is thrown.
     */
    private fun send(to: String, group: String?, plain: ByteArray, entryAt: Long, expiresAt: Long? = null) {
        // Before the first 1:1 message to a known person, our profile goes first. A peer with no
        // person record is skipped, because null is not 0L.
        if (group == null && to != accountId && people[to]?.lastProfileSentAt == 0L) runCatching { shareProfileWith(to) }
        val item = Outgoing(UUID.randomUUID().toString(), to, group, plain, entryAt, now())
        // With jitter on, the item is saved and left to a background thread; no send is tried now.
        if (sendJitter) {
            item.notBefore = now() + SendJitter.delayMs()
            outbox.add(item)
            changed()
            sendLater(item.notBefore - now())
            return
        }
        // Queued before trying, so a crash mid-send leaves it in the saved outbox.
        outbox.add(item)
        try {
            transmit(item, expiresAt)
            outbox.remove(item)
            markSent(item)
        } catch (e: Exception) {
            // A failure that may pass leaves the item queued with its reason. Any other failure
            // removes it, records a not-sent reason for its entry, saves, and rethrows.
            item.attempts++
            item.reason = reasonOf(e)
            if (!mayPass(e)) {
                outbox.remove(item)
                notSent[entryKey(to, group, entryAt)] = item.reason ?: "failed"
                changed()
                throw e
            }
        }
        changed()
    }

    /**
     * For example, a message to peer "abc" at 5000 gives "abc@5000"; a group uses the group id
     * instead of the peer.
     */
    private fun entryKey(to: String, group: String?, at: Long) = "${group ?: to}@$at"

    /** Why entries didn't go, by chat and time: "blocked", "too_large", "key_changed", … */
    private val notSent = ConcurrentHashMap<String, String>()

    private fun transmit(item: Outgoing, expiresAt: Long?) {
        if (item.group != null) {
            // A group we no longer hold throws, and that failure does not pass.
            val g = groups[item.group] ?: throw IllegalStateException("not in this group")
            deliverToGroup(g, item.plain, expiresAt)
        } else {
            checkSendable(item.to)
            // While the new-account limit holds for this peer, sending stops with a 429.
            if (dayOne.holds(item.to)) throw RelayException(429, "new_account_limit")
            try {
                val key = people[item.to]?.profileKey
                // Sealed only when not forced identified, the peer's profile key is known, sealed
                // sender is on, and the peer has no linked-device sessions (a sealed send reaches
                // device 1 only).
                if (!item.identified && key != null && sealedSenderEnabled() && store.getSubDeviceSessions(item.to).isEmpty()) {
                    deliverSealed(item.to, item.plain, key, expiresAt)
                } else {
                    deliver(item.to, item.plain, expiresAt)
                    settings.put("lastSentSealed", false)
                }
            } catch (e: NewAccountLimitException) {
                // The limit and its end are noted so later sends stop early through dayOne.holds.
                dayOne.note(item.to, e.limit, e.until)
                throw e
            }
            // Only after a 1:1 send succeeded do our other devices get a copy.
            ChatPayload.decode(item.plain)?.let { syncToOwnDevices(it, item.to) }
        }
    }

    /** The relay's delivery certificate, fetched again a while before it runs out. */
    private var certificate: Pair<SenderCertificate, Long>? = null

    /**
     * The cached certificate is reused while more than CERTIFICATE_MARGIN_MS (one hour) of it
     * remains.
     */
    private fun senderCertificate(): SenderCertificate {
        certificate?.let { (cert, expires) -> if (expires - now() > CERTIFICATE_MARGIN_MS) return cert }
        return relay.senderCertificate().also { certificate = it }.first
    }

    /**
     * Send [plain] to [peer] without our account id on it: sealed under the relay's certificate and
     * handed over with their access key. A Loft that refuses it leaves the message waiting, so the
     * user can choose to send it the normal way ([sendWaitingTheNormalWay]).
     */
    private fun deliverSealed(peer: String, plain: ByteArray, profileKey: ByteArray, expiresAt: Long?) {
        // Encrypted for the peer's device 1 only.
        val message = encryptFor(peer, 1, plain)
        val sealed = sealedCrypto.seal(addressOf(peer, 1), message.envelope, senderCertificate())
        try {
            relay.sendSealed(peer, UnidentifiedAccess.accessKey(profileKey), sealed, expiresAt)
        } catch (e: RelayException) {
            // 401 or 403 become SealedRefused. mayPass keeps the item, but flushOutbox skips it
            // until it is marked identified.
            if (e.status == 401 || e.status == 403) throw SealedRefused()
            throw e
        }
        settings.put("lastSentSealed", true)
        lastHomeAnswerAt = now()
    }

    private class SealedRefused : IllegalStateException("Their Loft refused sealed delivery.")

    /**
     * Clears any not-sent marker. Group entries count as delivered once sent; 1:1 entries wait for
     * a receipt to set delivered.
     */
    private fun markSent(item: Outgoing) {
        notSent.remove(entryKey(item.to, item.group, item.entryAt))
        val key = item.group ?: item.to
        chats[key] = chatOf(key).map { e ->
            if (e.outgoing && e.at == item.entryAt && e.group() == item.group) e.with(delivered = item.group != null || e.delivered) else e
        }
    }

    private fun ChatEntry.group() = groupId

    /**
     * The order matters: SealedRefused comes first, then the message texts from checkSendable,
     * then the new-account limit, then relay statuses. Other relay codes are cut to 40 characters.
     */
    private fun reasonOf(e: Exception): String = when {
        e is SealedRefused -> SEALED_REFUSED
        e is KeyChanged || e.message == REASON_KEY_CHANGED -> "key_changed"
        e.message == REASON_BLOCKED -> "blocked"
        e is NewAccountLimitException || (e is RelayException && e.code == "new_account_limit") -> "new_account_limit"
        e is RelayException && e.status == 413 -> "too_large"
        e is RelayException && e.status == 404 -> "not_found"
        e is RelayException -> e.code.take(40)
        e is IOException -> "offline"
        else -> "failed"
    }

    /** Whether a failed send may go later on its own. */
    private fun mayPass(e: Exception): Boolean = e is IOException || e is SealedRefused ||
        e is RelayException && (e.status >= 500 || e.status == 429 || e.code == "new_account_limit" || e.status == 0)

    /** Send what a jittered or failed send left queued, once its time has come. */
    private fun sendLater(delayMs: Long) {
        // One daemon thread per delayed send. It sleeps, takes SignalMessaging's lock through
        // runBlocking, flushes unless the account closed, and then calls onDelayedSendDone whether
        // or not the flush worked.
        val held = this
        Thread({
            Thread.sleep(delayMs.coerceAtLeast(0))
            runCatching {
                kotlinx.coroutines.runBlocking {
                    com.renvotro.midnightmessenger.signal.SignalMessaging.lock.withLock { if (!held.closed) held.flushOutbox() }
                }
            }
            held.onDelayedSendDone?.invoke()
        }, "delayed-send").apply { isDaemon = true }.start()
    }

    /** Send what waits in the outbox; how many went. */
    fun flushOutbox(): Int {
        // Items go oldest queuedAt first. Ones not yet due, and sealed-refused ones not marked
        // identified, are skipped.
        if (outbox.isEmpty()) return 0
        val started = now()
        diagnostics.started(started)
        var sent = 0
        var skipped = 0
        var stop = FlushStop.DONE
        for (item in outbox.sortedBy { it.queuedAt }) {
            if (item.notBefore > now()) continue
            if (item.reason == SEALED_REFUSED && !item.identified) continue
            try {
                transmit(item, null)
                outbox.remove(item)
                markSent(item)
                sent++
            } catch (e: Exception) {
                item.attempts++
                item.reason = reasonOf(e)
                // A failure that will not pass drops just that item and the loop goes on.
                if (!mayPass(e)) {
                    outbox.remove(item)
                    notSent[entryKey(item.to, item.group, item.entryAt)] = item.reason ?: "failed"
                    skipped++
                } else {
                    // A failure that may pass stops the whole flush, so later items wait for the
                    // next one; the kind of failure becomes the stop reason.
                    stop = when {
                        e is IOException -> FlushStop.NETWORK
                        e is AccountMovedException -> FlushStop.MOVED
                        item.reason == "new_account_limit" -> FlushStop.DAY_ONE
                        e is RelayException && e.status == 401 -> FlushStop.SIGNED_OUT
                        else -> FlushStop.RELAY_BUSY
                    }
                    // Only a network error or a 5xx counts as the relay being down.
                    relayDown = e is IOException || (e is RelayException && e.status >= 500)
                    break
                }
            }
        }
        lastStop = stop
        // Diagnostics get the first reason still queued and how many items were dropped.
        diagnostics.ended(now(), stop, outbox.firstOrNull { it.reason != null }?.reason, skipped)
        // Saves only when something went or the flush stopped early.
        if (sent > 0 || stop != FlushStop.DONE) changed()
        return sent
    }

    /** Long-poll the relay up to [seconds] for waiting mail. */
    fun waitForMail(seconds: Int): Boolean =
        (if (sealedSenderEnabled()) relay.waitForMailWithSealed(seconds) else relay.waitForMail(seconds)).also {
            // Any answer from the long poll clears relayDown.
            lastHomeAnswerAt = now()
            relayDown = false
        }

    /**
     * Recent means within the last 120 seconds.
     */
    fun homeAnsweredRecently(): Boolean = now() - lastHomeAnswerAt < 120_000L

    fun sendHealth(): SendHealth = SendHealth(outbox.size, lastStop, dayOne.holdsAll(), relayDown)

    fun outboxDiagnosticsLine(): String = diagnostics.line(outbox.size, outbox.minOfOrNull { it.queuedAt }, now())

    /**
     * An entry is queued when an outbox item has its time and chat key.
     */
    fun isQueued(entry: ChatEntry): Boolean = entry.outgoing &&
        outbox.any { it.entryAt == entry.at && (it.group ?: it.to) == keyOf(entry) }

    /**
     * Incoming entries never have a reason.
     */
    fun notSentReason(entry: ChatEntry): String? =
        if (!entry.outgoing) null else notSent[entryKey(entry.peerAccountId, entry.groupId, entry.at)]

    fun notSentIn(peer: String): List<ChatEntry> = chatOf(peer).filter { notSentReason(it) != null }.sortedWith(NotSentInComparator())

    /**
     * Blocked and too-large sends can't be retried. A key change can be retried only after the new
     * key was accepted.
     */
    fun canSendAgain(entry: ChatEntry): Boolean {
        val reason = notSentReason(entry) ?: return false
        return reason != "blocked" && reason != "too_large" && !(reason == "key_changed" && people[entry.peerAccountId]?.identityChanged == true)
    }

    /** Send a not-sent entry again, as it was. */
    fun sendAgain(entry: ChatEntry) {
        // The payload is rebuilt from the stored entry with the same time, so markSent finds the
        // entry again.
        val key = keyOf(entry)
        val payload = resendPayload(entry) ?: throw IllegalStateException("this message can't be sent again")
        notSent.remove(entryKey(entry.peerAccountId, entry.groupId, entry.at))
        // A group entry is sent to the group id; a 1:1 entry to its peer.
        send(if (entry.groupId != null) key else entry.peerAccountId, entry.groupId, payload, entry.at)
    }

    fun sendAllAgain(peer: String) {
        // Every retryable entry is tried, and only the last failure is thrown.
        var failure: Exception? = null
        notSentIn(peer).filter(::canSendAgain).forEach { runCatching { sendAgain(it) }.onFailure { failure = it as? Exception } }
        failure?.let { throw it }
    }

    /** The payload a stored outgoing entry was sent as. */
    private fun resendPayload(e: ChatEntry): ByteArray? {
        // Tried in this order: sticker, attachment (needs kept keys), image, text. Anything else
        // can't be re-sent. Timers and view-once flags are not rebuilt, except a read-once text's
        // flag.
        val gid = e.groupId?.let(UUID::fromString)
        val payload: ChatPayload = when {
            e.sticker != null -> ChatPayload.Sticker(e.sticker, e.at, gid)
            e.attachment != null -> {
                val k = attachmentKeys[e.attachment.id] ?: return null
                ChatPayload.Attachment(e.attachment.id, unb64(k.getString("k")), unb64(k.getString("d")), e.attachment.mime,
                    e.attachment.size, e.caption, e.attachment.thumbnailJpeg, e.attachment.durationMs, e.at, gid, name = e.attachment.name)
            }
            e.imageJpeg != null -> ChatPayload.Image(e.imageJpeg, e.caption, e.at, gid)
            e.text != null -> ChatPayload.Text(e.text, e.at, gid, quote = e.quote, preview = e.preview, effect = e.effect,
                seal = e.sealedUntil, once = e.onceText)
            else -> return null
        }
        return payload.encode()
    }

    /** Send the oldest message waiting for [peer] straight to our Loft, past Loft Hop. */
    fun sendNextDirectly(peer: String) {
        // Only the oldest 1:1 item for this peer, sent at once through LoftHopTransport.directly.
        // A failure leaves it queued and due.
        val next = outbox.filter { it.to == peer && it.group == null }.minByOrNull { it.queuedAt }
            ?: throw IllegalStateException("Nothing is waiting for this chat.")
        next.notBefore = 0
        LoftHopTransport.directly { transmit(next, null) }
        outbox.remove(next)
        markSent(next)
        changed()
    }

    fun sendWaitingTheNormalWay(peer: String) {
        // Every 1:1 item for the peer is forced identified and due, then the whole outbox is
        // flushed.
        outbox.filter { it.to == peer && it.group == null }.forEach { it.identified = true; it.notBefore = 0 }
        flushOutbox()
    }

    /** Fetch our mail once straight from our Loft, past Loft Hop; the new incoming entries. */
    fun checkDirectlyOnce(): List<ChatEntry> = LoftHopTransport.directly { sync() }

    // ---------------------------------------------------------------- one-to-one messages

    fun sendText(
        peer: String,
        text: String,
        replyTo: ChatEntry?,
        preview: LinkPreview?,
        effect: MessageEffect?,
        mark: TranslationMark?,
        sendOriginal: Boolean,
        disappearKeep: Boolean,
        expiresInSeconds: Long?,
    ) {
        // Blank text is refused before anything changes.
        require(text.isNotBlank()) { "Type a message first." }
        checkSendable(peer)
        val at = now()
        // An explicit timer must be one of TIMER_CHOICES and positive, else the message has none.
        // disappearKeep also means none. Only with neither does the chat's timer (or a one-off)
        // apply.
        val seconds = when {
            expiresInSeconds != null -> expiresInSeconds.toInt().takeIf { it in ChatPayload.TIMER_CHOICES && it > 0 }
            disappearKeep -> null
            else -> timerFor(peer)
        }
        // The quote names the replied entry's author and time with a short snippet.
        val quote = replyTo?.let { Quote(it.author(accountId), it.at, it.snippet()) }
        val payload = ChatPayload.Text(text, at, expires = seconds, quote = quote, preview = preview, effect = effect,
            translated = mark?.forWire(sendOriginal))
        // Writing to someone accepts them.
        person(peer).accepted = true
        // The local entry keeps the full translation mark; the wire copy gets
        // mark.forWire(sendOriginal).
        entryFor(peer, accountId, payload, at, outgoing = true)?.let { add(it.with(translated = mark)) }
        // The entry is added before sending, so a failure leaves a visible entry with a not-sent
        // reason or queued state.
        send(peer, null, payload.encode(), at)
    }

    fun sendMedia(peer: String, media: PreparedMedia, caption: String?, once: Boolean, disappearAfter: Int?) {
        checkSendable(peer)
        val at = now()
        // Unlike sendText, an invalid explicit timer falls back to the chat's timer.
        val seconds = disappearAfter?.takeIf { it in ChatPayload.TIMER_CHOICES && it > 0 } ?: timerFor(peer)
        // The upload happens before any entry exists, so a failed upload leaves nothing in the
        // chat.
        val payload = upload(media, caption, at, null, seconds, once)
        person(peer).accepted = true
        entryFor(peer, accountId, payload, at, outgoing = true)?.let(::add)
        send(peer, null, payload.encode(), at)
    }

    /** A 1:1 midnight letter, sealed until [sealUntil]; letters carry no timer. */
    fun sendLetter(peer: String, text: String, sealUntil: Long) {
        require(text.isNotBlank()) { "Type a message first." }
        checkSendable(peer)
        val at = now()
        // The opening time must pass MidnightLetters.isValid, checked against the send time.
        require(MidnightLetters.isValid(sealUntil, at)) { "Pick an opening time ahead." }
        val payload = ChatPayload.Text(text, at, seal = sealUntil)
        person(peer).accepted = true
        entryFor(peer, accountId, payload, at, outgoing = true)?.let(::add)
        send(peer, null, payload.encode(), at)
    }

    /** A 1:1 read-once text. */
    fun sendReadOnce(peer: String, text: String) {
        require(text.isNotBlank()) { "Type a message first." }
        checkSendable(peer)
        val at = now()
        // A read-once text still follows the chat's timer.
        val payload = ChatPayload.Text(text, at, expires = timerFor(peer), once = true)
        person(peer).accepted = true
        entryFor(peer, accountId, payload, at, outgoing = true)?.let(::add)
        send(peer, null, payload.encode(), at)
    }

    /** Mark an incoming letter whose seal broke as opened, so it shows its text from then on. */
    fun openLetter(entry: ChatEntry) {
        // Looks up the current stored entry, since the caller's copy may be stale.
        val current = find(keyOf(entry), entry.author(accountId), entry.at) ?: throw IllegalStateException("This letter is gone.")
        val until = current.sealedUntil ?: throw IllegalStateException("not a letter")
        check(now() >= until) { "This letter is still sealed." }
        if (current.letterOpened) return
        replace(current, current.with(letterOpened = true))
        changed()
    }

    /**
     * Open an incoming view-once entry its one time: its bytes and mime (the words as text/plain
     * for a read-once text), erasing it as opened; null when it can no longer be opened.
     */
    fun openViewOnce(entry: ChatEntry): Pair<ByteArray, String>? {
        // Only an incoming, still-unopened view-once entry within ONCE_EXPIRY_MS of its send time
        // can be opened; everything else returns null.
        val current = find(keyOf(entry), entry.author(accountId), entry.at)
            ?.takeIf { !it.outgoing && it.once == ChatEntry.ONCE_UNOPENED && now() - it.at <= ChatEntry.ONCE_EXPIRY_MS } ?: return null
        val attachment = current.attachment
        val media = when {
            // A read-once text comes back as its UTF-8 bytes.
            current.onceText -> current.text?.let { it.toByteArray(Charsets.UTF_8) to ViewOnceText.MIME }
            attachment != null -> attachmentBytes(attachment.id)?.let { it to attachment.mime }
            else -> current.imageJpeg?.let { it to "image/jpeg" }
        } ?: return null
        // The entry is erased as opened before the bytes are returned.
        replace(current, current.erasedViewOnce(ChatEntry.ONCE_OPENED))
        if (attachment != null) {
            // Its key and kept copies go too, so it can't be opened again.
            attachmentKeys.remove(attachment.id)
            synchronized(attachmentCache) { attachmentCache.remove(attachment.id) }
            blobFile(ATTACHMENTS_DIR, attachment.id).delete()
            blobFile(MESH_DIR, attachment.id).delete()
        }
        changed()
        return media
    }

    /** Encrypt and park [media] on the relay; the payload that points at it. */
    private fun upload(media: PreparedMedia, caption: String?, at: Long, group: UUID?, seconds: Int?, once: Boolean): ChatPayload.Attachment {
        // The size limit is checked on the raw bytes, before stripping and padding.
        if (media.bytes.size > MAX_ATTACHMENT) throw RelayException(413, "too_large")
        // JPEG metadata is stripped before sealing; other types go as they are.
        val bytes = if (media.mime == "image/jpeg") JpegMetadata.strip(media.bytes) else media.bytes
        val sealed = AttachmentCrypto.seal(AttachmentPadding.pad(bytes))
        // With a timer, the relay gets an expiry hint so it can drop the blob.
        val expiresAt = seconds?.let { DisappearingTimers.relayExpiryHint(at, it) }
        val id = relay.uploadAttachment(sealed.blob, expiresAt, once)
        // s is the size before padding, which attachmentBytes needs to unpad.
        attachmentKeys[id] = JSONObject().put("k", b64(sealed.key)).put("d", b64(sealed.digest)).put("s", bytes.size.toLong()).put("m", media.mime)
        return ChatPayload.Attachment(id, sealed.key, sealed.digest, media.mime, bytes.size.toLong(), caption?.takeIf { it.isNotBlank() },
            media.thumbnailJpeg, media.durationMs, at, group, seconds, once, name = media.name)
    }

    /**
     * An access-ordered LinkedHashMap, so the least recently read of more than 12 entries is
     * evicted. It is guarded by synchronized because screens read it off the lock.
     */
    private val attachmentCache = object : LinkedHashMap<String, ByteArray>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>?) = size > 12
    }

    /** The decrypted bytes of an attachment, fetched from the relay once and kept a while. */
    fun attachmentBytes(id: String): ByteArray? {
        // Cached plaintext comes back without touching disk or relay.
        synchronized(attachmentCache) { attachmentCache[id]?.let { return it } }
        // No kept keys means the attachment can't be opened.
        val keys = attachmentKeys[id] ?: return null
        // A mesh-delivered copy wins, then a kept download, then the relay.
        val kept = blobFile(MESH_DIR, id).takeIf { it.isFile } ?: blobFile(ATTACHMENTS_DIR, id).takeIf { it.isFile }
        val blob = kept?.readBytes() ?: relay.downloadAttachment(id).also { fetched ->
            // The sealed copy is kept, so showing it again needs no download.
            runCatching { blobFile(ATTACHMENTS_DIR, id).apply { parentFile?.mkdirs() }.writeBytes(fetched) }
        }
        val opened = AttachmentCrypto.open(blob, unb64(keys.getString("k")), unb64(keys.getString("d")))
        // The digest is checked by AttachmentCrypto.open, then the padding is cut to the kept
        // size.
        val plain = AttachmentPadding.unpad(opened, keys.getLong("s"))
        synchronized(attachmentCache) { attachmentCache[id] = plain }
        return plain
    }

    fun sendSticker(peer: String, stickerId: String) {
        checkSendable(peer)
        val at = now()
        val payload = ChatPayload.Sticker(stickerId, at, expires = timerFor(peer))
        entryFor(peer, accountId, payload, at, outgoing = true)?.let(::add)
        send(peer, null, payload.encode(), at)
    }

    fun sendPoll(peer: String?, groupId: String?, question: String, options: List<String>, multi: Boolean, closeAt: Long?, effect: MessageEffect?) {
        // Without a group id the peer must be given (peer!!).
        if (groupId != null) checkGroupSendable(requireGroup(groupId)) else checkSendable(peer!!)
        val at = now()
        val gid = groupId?.let(UUID::fromString)
        // Options are trimmed and blank ones dropped.
        val poll = PollPayload.Poll(question.trim(), options.map { it.trim() }.filter { it.isNotEmpty() }, multi, at, gid, closesAt = closeAt)
        val me = accountId
        add(ChatEntry(peerAccountId = if (groupId != null) me else peer!!, outgoing = true, text = PollRef.fallbackText(poll.question),
            imageJpeg = null, caption = null, at = at, groupId = groupId, fromAccountId = me, read = true, effect = effect,
            poll = PollRef(poll.question, poll.options, poll.multi, closesAt = poll.closesAt)))
        // A group poll is queued under the group id like other group posts.
        if (groupId != null) send(groupId, groupId, poll.encode(), at) else send(peer!!, null, poll.encode(), at)
    }

    fun votePoll(entry: ChatEntry, choices: Set<Int>) {
        val poll = entry.poll ?: throw IllegalStateException("not a poll")
        val author = entry.author(accountId)
        val at = now()
        val list = choices.sorted()
        // The vote is checked against the poll first; a rejected vote throws before anything
        // changes.
        val next = poll.vote(accountId, list, at) ?: throw IllegalStateException("This poll doesn't take that vote.")
        replace(entry, entry.with(poll = next))
        val vote = PollPayload.Vote(author, entry.at, list, at, entry.groupId?.let(UUID::fromString))
        // The vote goes straight out through sendTo, with no outbox and no retry.
        sendTo(entry, vote.encode(), at)
    }

    fun canClosePoll(entry: ChatEntry): Boolean = entry.poll != null && entry.outgoing && !entry.poll.closed

    fun closePoll(entry: ChatEntry) {
        val poll = entry.poll ?: throw IllegalStateException("not a poll")
        check(entry.outgoing) { "Only the person who asked can close this poll." }
        val at = now()
        // If close returns null the poll is kept as it was.
        replace(entry, entry.with(poll = poll.close(at) ?: poll))
        sendTo(entry, PollPayload.Close(entry.at, at, entry.groupId?.let(UUID::fromString)).encode(), at)
    }

    /** Send [plain] to the chat [entry] is in, without adding an entry. */
    private fun sendTo(entry: ChatEntry, plain: ByteArray, at: Long) {
        // Sends at once without the outbox. A failure reaches the caller after the local change
        // was already applied.
        if (entry.groupId != null) {
            val g = groups[entry.groupId] ?: throw IllegalStateException("not in this group")
            deliverToGroup(g, plain)
        } else {
            checkSendable(entry.peerAccountId)
            deliver(entry.peerAccountId, plain)
        }
        // Saves only when delivery returned.
        changed()
    }

    fun editMessage(target: ChatEntry, text: String) {
        check(canEdit(target)) { "This message can't be edited any more." }
        val at = now()
        replace(target, target.with(text = text, edited = true))
        sendTo(target, ChatPayload.Edit(target.at, text, at, target.groupId?.let(UUID::fromString)).encode(), at)
    }

    /**
     * Own plain-text messages within EDIT_WINDOW_MS (24 hours) can be edited; polls and view-once
     * can't.
     */
    fun canEdit(entry: ChatEntry): Boolean = entry.outgoing && entry.kind == ChatEntry.MESSAGE && entry.text != null &&
        entry.poll == null && !entry.isViewOnce && now() - entry.at < EDIT_WINDOW_MS

    fun sendTyping(peer: String, started: Boolean) {
        // Nothing goes out when typing indicators are off, the peer is blocked, or the chat is not
        // accepted. For a group id, isAccepted holds once the group chat has one of our own
        // entries.
        if (!typingIndicatorsEnabled() || people[peer]?.blocked == true || !isAccepted(peer)) return
        if (groups.containsKey(peer)) {
            // Typing goes to each member 1:1 (never under the group's key), as GroupChangeNotice does.
            val typing = ChatPayload.GroupTyping(UUID.fromString(peer), started, now()).encode()
            // Non-blocked members other than us each get a copy; failures are ignored.
            groups[peer]?.members?.filter { it != accountId && people[it]?.blocked != true }?.forEach { runCatching { deliver(it, typing, control = true) } }
        } else {
            runCatching { deliver(peer, ChatPayload.Typing(started, now()).encode(), control = true) }
        }
    }

    fun sendDraft(draft: ChatPayload.DraftSync) {
        // Drafts are only synced when another device of ours exists.
        if (linkedDeviceIds().isEmpty()) return
        deliver(accountId, draft.encode())
    }

    fun react(entry: ChatEntry, emoji: String?) {
        // Applied locally first, then sent; a null emoji removes our reaction.
        val at = now()
        val next = entry.reactions.toMutableMap()
        if (emoji == null) next.remove(accountId) else next[accountId] = emoji
        replace(entry, entry.with(reactions = next))
        sendTo(entry, ChatPayload.Reaction(entry.author(accountId), entry.at, emoji, at, entry.groupId?.let(UUID::fromString)).encode(), at)
    }

    /**
     * Local only: it also forgets the entry's queued send and not-sent marker, and reports whether
     * the chat got shorter.
     */
    fun deleteForMe(entry: ChatEntry): Boolean {
        val key = keyOf(entry)
        val before = chatOf(key).size
        drop(entry)
        notSent.remove(entryKey(entry.peerAccountId, entry.groupId, entry.at))
        outbox.removeAll { it.entryAt == entry.at && (it.group ?: it.to) == key }
        changed()
        return chatOf(key).size < before
    }

    /**
     * Our own message within DELETE_WINDOW_MS (24 hours), or any message in a group where we
     * moderate.
     */
    fun canDeleteForEveryone(entry: ChatEntry): Boolean =
        entry.kind == ChatEntry.MESSAGE && (entry.outgoing && now() - entry.at < DELETE_WINDOW_MS ||
            entry.groupId?.let { g -> groups[g]?.let { isModerator(it, accountId) } } == true)

    fun deleteForEveryone(entry: ChatEntry) {
        check(canDeleteForEveryone(entry)) { "This message can't be deleted for everyone any more." }
        val at = now()
        replace(entry, deleted(entry))
        sendTo(entry, ChatPayload.Delete(entry.author(accountId), entry.at, at, entry.groupId?.let(UUID::fromString)).encode(), at)
    }

    /**
     * Only incoming posts in a community can be reported to its moderators.
     */
    fun canReport(entry: ChatEntry): Boolean = !entry.outgoing && entry.kind == ChatEntry.MESSAGE && entry.groupId != null &&
        groups[entry.groupId]?.community != null

    /**
     * Ourselves and official accounts can't be blocked or reported.
     */
    fun canBlockOrReport(target: String): Boolean = target != accountId && people[target]?.official != true

    /**
     * Report a message: a community post goes to the community's moderators; anything else goes,
     * as a safety report with the last messages of its author, to the official safety account.
     */
    fun report(entry: ChatEntry, reason: String?) {
        val author = entry.author(accountId)
        check(author != accountId) { "You can't report your own message." }
        val card = entry.groupId?.let { groups[it] }?.community
        if (card != null) {
            // A community report is sent to the owner and moderators, except ourselves, with the
            // reason cut to 200 characters.
            val payload = ChatPayload.Report(UUID.fromString(entry.groupId), author, entry.at, reason?.take(200), now()).encode()
            (listOf(card.ownerAccountId) + card.admins).distinct().filter { it != accountId }.forEach { deliver(it, payload) }
            changed()
            return
        }
        // The safety account is found by its username, with the previous one as fallback.
        val official = relay.lookup(SafetyReport.OFFICIAL_USERNAME)
            ?: relay.lookup(SafetyReport.PREVIOUS_OFFICIAL_USERNAME)
            ?: throw IllegalStateException("The safety team can't be reached right now.")
        // The reason matches a known reason by id or by title ignoring case. Anything else becomes
        // OTHER with the typed text attached.
        val picked = SafetyReport.Reason.entries.firstOrNull { it.id == reason || it.title.equals(reason, true) }
        // Candidates come from the chat the entry is in.
        val messages = SafetyReport.candidates(chatOf(entry.groupId ?: author), author)
            .map { SafetyReport.message(it, people[author]?.username ?: author.take(8)) }
        val text = SafetyReport.text(picked ?: SafetyReport.Reason.OTHER, people[author]?.username, author, messages,
            if (picked == null) reason else null)
        val at = now()
        // Sent straight to the safety account: no entry is added and nothing is queued.
        deliver(official.accountId, ChatPayload.Text(text, at).encode())
        changed()
    }

    fun pinMessage(entry: ChatEntry, pin: Boolean) {
        // Only group messages can be pinned.
        val g = entry.groupId?.let { groups[it] } ?: throw IllegalStateException("Only group messages can be pinned.")
        check(canPin(entry)) { "Only admins can pin messages here." }
        val at = now()
        g.pinned = if (pin) entry.author(accountId) to entry.at else null
        deliverToGroup(g, ChatPayload.Pin(entry.author(accountId), entry.at, pin, at, UUID.fromString(g.id)).encode())
        changed()
    }

    /**
     * In a plain group any member may pin; in a community only moderators.
     */
    fun canPin(entry: ChatEntry): Boolean = entry.kind == ChatEntry.MESSAGE &&
        entry.groupId?.let { groups[it] }?.let { g -> g.community == null || isModerator(g, accountId) } == true

    /**
     * Null when nothing is pinned or the pinned post is no longer in the chat.
     */
    fun pinnedMessage(groupId: String): ChatEntry? = groups[groupId]?.pinned?.let { (author, at) -> find(groupId, author, at) }

    /**
     * Incoming posts from someone we blocked.
     */
    fun collapsesAsBlocked(entry: ChatEntry): Boolean = !entry.outgoing && people[entry.author(accountId)]?.blocked == true

    /**
     * True while a community mute of the author covers the time the post arrived (or its send
     * time).
     */
    fun hiddenPendingReview(entry: ChatEntry): Boolean {
        val g = entry.groupId?.let { groups[it] } ?: return false
        return CommunityMutes.hides(g.muted[entry.author(accountId)], entry.receivedAt ?: entry.at)
    }

    /** Mark incoming messages in a chat as seen on screen (sends read receipts where allowed). */
    fun markSeen(key: String) {
        // Delegates to markRead.
        markRead(key)
    }

    /** Mark what [key]'s chat holds as read: start read timers, send read receipts. */
    fun markRead(key: String) {
        // Only incoming unread messages count; notices and our own entries are left alone.
        val at = now()
        val list = chatOf(key)
        val unread = list.filter { !it.outgoing && !it.read && it.kind == ChatEntry.MESSAGE }
        if (unread.isEmpty()) return
        // A read timer starts at the read time: expiresAt comes from DisappearingTimers.afterRead.
        // Without a timer, expiresAt is kept.
        chats[key] = list.map { e ->
            if (e.outgoing || e.read || e.kind != ChatEntry.MESSAGE) e
            else e.with(read = true, readAt = at, expiresAt = if (e.readTimer > 0) DisappearingTimers.afterRead(at, e.readTimer, null) else e.expiresAt)
        }
        // Read receipts go only for 1:1 chats, when this person's choice, or the default, allows
        // them.
        if (!groups.containsKey(key) && readReceiptsFor(key)) {
            runCatching { deliver(key, ChatPayload.Receipt(unread.map { it.at }, at, read = true).encode(), control = true) }
        }
        changed()
    }

    /**
     * The person's own choice wins; null falls back to the global setting.
     */
    private fun readReceiptsFor(peer: String): Boolean = people[peer]?.readReceipts ?: readReceiptsEnabled()

    fun setReadReceiptsFor(peer: String, on: Boolean?) {
        person(peer).readReceipts = on
        changed()
    }

    /** [peer]'s own read-receipts choice; null follows the default. */
    fun readReceiptsChoice(peer: String): Boolean? = people[peer]?.readReceipts

    /** Drop entries whose timer ran out, and view-once media past its time. */
    private fun expireEntries() {
        // Runs at each sync, with a single clock reading for every check.
        val at = now()
        for ((key, list) in chats) {
            val kept = list.filter { e -> e.expiresAt == null || e.expiresAt > at }.map { e ->
                if (e.once == ChatEntry.ONCE_UNOPENED && at - e.at > ChatEntry.ONCE_EXPIRY_MS) e.erasedViewOnce(ChatEntry.ONCE_EXPIRED) else e
            }
            // A chat's list is replaced only when something was dropped or erased; unchanged chats
            // keep their list object.
            if (kept.size != list.size || kept.zip(list).any { (a, b) -> a !== b }) chats[key] = kept
        }
        storyItems.removeAll { Stories.isExpired(it.sentAt, it.receivedAt, at, it.lifetimeHours) }
        incomingLive.removeAll { it.isGone(at) }
    }

    // ---------------------------------------------------------------- reading

    fun contact(id: String): Contact? = people[id]?.contact()

    /**
     * Accepted, non-blocked people other than us, sorted case-insensitively by name, then
     * username, then id.
     */
    fun contactList(): List<Contact> = people.values.filter { it.accountId != accountId && it.accepted && !it.blocked }
        .map { it.contact() }.sortedBy { (it.displayName ?: it.username ?: it.accountId).lowercase() }

    fun blockedList(): List<Contact> = people.values.filter { it.blocked }.map { it.contact() }

    /**
     * For ourselves: profile name, then username, then the first 8 characters of the id. For
     * others: display name, display username, username, then the id prefix.
     */
    fun displayNameOf(id: String): String = if (id == accountId) profile.displayName.ifBlank { username() ?: id.take(8) }
    else people[id]?.let { it.displayName ?: it.displayUsername ?: it.username } ?: id.take(8)

    fun acceptedPeople(): List<String> = people.values.filter { it.accepted && !it.blocked && it.accountId != accountId }.map { it.accountId }

    /**
     * Also true when we ever sent into that chat.
     */
    fun isAccepted(id: String): Boolean = people[id]?.accepted == true || chatOf(id).any { it.outgoing }

    fun isBlocked(id: String): Boolean = people[id]?.blocked == true

    fun isOfficial(id: String): Boolean = people[id]?.official == true

    /**
     * Others show online only while our own presence is on.
     */
    fun isOnlineNow(id: String): Boolean = presenceEnabled() && Presence.shown(false, people[id]?.onlineUntil, now())

    /**
     * The latest entry of each 1:1 chat, skipping groups, empty chats and blocked peers. An
     * unknown peer gets a bare contact.
     */
    fun inbox(): List<Pair<Contact, ChatEntry>> = chats.entries
        .filter { (key, list) -> !groups.containsKey(key) && list.isNotEmpty() && people[key]?.blocked != true }
        .map { (key, list) -> (people[key]?.contact() ?: Contact(key, null, null, null, false, null)) to list.last() }
        .sortedWith(LatestPerPeerComparator())

    /**
     * Groups we have left are not listed.
     */
    fun groupInbox(): List<Pair<ChatGroup, ChatEntry?>> = groups.values.filter { !it.left }
        .map { it.chatGroup() to chatOf(it.id).lastOrNull() }.sortedWith(GroupInboxComparator())

    /**
     * Expired entries are filtered at read time too, since expireEntries only runs during sync.
     */
    fun conversation(peer: String): List<ChatEntry> = chatOf(peer).filter { it.expiresAt == null || it.expiresAt > now() }

    fun groupConversation(groupId: String): List<ChatEntry> = conversation(groupId)

    /**
     * Case-insensitive over text, caption and attachment name. View-once and sealed letters are
     * left out; the result is the 200 newest matches.
     */
    fun search(query: String): List<ChatEntry> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        return chats.values.flatten().filter { e ->
            e.kind == ChatEntry.MESSAGE && !e.isViewOnce && !e.isSealedLetter &&
                ((e.text?.contains(q, true) == true) || (e.caption?.contains(q, true) == true) ||
                    (e.attachment?.name?.contains(q, true) == true))
        }.sortedByDescending { it.at }.take(200)
    }

    fun group(id: String): ChatGroup? = groups[id]?.takeIf { !it.left }?.chatGroup()

    fun allGroups(): List<ChatGroup> = groups.values.filter { !it.left }.map { it.chatGroup() }

    /**
     * Notices and tombstones are not counted.
     */
    fun messageCount(): Int = chats.values.sumOf { list -> list.count { it.kind == ChatEntry.MESSAGE } }

    /**
     * -1 means muted for good; a stored time mutes until then; 0 or no key means not muted.
     */
    fun isMuted(key: String): Boolean = map("muted").optLong(key, 0L).let { it == -1L || it > now() }

    /** Mute chat [key] until [until] (epoch ms; -1 for always, 0 unmutes). */
    fun setMuted(key: String, until: Long) {
        // 0 removes the mute.
        if (until == 0L) map("muted").remove(key) else map("muted").put(key, until)
        changed()
    }

    /** Per one-to-one peer, the times of our sent and of their received messages since [sinceMs]. */
    fun oneToOneActivity(sinceMs: Long): Map<String, Pair<List<Long>, List<Long>>> = chats.entries
        .filter { !groups.containsKey(it.key) && people[it.key]?.blocked != true }
        .mapNotNull { (peer, list) ->
            val recent = list.filter { it.kind == ChatEntry.MESSAGE && it.at >= sinceMs }
            // Chats with no messages since sinceMs are left out of the map.
            if (recent.isEmpty()) null
            else peer to (recent.filter { it.outgoing }.map { it.at } to recent.filter { !it.outgoing }.map { it.at })
        }.toMap()

    /**
     * Makes sure the person exists, then marks the chat read.
     */
    fun openConversation(peer: String) {
        person(peer)
        markRead(peer)
    }

    // ---------------------------------------------------------------- group messages

    /** May we post in [g]? Broadcast communities take posts from their moderators only. */
    private fun checkGroupSendable(g: Group) {
        // An unanswered invitation can't post.
        check(!g.invited) { "Accept the invitation first." }
        val card = g.community
        if (card != null && card.broadcast) check(card.isModerator(accountId)) { "Only moderators post in this community." }
        // A member muted by the moderators can't post while the mute lasts.
        check(!CommunityMutes.hides(g.muted[accountId], now())) { "The moderators muted you here for now." }
    }

    fun sendGroupText(
        groupId: String,
        text: String,
        replyTo: ChatEntry?,
        mentionIds: List<String>,
        effect: MessageEffect?,
        translation: TranslationMark?,
        includeOriginal: Boolean,
    ) {
        require(text.isNotBlank()) { "Type a message first." }
        val g = requireGroup(groupId)
        checkGroupSendable(g)
        val at = now()
        val quote = replyTo?.let { Quote(it.author(accountId), it.at, it.snippet()) }
        // Mentions keep only current members, with duplicates removed; the chat's timer applies.
        val payload = ChatPayload.Text(text, at, UUID.fromString(groupId), timerFor(groupId), quote,
            mentionIds.filter { it in g.members }.distinct(), effect = effect, translated = translation?.forWire(includeOriginal))
        // The entry's peer is us, since group entries name their author.
        entryFor(accountId, accountId, payload, at, outgoing = true)?.let { add(it.with(translated = translation)) }
        send(groupId, groupId, payload.encode(), at)
    }

    fun sendGroupMedia(groupId: String, media: PreparedMedia, caption: String?, disappearSeconds: Int?, name: String?) {
        val g = requireGroup(groupId)
        checkGroupSendable(g)
        val at = now()
        // An invalid explicit timer falls back to the group's.
        val seconds = disappearSeconds?.takeIf { it in ChatPayload.TIMER_CHOICES && it > 0 } ?: timerFor(groupId)
        // A given name replaces the media's own; everything else is copied over.
        val named = if (name != null) PreparedMedia(media.bytes, media.mime, media.thumbnailJpeg, media.durationMs, name) else media
        val payload = upload(named, caption, at, UUID.fromString(groupId), seconds, false)
        entryFor(accountId, accountId, payload, at, outgoing = true)?.let(::add)
        send(groupId, groupId, payload.encode(), at)
    }

    fun sendGroupSticker(groupId: String, stickerId: String) {
        val g = requireGroup(groupId)
        checkGroupSendable(g)
        val at = now()
        // Group stickers follow the group's timer.
        val payload = ChatPayload.Sticker(stickerId, at, UUID.fromString(groupId), timerFor(groupId))
        entryFor(accountId, accountId, payload, at, outgoing = true)?.let(::add)
        send(groupId, groupId, payload.encode(), at)
    }

    // ---------------------------------------------------------------- groups and communities

    private fun isAdmin(g: Group, id: String): Boolean =
        id in g.admins || g.community?.isModerator(id) == true

    /**
     * Differs from isAdmin: in a community only the card's moderators count, while isAdmin also
     * accepts the group's admin list.
     */
    private fun isModerator(g: Group, id: String): Boolean = g.community?.isModerator(id) ?: (id in g.admins)

    /**
     * A group we left counts as not being in it.
     */
    private fun requireGroup(groupId: String): Group =
        groups[groupId]?.takeIf { !it.left } ?: throw IllegalStateException("You're not in this group any more.")

    private fun requireAdmin(g: Group) {
        check(isAdmin(g, accountId)) { "Only the group's admins can do that." }
    }

    /** Sign and spread a new record of the group's name, members and admins. */
    private fun publishChange(g: Group, name: String = g.name, members: List<String> = g.members, admins: List<String> = g.admins) {
        // seq is one past the current record's, starting at 1 when there is none.
        val at = now()
        val change = GroupChange(g.id, (g.record?.change?.seq ?: 0) + 1, g.epoch, accountId, at, name, members, admins)
        val signed = SignedGroupChange.sign(change, store.identity.identityKeyPair)
        // Whether the new roster drops anyone from the current one.
        val removed = change.removes(g.members)
        // Old and new members (minus us) get the notice, so people removed by this change hear of
        // it too.
        val everyone = (g.members + members).distinct().filter { it != accountId }
        // Applied locally before anything is sent.
        g.record = signed
        g.name = name
        g.admins = admins
        if (removed) {
            // A removal moves the epoch and clears keyShared, so the key is handed out again.
            g.epoch = GroupAdmin.epochAfter(g.epoch, g.members, members, g.epoch)
            g.keyShared.clear()
        }
        g.members = members
        g.version++
        val notice = ChatPayload.GroupChangeNotice(UUID.fromString(g.id), signed, at).encode()
        // Notice failures are ignored per member.
        everyone.forEach { runCatching { deliver(it, notice) } }
        // Every remaining member gets our key again, not only those without it.
        members.filter { it != accountId }.forEach { runCatching { shareGroupKey(g, it) } }
    }

    private fun applyGroupChange(from: String, record: SignedGroupChange, receivedAt: Long) {
        // A record without a change, from an unknown group, or issued by someone other than the
        // sender is ignored.
        val change = record.change ?: return
        val g = groups[change.groupId] ?: return
        if (change.issuer != from) return
        // Without a stored identity key for the issuer the record can't be checked and is dropped.
        val issuerKey = store.getIdentity(LocalSignalIdentity.addressOf(from)) ?: return
        if (!record.verify(issuerKey)) return
        // GroupAdmin.judge compares the record with the one held; only APPLY changes anything.
        when (GroupAdmin.judge(record, g.record, g.members, accountId)) {
            GroupAdmin.Verdict.APPLY -> {
                val before = g.members
                g.record = record
                g.name = change.name
                g.admins = change.admins
                g.members = change.members
                // The epoch never goes back.
                g.epoch = maxOf(g.epoch, change.epoch)
                // A roster without us means we were removed.
                if (accountId !in change.members) {
                    g.left = true
                    notice(g.id, g.id, NOTICE_REMOVED, receivedAt)
                } else if (before.any { it !in change.members }) {
                    // Someone else left the roster, so our key is shared again on the next post.
                    g.keyShared.clear()
                }
            }
            GroupAdmin.Verdict.PENDING, GroupAdmin.Verdict.IGNORE -> Unit
        }
    }

    /** Someone shared their sender key for a group: take it, and the group with it. */
    private fun applyGroupKey(from: String, device: Int, p: ChatPayload.GroupKey, receivedAt: Long) {
        val id = p.groupId.toString()
        val known = groups[id]
        // A group we left ignores keys from non-members.
        if (known != null && known.left && from !in known.members) return
        // A roster without us, from someone who runs the group: we were removed.
        if (known != null && !known.left && accountId !in p.memberAccountIds && isAdmin(known, from)) {
            // The removal is applied from the key's roster, with a notice.
            known.left = true
            known.members = p.memberAccountIds
            notice(id, id, NOTICE_REMOVED, receivedAt)
            return
        }
        // A known group ignores keys from non-members, unless it is a community whose roster in
        // this key includes us.
        if (known != null && from !in known.members && !(known.community != null && p.memberAccountIds.contains(accountId))) return
        // groupCrypto must accept the distribution from this device, or nothing else is taken from
        // the message.
        if (!groupCrypto.acceptDistribution(addressOf(from, device), p.distribution)) return
        var invitedNow = false
        // An unknown group is created here, opening straight away if we asked to join it, or as an
        // invitation otherwise.
        val g = known ?: Group(id).also {
            // A group we asked to join (by request or link) opens at once; any other is an invitation.
            val asked = map("joinAsked").has(id)
            it.invited = !asked
            it.invitedBy = from
            groups[id] = it
            if (asked) map("joinAsked").remove(id) else invitedNow = true
        }
        // Group details are taken from the key for a new group, from an admin, or from a member
        // sending a higher version.
        val fromAdmin = known == null || isAdmin(g, from) || p.version > g.version && from in g.members
        if (fromAdmin) {
            g.name = p.groupName
            g.community = p.community ?: g.community
            // For a new group or a plain group, the roster is taken from the key. In a community,
            // the owner's share and a moderator's share go through JoinAdmission, which can add
            // late additions but keeps departed and banned members out.
            g.members = when {
                known == null -> p.memberAccountIds
                g.community != null && p.community?.ownerAccountId == from ->
                    JoinAdmission.membersAfterOwnerShare(g.chatGroup(), p.memberAccountIds, p.epoch, p.community.broadcast)
                g.community != null ->
                    JoinAdmission.membersAfterModeratorShare(g.chatGroup(), from, p.memberAccountIds, p.epoch)
                        ?: (g.members + JoinAdmission.lateModeratorAdditions(g.chatGroup(), from, p.memberAccountIds, p.epoch,
                            g.departed.toList(), g.admission?.banned.orEmpty().toSet()).orEmpty())
                else -> p.memberAccountIds
            }
            // The epoch only moves up.
            g.epoch = maxOf(g.epoch, p.epoch)
            p.admission?.let { g.admission = it }
            // A newer signed record replaces ours. The admin list comes from the shared record
            // even when ours is newer.
            p.admin?.let { rec -> if (rec.newerThan(g.record)) g.record = rec; rec.change?.admins?.let { g.admins = it } }
            g.version = maxOf(g.version, p.version)
            // A new group with no admins treats the sender as its admin.
            if (known == null && g.admins.isEmpty()) g.admins = listOf(from)
        }
        // Being back in a roster clears left.
        if (accountId in g.members && g.left) g.left = false
        // Written once the community's card is in, so a community names the inviter as it names its members.
        if (invitedNow) notice(id, id, NOTICE_INVITED + (communityName(id, from) ?: displayNameOf(from)), receivedAt)
        // Mail that came before the key can be opened now.
        openHeld(from)
    }

    /** Keep an envelope that can't be opened yet, the newest 200 at most; [openHeld] opens it again. */
    private fun hold(from: String, device: Int, envelope: SignalEnvelope, receivedAt: Long) {
        // Beyond 200 held envelopes, the oldest is dropped.
        held.add(HeldGroupMail(from, device, envelope.encode(), receivedAt, null))
        if (held.size > 200) held.removeAt(0)
    }

    /** Open again what [from] sent that couldn't be opened when it came (no group key yet, a changed safety key). */
    private fun openHeld(from: String) = held.filter { it.sender == from }.forEach { mail ->
        held.remove(mail)
        // Each held envelope is removed before it is tried again; one that still can't open may be
        // held again by receive.
        runCatching { receive(mail.sender, mail.device, SignalEnvelope.decode(mail.envelope), mail.at, sealed = false) }
    }

    fun createGroup(name: String, members: List<String>): ChatGroup {
        // The name must be non-blank; it is trimmed and cut to GroupInviteLink.MAX_NAME.
        require(name.isNotBlank()) { "Give the group a name." }
        // We come first in the roster, and duplicates are removed.
        val roster = (listOf(accountId) + members).distinct()
        GroupMessaging.requireGroupSize(roster.size)
        val g = Group(UUID.randomUUID().toString())
        g.name = name.trim().take(GroupInviteLink.MAX_NAME)
        g.members = roster
        g.admins = listOf(accountId)
        // The creation is signed as the group's first record, and we are its only admin.
        g.record = SignedGroupChange.sign(GroupAdmin.creation(g.id, g.name, roster, accountId, now()), store.identity.identityKeyPair)
        groups[g.id] = g
        // Everyone added is accepted.
        members.forEach { person(it).accepted = true }
        // Key shares are best-effort; a member who missed one asks with a SenderKeyRequest.
        roster.filter { it != accountId }.forEach { runCatching { shareGroupKey(g, it) } }
        changed()
        return g.chatGroup()
    }

    fun createCommunity(name: String, handle: String, description: String, listed: Boolean, rules: CommunityRules): String {
        require(name.isNotBlank()) { "Give the community a name." }
        val g = Group(UUID.randomUUID().toString())
        g.name = name.trim().take(GroupInviteLink.MAX_NAME)
        g.members = listOf(accountId)
        g.admins = listOf(accountId)
        // The handle is trimmed, loses a leading @ and is lower-cased: " @NightOwls " becomes
        // "nightowls".
        g.community = CommunityCard(handle.trim().removePrefix("@").lowercase(), description.trim(), accountId)
        g.admission = CommunityAdmission(rules, null)
        // Listed on the relay before being stored here, so a relay failure leaves no local
        // community.
        relay.publishCommunity(g.id, g.community!!.handle, g.name, g.community!!.description, listed, rules)
        groups[g.id] = g
        changed()
        return g.id
    }

    /** Who added us to [groupId] while the invitation waits for an answer; null once answered. */
    fun groupInvitedBy(groupId: String): String? = groups[groupId]?.takeIf { it.invited && !it.left }?.invitedBy

    fun answerGroupInvitation(groupId: String, accept: Boolean) {
        val g = groups[groupId] ?: throw IllegalStateException("This invitation is gone.")
        if (accept) {
            g.invited = false
            // Accepting also accepts the person who invited us.
            g.invitedBy?.let { person(it).accepted = true }
            g.members.filter { it != accountId }.forEach { runCatching { shareGroupKey(g, it) } }
        } else {
            // Declining tells the group under its key, best-effort, and marks it left.
            runCatching { deliverToGroup(g, ChatPayload.Leave(UUID.fromString(g.id), now()).encode()) }
            g.left = true
            g.invited = false
        }
        changed()
    }

    fun answerJoin(groupId: String, member: String, approve: Boolean) {
        val g = requireGroup(groupId)
        check(isModerator(g, accountId)) { "Only the community's moderators can answer join requests." }
        // The request is removed whether approved or not.
        g.joinRequests.removeAll { it.accountId == member }
        if (approve) admit(g, member)
        changed()
    }

    fun answerLinkRequest(groupId: String, member: String, approve: Boolean) {
        val g = requireGroup(groupId)
        requireAdmin(g)
        g.linkRequests.removeAll { it.accountId == member }
        if (approve) admit(g, member)
        changed()
    }

    /** Let [member] in: add them to the roster and give everyone the new roster and key. */
    private fun admit(g: Group, member: String) {
        // Already a member: nothing to do.
        if (member in g.members) return
        if (g.admission?.banned?.contains(member) == true) throw IllegalStateException("This person is banned from the community.")
        // Size is checked for the roster with the new member.
        GroupMessaging.requireGroupSize(g.members.size + 1, g.community?.broadcast == true, g.community != null)
        // Communities grow the roster locally, bump the version and reshare the key. Plain groups
        // publish a signed change instead.
        if (g.community != null) {
            g.members = g.members + member
            g.community = g.community!!.with(memberCount = g.members.size)
            g.version++
            g.members.filter { it != accountId }.forEach { runCatching { shareGroupKey(g, it) } }
        } else {
            publishChange(g, members = g.members + member)
        }
    }

    /** Add people to a group, by typed @usernames and picked account ids; what couldn't be added, in words. */
    fun addGroupMembers(groupId: String, typedNames: List<String>, picks: List<String>) {
        val g = requireGroup(groupId)
        // Plain groups need an admin; communities need a moderator.
        if (g.community == null) requireAdmin(g) else check(isModerator(g, accountId)) { "Only moderators can add people here." }
        val missing = mutableListOf<String>()
        val typed = typedNames.map { it.trim().removePrefix("@") }.filter { it.isNotEmpty() }
        // Typed names are resolved through findContact; each one not found is remembered as
        // "@name".
        val found = typed.mapNotNull { name -> findContact(name)?.accountId ?: null.also { missing.add("@$name") } }
        // Picks and found ids merge, with ourselves and current members removed.
        val adding = (found + picks).distinct().filter { it != accountId && it !in g.members }
        if (adding.isNotEmpty()) {
            adding.forEach { person(it).accepted = true }
            // Communities admit one at a time; a plain group publishes one signed change for all.
            if (g.community != null) adding.forEach { admit(g, it) } else publishChange(g, members = g.members + adding)
        }
        changed()
        // Additions are saved before the errors for unknown names or nobody-new are thrown.
        if (missing.isNotEmpty()) throw IllegalStateException("No one found for " + missing.joinToString(", "))
        if (adding.isEmpty()) throw IllegalStateException("Everyone you picked is already in the group.")
    }

    fun removeGroupMember(groupId: String, member: String) {
        val g = requireGroup(groupId)
        // The owner can't be removed; isModerator also covers plain-group admins.
        check(isModerator(g, accountId)) { "Only the group's admins can remove people." }
        check(member != g.community?.ownerAccountId) { "The owner can't be removed." }
        // A community removal moves the epoch, records the departure, and reshares to everyone
        // left.
        if (g.community != null) {
            g.members = g.members - member
            g.epoch++
            g.keyShared.clear()
            g.version++
            g.departed[member] = g.epoch
            g.members.filter { it != accountId }.forEach { runCatching { shareGroupKey(g, it) } }
            runCatching {
                val distribution = groupCrypto.distributionFor(g.chatGroup().distributionId)
                // The removed member gets one last key with the new roster. applyGroupKey sees
                // themselves missing and marks the group left.
                deliver(member, ChatPayload.GroupKey(UUID.fromString(g.id), g.name, g.members, distribution, now(),
                    community = g.community, epoch = g.epoch, version = g.version).encode(), control = true)
            }
        } else {
            // A plain group drops them from members and admins in one signed change.
            publishChange(g, members = g.members - member, admins = g.admins - member)
        }
        changed()
    }

    fun banMember(groupId: String, member: String, ban: Boolean) {
        val g = requireGroup(groupId)
        val card = g.community ?: throw IllegalStateException("Only communities have bans.")
        check(card.isModerator(accountId)) { "Only moderators can ban people." }
        val admission = g.admission ?: CommunityAdmission(CommunityRules(), null)
        // Banning keeps the newest MAX_BANNED entries; unbanning just removes the member.
        val banned = if (ban) (admission.banned + member).distinct().takeLast(CommunityAdmission.MAX_BANNED) else admission.banned - member
        g.admission = CommunityAdmission(admission.rules, admission.code, banned)
        // A banned member still in the roster is removed (which reshares). Otherwise the new ban
        // list goes out with a version bump.
        if (ban && member in g.members) removeGroupMember(groupId, member) else {
            g.version++
            g.members.filter { it != accountId }.forEach { runCatching { shareGroupKey(g, it) } }
        }
        changed()
    }

    fun bannedMembers(groupId: String): List<String> = groups[groupId]?.admission?.banned.orEmpty()

    /** The admins of a managed group (empty when nobody manages it). */
    fun groupAdmins(groupId: String): List<String> = groups[groupId]?.admins.orEmpty()

    /** People asking to join [groupId]. */
    fun joinRequests(groupId: String): List<JoinRequestEntry> = groups[groupId]?.joinRequests?.toList().orEmpty()

    /** People who asked to join [groupId] through an invite link. */
    fun linkRequests(groupId: String): List<JoinRequestEntry> = groups[groupId]?.linkRequests?.toList().orEmpty()

    /** Make [member] a community moderator (or not). */
    fun setModerator(groupId: String, member: String, on: Boolean) {
        val g = requireGroup(groupId)
        // A plain group goes to setGroupAdmin, which sends a community back here, so each call
        // ends up on the right path.
        val card = g.community ?: return setGroupAdmin(groupId, member, on)
        check(card.ownerAccountId == accountId) { "Only the owner can choose moderators." }
        g.community = card.with(admins = if (on) (card.admins + member).distinct() else card.admins - member)
        // The card with the new moderators is listed on the relay before members hear of it.
        publishCard(g)
        g.version++
        g.members.filter { it != accountId }.forEach { runCatching { shareGroupKey(g, it) } }
        changed()
    }

    fun setGroupAdmin(groupId: String, member: String, on: Boolean) {
        val g = requireGroup(groupId)
        if (g.community != null) return setModerator(groupId, member, on)
        requireAdmin(g)
        publishChange(g, admins = if (on) (g.admins + member).distinct() else g.admins - member)
        changed()
    }

    fun muteMember(groupId: String, member: String, mute: Boolean) {
        val g = requireGroup(groupId)
        val card = g.community ?: throw IllegalStateException("Only communities can mute members.")
        check(CommunityMutes.mayMute(card, accountId, member)) { "You can't mute this member." }
        val at = now()
        // Applied locally with us as the one muting, then told to the group.
        val next = CommunityMutes.apply(g.muted[member], mute, at, at, accountId)
        if (next == null) g.muted.remove(member) else g.muted[member] = next
        deliverToGroup(g, ChatPayload.Mute(member, mute, at, UUID.fromString(g.id)).encode())
        changed()
    }

    fun leaveGroup(groupId: String) {
        val g = requireGroup(groupId)
        // The owner must hand the community on first.
        check(g.community?.ownerAccountId != accountId) { "Hand the community to someone else before you leave it." }
        // Leaving is announced best-effort; locally we leave either way.
        runCatching { deliverToGroup(g, ChatPayload.Leave(UUID.fromString(g.id), now()).encode()) }
        g.left = true
        g.members = g.members - accountId
        changed()
    }

    fun renameGroup(groupId: String, name: String) {
        val g = requireGroup(groupId)
        require(name.isNotBlank()) { "Give the group a name." }
        requireAdmin(g)
        // A community rename goes out with a version bump; a plain group's goes in a signed
        // change.
        if (g.community != null) {
            g.name = name.trim().take(GroupInviteLink.MAX_NAME)
            g.version++
            g.members.filter { it != accountId }.forEach { runCatching { shareGroupKey(g, it) } }
        } else publishChange(g, name = name.trim().take(GroupInviteLink.MAX_NAME))
        changed()
    }

    fun setGroupPhoto(groupId: String, jpeg: ByteArray?) {
        val g = requireGroup(groupId)
        requireAdmin(g)
        // A null photo clears it for everyone.
        g.photo = jpeg
        deliverToGroup(g, ChatPayload.GroupPhoto(UUID.fromString(g.id), jpeg, now()).encode())
        changed()
    }

    fun setBroadcast(groupId: String, on: Boolean) {
        val g = requireGroup(groupId)
        val card = g.community ?: throw IllegalStateException("Only communities can be broadcast-only.")
        check(card.ownerAccountId == accountId) { "Only the owner can change this." }
        g.community = card.with(broadcast = on)
        g.version++
        g.members.filter { it != accountId }.forEach { runCatching { shareGroupKey(g, it) } }
        changed()
    }

    fun hostJoins(groupId: String): Boolean? = groups[groupId]?.hostJoins

    fun setHostJoins(groupId: String, on: Boolean) {
        val g = requireGroup(groupId)
        requireAdmin(g)
        g.hostJoins = on
        deliverToGroup(g, ChatPayload.HostSettings(on, now(), UUID.fromString(g.id)).encode())
        changed()
    }

    /** A new invite link to the group: the sealed invite parked on the relay, its record kept here; the link. */
    fun createGroupInviteLink(groupId: String): String {
        val g = requireGroup(groupId)
        requireAdmin(g)
        // A new id and secret for the link.
        val parts = GroupInviteLink.newParts()
        val at = now()
        val invite = GroupInviteLink.Invite(g.id, g.name, g.members.size, accountId, false, at, null)
        // The invite is sealed under the link's parts and parked on the relay under the part id.
        relay.putGroupInvite(parts.id, GroupInviteLink.seal(parts, invite), null)
        // The record keeps the secret so applyLinkJoin can check join tokens.
        g.invites.add(GroupInviteRecord(g.id, parts.id, parts.secret, false, at, null, null))
        changed()
        return parts.link
    }

    fun turnOffGroupInviteLink(groupId: String) {
        val g = requireGroup(groupId)
        requireAdmin(g)
        // Every link is deleted on the relay, best-effort, and all records go locally.
        g.invites.forEach { runCatching { relay.deleteGroupInvite(it.id) } }
        g.invites.clear()
        changed()
    }

    fun updateCommunity(groupId: String, name: String, description: String) {
        val g = requireGroup(groupId)
        val card = g.community ?: throw IllegalStateException("Not a community.")
        check(card.isModerator(accountId)) { "Only moderators can change the details." }
        // A blank name keeps the old one.
        g.name = name.trim().ifEmpty { g.name }.take(GroupInviteLink.MAX_NAME)
        g.community = card.with(description = description.trim())
        // Only the owner lists the card on the relay; moderators only share it with members.
        if (card.ownerAccountId == accountId) publishCard(g)
        g.version++
        g.members.filter { it != accountId }.forEach { runCatching { shareGroupKey(g, it) } }
        changed()
    }

    /** Lists the community's card with the relay as it stands now: its name, description, rules and moderators. */
    private fun publishCard(g: Group) {
        val card = g.community!!
        // Always listed, with the current rules (or defaults) and moderators.
        relay.publishCommunity(g.id, card.handle, g.name, card.description, true, g.admission?.rules ?: CommunityRules(), card.admins)
    }

    /** Ask a listed community's moderators to let us in. */
    fun requestToJoin(
        listing: RelayClient.CommunityListing,
        note: String?,
        answer: String?,
        code: String?,
        ageConfirmed: Boolean,
        areaConfirmed: Boolean,
    ) {
        // The note and answer are cut to 300 characters.
        val request = ChatPayload.JoinRequest(UUID.fromString(listing.id), note?.take(300), now(), answer?.take(300), code,
            ageConfirmed, areaConfirmed).encode()
        val moderators = (listOf(listing.owner) + listing.moderators).distinct().filter { it != accountId }
        var reached = 0
        // Counts how many moderators got the request; it fails only when none did.
        moderators.forEach { if (runCatching { deliver(it, request) }.isSuccess) reached++ }
        if (reached == 0) throw IllegalStateException("The community's moderators can't be reached right now.")
        // Remembered so the key we get once admitted opens the group straight away, without an
        // invitation.
        map("joinAsked").put(listing.id, now())
        changed()
    }

    private fun applyJoinRequest(from: String, p: ChatPayload.JoinRequest, receivedAt: Long) {
        val g = groups[p.groupId.toString()] ?: return
        // Only moderators act on join requests.
        if (!isModerator(g, accountId)) return
        if (g.admission?.banned?.contains(from) == true || from in g.members) return
        val rules = g.admission?.rules ?: CommunityRules()
        // Requests that meet the rules automatically are admitted at once.
        if (JoinAdmission.admitsAutomatically(rules, g.admission?.code, p)) {
            runCatching { admit(g, from) }
            return
        }
        // An older request from the same person, arriving after a newer one, is ignored.
        if (JoinRequestQueue.isSuperseded(g.joinRequests, g.id, from, p.sentAt)) return
        val unmet = JoinAdmission.unmetRules(rules, p)
        // Queued with the code-mismatch flag and unmet rules, at most 100 requests.
        JoinRequestQueue.add(g.joinRequests, JoinRequestEntry(g.id, from, p.note, p.sentAt, p.answer,
            !JoinAdmission.codeMatches(g.admission?.code, p.code), unmet.joinToString(", ").ifEmpty { null }), 100)
        person(from)
    }

    private fun applyLinkJoin(from: String, p: ChatPayload.GroupLinkJoin, receivedAt: Long) {
        val g = groups[p.groupId.toString()] ?: return
        if (!isAdmin(g, accountId) || from in g.members) return
        // The link must exist and be usable at the time the join arrived.
        val record = g.invites.firstOrNull { it.id == p.invite && it.usable(receivedAt) } ?: return
        if (!GroupInviteLink.tokenMatches(record.parts, g.id, from, p.token)) return
        // Each accepted token counts as one use of the link.
        g.invites[g.invites.indexOf(record)] = record.copy(uses = record.uses + 1)
        // A link that needs approval queues the person as a link request, replacing any earlier
        // one; otherwise they are admitted at once.
        if (record.approve) {
            g.linkRequests.removeAll { it.accountId == from }
            g.linkRequests.add(JoinRequestEntry(g.id, from, null, p.sentAt))
        } else runCatching { admit(g, from) }
    }

    /** Look at an invite link: the group it opens, or why it can't be used. */
    fun previewInviteLink(link: String): InviteLinkPreview {
        val parsed = GroupInviteLink.parse(link) as? GroupInviteLink.Parsed.Link
            ?: return InviteLinkPreview.Problem("This isn't a working invite link.")
        val blobs = relay.groupInvite(parsed.parts.id)
        // The first blob the link's parts open is taken.
        val invite = blobs.firstNotNullOfOrNull { GroupInviteLink.open(parsed.parts, it) }
            ?: return InviteLinkPreview.Problem("This invite link has been turned off.")
        if (invite.expired(now())) return InviteLinkPreview.Problem("This invite link has expired.")
        return InviteLinkPreview.Ready(parsed.parts, invite)
    }

    fun joinGroupWithLink(ready: InviteLinkPreview.Ready) {
        val invite = ready.invite
        // The token binds the link to our account, so applyLinkJoin can check it.
        val token = GroupInviteLink.token(ready.parts, invite.groupId, accountId)
        deliver(invite.admin, ChatPayload.GroupLinkJoin(UUID.fromString(invite.groupId), ready.parts.id, token, now()).encode())
        person(invite.admin).accepted = true
        // Remembered so the admin's key share opens the group for us.
        map("joinAsked").put(invite.groupId, now())
        changed()
    }

    fun communityRules(groupId: String): CommunityRules = groups[groupId]?.admission?.rules ?: CommunityRules()

    /**
     * A community's admission code comes first, then the first still-usable invite link.
     */
    fun inviteCode(groupId: String): String? = groups[groupId]?.admission?.code
        ?: groups[groupId]?.invites?.firstOrNull { it.usable(now()) }?.link

    /** How [accountId] shows in a community: their alias, or their username when they revealed it. */
    fun communityName(groupId: String, accountId: String): String? {
        // Only communities have aliases.
        val g = groups[groupId] ?: return null
        if (g.community == null) return null
        val reveal = map("reveals").optJSONObject("$groupId:$accountId")
        // A revealed username shows as "@name".
        reveal?.optStr("u")?.let { return "@$it" }
        return CommunityAlias.name(groupId, accountId, reveal?.optInt("r") ?: 0)
    }

    fun myAlias(groupId: String): String? = groups[groupId]?.takeIf { it.community != null }?.let {
        CommunityAlias.name(groupId, accountId, it.aliasRoll)
    }

    /** Roll a new alias in a community and tell the members. */
    fun changeAlias(groupId: String): String {
        val g = requireGroup(groupId)
        checkNotNull(g.community) { "Not a community." }
        // The roll cycles 0 to MAX_ROLL: one past MAX_ROLL wraps to 0.
        g.aliasRoll = (g.aliasRoll + 1) % (CommunityAlias.MAX_ROLL + 1)
        runCatching {
            // The reveal carries our username only when we chose to show it.
            deliverToGroup(g, ChatPayload.MemberReveal(UUID.fromString(g.id), if (g.showUsername) username else null, now(), g.aliasRoll).encode())
        }
        changed()
        return CommunityAlias.name(groupId, accountId, g.aliasRoll)
    }

    fun aliasSeal(groupId: String, accountId: String?): Int {
        // No author means 0.
        val who = accountId ?: return 0
        val roll = if (who == this.accountId) groups[groupId]?.aliasRoll ?: 0
        else map("reveals").optJSONObject("$groupId:$who")?.optInt("r") ?: 0
        return CommunityAlias.seal(groupId, who, roll)
    }

    fun showsUsernameIn(groupId: String): Boolean = groups[groupId]?.showUsername == true

    fun setShowUsername(groupId: String, show: Boolean) {
        val g = requireGroup(groupId)
        g.showUsername = show
        deliverToGroup(g, ChatPayload.MemberReveal(UUID.fromString(g.id), if (show) username else null, now(), g.aliasRoll).encode())
        changed()
    }

    fun groupTypingLine(groupId: String): GroupTypingLine.Line? {
        val typing = typingIn[groupId] ?: return null
        // Typing fresher than TYPING_MS (15 s), not our own, ordered by TypingInGroupComparator.
        val fresh = typing.entries.filter { now() - it.value < TYPING_MS && it.key != accountId }.sortedWith(TypingInGroupComparator())
        return GroupTypingLine.of(fresh.map { GroupTypingLine.Typer(it.key, people[it.key]?.aiHost == true) }, typingIndicatorsEnabled())
    }

    /**
     * A call older than GROUP_CALL_MS (6 hours) is treated as gone.
     */
    fun groupCall(groupId: String): GroupCall? = groupCalls[groupId]?.takeIf { now() - it.startedAt < GROUP_CALL_MS }

    /** The safety reports people sent us, oldest first. */
    fun incomingReports(): List<ChatEntry> = chats.entries.filter { !groups.containsKey(it.key) }
        .flatMap { it.value }.filter { !it.outgoing && ReportInbox.isReport(it.text) }.sortedBy { it.at }

    /** The reports on [groupId]'s posts that reached this account, oldest first. */
    internal fun groupReports(groupId: String): List<ReportEntry> = reports.filter { it.groupId == groupId }

    fun dismissReports(groupId: String, author: String, at: Long) {
        // Drops every report on that one post.
        reports.removeAll { it.groupId == groupId && it.targetAuthor == author && it.targetSentAt == at }
        changed()
    }

    /**
     * Epoch plus a hex hash of the sorted roster, so the stamp changes whenever the epoch or
     * membership changes.
     */
    fun groupScheduleStamp(groupId: String): String? =
        groups[groupId]?.let { g -> "${g.epoch}.${g.members.sorted().hashCode().toUInt().toString(16)}" }

    // ---------------------------------------------------------------- people

    /** Find someone by @username through the directory; null when nobody has it. */
    fun findContact(handle: String): Contact? {
        // A leading @ is dropped and the name lower-cased before comparing.
        val name = handle.trim().removePrefix("@").lowercase()
        require(name.isNotEmpty()) { "Type a username first." }
        if (name == username?.lowercase()) throw IllegalStateException("That's you.")
        // Known people are matched first, without asking the directory.
        people.values.firstOrNull { it.username?.lowercase() == name && it.accountId != accountId }?.let { return it.contact() }
        val entry = relay.lookup(name) ?: throw IllegalStateException("No one is called @$name.")
        val p = person(entry.accountId)
        p.username = name
        p.displayUsername = entry.displayUsername ?: name
        // Marked official only when the statement verifies against the installed check.
        p.official = verifiedOfficial(entry.accountId, entry.official, entry.identityKey.serialize())
        // The directory's key is stored only when none is held, so it never overwrites a known
        // key.
        store.getIdentity(LocalSignalIdentity.addressOf(entry.accountId)) ?: store.saveIdentity(
            LocalSignalIdentity.addressOf(entry.accountId), entry.identityKey,
        )
        changed()
        return p.contact()
    }

    private fun verifiedOfficial(id: String, statement: OfficialAccounts.Statement?, key: ByteArray): Boolean {
        // Without an installed check nobody counts as official.
        val check = officialCheck ?: return false
        return OfficialAccounts.verify(statement, id, key, now(), check)
    }

    fun acceptRequest(peer: String) {
        person(peer).accepted = true
        shareProfileWith(peer)
        changed()
    }

    /**
     * Blocking also drops queued 1:1 sends to them and any live share, and un-accepts them.
     */
    fun block(peer: String) {
        require(peer != accountId) { "You can't block yourself." }
        val p = person(peer)
        p.blocked = true
        p.accepted = false
        outbox.removeAll { it.to == peer && it.group == null }
        liveShares.removeAll { it.peer == peer }
        changed()
    }

    fun unblock(peer: String) {
        // Unblocking does not accept them again.
        person(peer).blocked = false
        changed()
    }

    fun isVerified(peer: String): Boolean = people[peer]?.verified == true

    /** True once [peer]'s identity key changed, until [acceptKeyChange] takes the new one. */
    fun identityChanged(peer: String): Boolean = people[peer]?.identityChanged == true

    fun setVerified(peer: String, verified: Boolean) {
        person(peer).verified = verified
        changed()
    }

    /** Take [peer]'s new safety number: their new key replaces the old one. */
    fun acceptKeyChange(peer: String) {
        // The new key is fetched from the relay. Verification is cleared, and held mail from them
        // is opened again.
        val key = relay.identityOf(peer) ?: throw IllegalStateException("Their new key can't be fetched right now.")
        store.acceptChangedIdentity(LocalSignalIdentity.addressOf(peer), key)
        val p = person(peer)
        p.identityChanged = false
        p.verified = false
        openHeld(peer)
        changed()
    }

    fun safetyNumber(peer: String): SafetyNumber {
        // Uses the stored key, else the relay directory's.
        val theirs = store.getIdentity(LocalSignalIdentity.addressOf(peer)) ?: relay.identityOf(peer)
            ?: throw IllegalStateException("Their key isn't known yet.")
        return SafetyNumbers.between(accountId, store.identity.identityKeyPair.publicKey, peer, theirs)
    }

    fun confirmClaimedUsernames(): Int {
        var confirmed = 0
        // Each claimed username that differs from the known one is checked in the directory. It is
        // confirmed only when it points at the same account.
        for (p in people.values) {
            val claimed = p.claimedUsername ?: continue
            if (claimed == p.username) continue
            val entry = runCatching { relay.lookup(claimed) }.getOrNull() ?: continue
            if (entry.accountId == p.accountId) {
                p.username = claimed
                p.displayUsername = entry.displayUsername ?: claimed
                confirmed++
            }
        }
        if (confirmed > 0) changed()
        return confirmed
    }

    /** Pull the signed roster of official accounts; how many people it marked. */
    fun refreshOfficialAccounts(now: Long): Int {
        val statements = relay.officialAccounts()
        var marked = 0
        for (s in statements) {
            // The key comes from the store, else the relay; statements for unknown keys are
            // skipped.
            val key = store.getIdentity(LocalSignalIdentity.addressOf(s.accountId))?.serialize()
                ?: relay.identityOf(s.accountId)?.serialize() ?: continue
            val ok = officialCheck?.let { OfficialAccounts.verify(s, s.accountId, key, now, it) } == true
            val p = person(s.accountId)
            // Counts only people whose official flag changed.
            if (p.official != ok) { p.official = ok; marked++ }
        }
        if (marked > 0) changed()
        return marked
    }

    fun peekUsername(name: String): UsernamePeek {
        val clean = name.trim().removePrefix("@")
        return when (val a = relay.usernameAvailability(clean)) {
            is SignInApi.Availability.Available -> UsernamePeek(a.username, null, true, null)
            else -> {
                // A taken name shows who has it, when the directory says.
                val entry = runCatching { relay.lookup(clean.lowercase()) }.getOrNull()
                UsernamePeek(clean.lowercase(), entry?.accountId, false, entry?.displayUsername)
            }
        }
    }

    fun changeUsername(nickname: String, reservationTokenB64: String?) {
        val name = nickname.trim().removePrefix("@")
        // A reservation token claims the name; without one, the name is set directly.
        if (reservationTokenB64 != null) relay.claimUsername(name, reservationTokenB64) else relay.setUsername(name)
        // Stored lower-cased, with the typed form kept as displayUsername.
        username = name.lowercase()
        displayUsername = name
        shareProfile()
        changed()
    }

    fun changeUsernameCase(nickname: String) {
        val name = nickname.trim().removePrefix("@")
        // Only the case may differ from the current username.
        require(name.lowercase() == username?.lowercase()) { "Only the letters' case can change here." }
        relay.setUsernameCase(name)
        displayUsername = name
        changed()
    }

    fun sayHiToFounder(founder: String) {
        person(founder).accepted = true
        deliver(founder, ChatPayload.FounderHello(now()).encode())
        notice(founder, null, NOTICE_SAID_HI, now())
        changed()
    }

    fun badgeOf(username: String): String? = relay.lookup(username.lowercase())?.badge

    // ---------------------------------------------------------------- profile

    fun ownProfile(): OwnProfile = profile

    /** Save our profile and send each contact the copy their level may see. */
    fun saveOwnProfile(next: OwnProfile) {
        // Needs a display name or a username.
        require(next.displayName.isNotBlank() || username != null) { "Add a name first." }
        profile = next
        // Saved before sharing, so the profile stays saved even when some sends fail.
        changed()
        shareProfile()
    }

    /** Set the basic profile at sign-up. */
    fun setProfile(displayName: String, pronouns: String?, bio: String?) {
        // The name is cut to 64 characters. This saves without bumping changeCount.
        profile = OwnProfile(displayName.take(64), pronouns, bio, profile.avatarJpeg, profile.details, profile.audiences,
            profile.isBusiness, profile.basicsOnly, profile.aiHost, profile.highlightAudiences)
        save()
    }

    /** Send our profile to everyone we chat with. */
    fun shareProfile() {
        // Each accepted person gets their copy; failures are ignored per person.
        acceptedPeople().forEach { runCatching { shareProfileWith(it) } }
        changed()
    }

    private fun shareProfileWith(peer: String) {
        // How much each person sees depends on accepted, blocked and mutual interest.
        val level = RevealTiers.levelOf(isAccepted(peer), isBlocked(peer), isMutualInterest(peer))
        // Every copy carries our profile key, so they can send to us sealed.
        val copy = profile.copyFor(level, now(), username()).withProfileKey(profileKey())
        deliver(peer, copy.encode(), control = true)
        person(peer).lastProfileSentAt = now()
    }

    /**
     * Made once as 32 random bytes and kept in settings.
     */
    private fun profileKey(): ByteArray = settings.optStr("profileKey")?.let(::unb64)
        ?: ByteArray(32).also { SecureRandom().nextBytes(it); settings.put("profileKey", b64(it)) }

    fun uploadProfilePhoto(bytes: ByteArray, mime: String): ProfilePhotoRef {
        // JPEG metadata is stripped before upload.
        val clean = if (mime == "image/jpeg") JpegMetadata.strip(bytes) else bytes
        val sealed = AttachmentCrypto.seal(AttachmentPadding.pad(clean))
        val id = relay.uploadAttachment(sealed.blob)
        return ProfilePhotoRef(id, sealed.key, sealed.digest, mime, clean.size.toLong())
    }

    fun profilePhotoBytes(ref: ProfilePhotoRef): ByteArray =
        AttachmentPadding.unpad(AttachmentCrypto.open(relay.downloadAttachment(ref.id), ref.key, ref.digest), ref.size)

    fun profileVideoBytes(ref: ProfileVideoRef): ByteArray =
        AttachmentPadding.unpad(AttachmentCrypto.open(relay.downloadAttachment(ref.id), ref.key, ref.digest), ref.size)

    fun addProfileVideo(video: PreparedMedia) {
        require(video.mime.startsWith("video/")) { "Pick a video." }
        val sealed = AttachmentCrypto.seal(AttachmentPadding.pad(video.bytes))
        val id = relay.uploadAttachment(sealed.blob)
        val poster = video.thumbnailJpeg?.let { uploadProfilePhoto(it, "image/jpeg") }
        val ref = ProfileVideoRef(id, sealed.key, sealed.digest, video.mime, video.bytes.size.toLong(), video.durationMs ?: 0L, poster)
        // Only the newest 3 videos are kept.
        saveOwnProfile(OwnProfile(profile.displayName, profile.pronouns, profile.bio, profile.avatarJpeg,
            profile.details.copy(videos = (profile.details.videos + ref).takeLast(3)), profile.audiences, profile.isBusiness,
            profile.basicsOnly, profile.aiHost, profile.highlightAudiences))
    }

    // ---------------------------------------------------------------- presence

    fun presenceEnabled(): Boolean = flag("presence", false)

    fun setPresence(on: Boolean) {
        setFlag("presence", on)
        // Turning presence off forces an offline notice.
        if (!on) broadcastPresence(false, true)
    }

    /** Tell recent contacts we're online (or not), paced by [Presence.shouldSend]. */
    fun broadcastPresence(online: Boolean, force: Boolean) {
        val at = now()
        val last = settings.optLong("presenceAt", 0L).takeIf { it > 0 }
        val offlineSent = settings.optBoolean("presenceOffSent", true)
        // Unless forced, Presence.shouldSend paces the sends.
        if (!force && !Presence.shouldSend(presenceEnabled(), online, last, offlineSent, at)) return
        if (online && !presenceEnabled()) return
        // 1:1 chats ordered by their latest entry, newest first.
        val recent = chats.entries.filter { !groups.containsKey(it.key) }.sortedByDescending { it.value.lastOrNull()?.at ?: 0 }.map { it.key }
        val targets = Presence.targets(recent.filter { isAccepted(it) }, people.values.filter { it.blocked }.map { it.accountId }.toSet(), accountId)
        val payload = ChatPayload.Presence(online, at).encode()
        targets.forEach { runCatching { deliver(it, payload) } }
        // After going offline, presenceAt is 0 and the offline notice is recorded as sent.
        settings.put("presenceAt", if (online) at else 0L).put("presenceOffSent", !online)
        save()
    }

    /** Answer the people who told us they're online with our own presence. */
    fun answerPresence() {
        if (!presenceEnabled()) return
        val at = now()
        val payload = ChatPayload.Presence(true, at).encode()
        // Only accepted, non-blocked people who are online now get an answer.
        people.values.filter { it.onlineUntil > at && it.accepted && !it.blocked }.forEach { runCatching { deliver(it.accountId, payload) } }
    }

    // ---------------------------------------------------------------- privacy settings

    fun readReceiptsEnabled(): Boolean = flag("readReceipts", true)
    fun setReadReceipts(on: Boolean) = setFlag("readReceipts", on)
    fun typingIndicatorsEnabled(): Boolean = flag("typing", true)
    fun setTypingIndicators(on: Boolean) = setFlag("typing", on)
    fun sealedSenderEnabled(): Boolean = flag("sealedSender", false)

    /** Turn sealed sender on (the relay must offer it) or off. */
    fun setSealedSender(on: Boolean) {
        if (on) {
            // Turning it on needs the relay's offer. Our access key and cover key are registered
            // with the relay first.
            if (!relay.sealedSenderOffered()) throw IllegalStateException("Your home Loft doesn't offer sealed sender yet.")
            relay.setUnidentifiedAccess(UnidentifiedAccess.accessKey(profileKey()), coverKey())
        } else {
            relay.setUnidentifiedAccess(null)
        }
        setFlag("sealedSender", on)
        // Everyone gets the profile again.
        shareProfile()
    }

    fun sealedSenderStatus(peer: String): SealedSenderStatus = SealedSenderStatus(
        enabled = sealedSenderEnabled(), hasKey = people[peer]?.profileKey != null,
        refused = outbox.any { it.to == peer && it.reason == SEALED_REFUSED },
        multiDevice = store.getSubDeviceSessions(peer).isNotEmpty(),
        waiting = outbox.count { it.to == peer && it.group == null && it.reason == SEALED_REFUSED && !it.identified },
        lastSentSealed = settings.optBoolean("lastSentSealed").takeIf { settings.has("lastSentSealed") },
        lastReceivedSealed = settings.optBoolean("lastReceivedSealed").takeIf { settings.has("lastReceivedSealed") },
    )

    fun refreshSealedGroupsOffered() {
        // The relay's answer is stored for deliverToGroup and sealedGroupStatus.
        settings.put("sealedMultiOffered", relay.sealedMultiRecipientOffered())
    }

    fun sealedGroupStatus(groupId: String): SealedGroupStatus? {
        val g = groups[groupId] ?: return null
        val others = g.members.filter { it != accountId }
        val keyed = others.count { people[it]?.profileKey != null && people[it]?.sealedGroups == true }
        // offered is null until the relay was asked.
        return SealedGroupStatus(sealedSenderEnabled(), if (settings.has("sealedMultiOffered")) settings.optBoolean("sealedMultiOffered") else null,
            SealedGroupSplit.Receipt.of(keyed, others.size), g.lastPost)
    }

    /**
     * Made once as 16 random bytes and kept in settings.
     */
    private fun coverKey(): ByteArray = settings.optStr("coverKey")?.let(::unb64)
        ?: ByteArray(16).also { SecureRandom().nextBytes(it); settings.put("coverKey", b64(it)) }

    private val coverSink by lazy { CoverSink() }

    /** Send one cover message, sealed, to the relay's cover sink. */
    fun sendCover(): CoverResult = try {
        // A sealed message to our own account under the cover key. Any exception, including a
        // failed certificate fetch, reports FAILED.
        if (!relay.sealedCoverReady()) CoverResult.UNSUPPORTED else {
            val plaintext = CoverTraffic.plaintext(CoverTraffic.bucket(), now())
            val (certificate, _) = relay.senderCertificate()
            relay.sendSealed(accountId, coverKey(), coverSink.sealedEnvelope(plaintext, certificate))
            CoverResult.SENT
        }
    } catch (e: Exception) {
        CoverResult.FAILED
    }

    fun autoBackupStatus(): AutoBackupStatus = AutoBackupStatus(
        flag("autoBackup", false), settings.optLong("backupAt", 0L).takeIf { it > 0 }, settings.optStr("backupProblem"),
    )

    /**
     * Null until the device list was fetched.
     */
    fun ownDeviceCountIfKnown(): Int? = devicesKnown?.count { it.first != deviceId }

    /** Register (or clear) the UnifiedPush endpoint the relay wakes us through. */
    fun setUnifiedPushEndpoint(endpoint: String?): PushRegistration = try {
        // Only device 1 registers push. A 404 means the relay does not support it yet.
        if (deviceId != 1) PushRegistration.NOT_PRIMARY
        else if (endpoint == null) { relay.clearPush(); PushRegistration.OFF_ON_RELAY }
        else { relay.setUnifiedPushEndpoint(endpoint); PushRegistration.OK }
    } catch (e: RelayException) {
        if (e.status == 404) PushRegistration.RELAY_UPDATE_PENDING else throw e
    }

    // ---------------------------------------------------------------- timers

    fun timer(key: String): Int = map("timers").let { if (it.has(key)) it.getInt(key) else defaultTimer() }
    fun defaultTimer(): Int = settings.optInt("defaultTimer", 0)

    fun setDefaultTimer(seconds: Int) {
        // Only offered timer values are accepted.
        require(seconds in ChatPayload.TIMER_CHOICES) { "Pick one of the offered times." }
        settings.put("defaultTimer", seconds)
        changed()
    }

    fun setTimer(key: String, seconds: Int) {
        require(seconds in ChatPayload.TIMER_CHOICES) { "Pick one of the offered times." }
        val g = groups[key]
        // In a group only an admin may set the timer.
        if (g != null) requireAdmin(g)
        map("timers").put(key, seconds)
        val at = now()
        val payload = ChatPayload.Timer(seconds, at, g?.let { UUID.fromString(it.id) }).encode()
        // 1:1 timers need a sendable peer. The notice is added after the timer was sent.
        if (g != null) deliverToGroup(g, payload) else { checkSendable(key); deliver(key, payload) }
        notice(key, g?.id, NOTICE_TIMER + DisappearingTimers.label(seconds), at)
        changed()
    }

    fun nextMessageTimer(key: String): Int? = nextTimers[key]

    /**
     * Held in memory only; timerFor uses it once.
     */
    fun setNextMessageTimer(key: String, seconds: Int?) {
        if (seconds == null) nextTimers.remove(key) else nextTimers[key] = seconds
    }

    // ---------------------------------------------------------------- verified facts

    fun myVerifiedFacts(): List<VerifiedFacts.Statement> = facts

    fun refreshVerifiedFacts(force: Boolean) {
        val at = now()
        val fetchedAt = settings.optLong("factsAt", 0L).takeIf { it > 0 }
        val tried = settings.optLong("factsTried", 0L).takeIf { it > 0 }
        // Unless forced, VerifiedFacts.refreshDue paces fetches.
        if (!force && !VerifiedFacts.refreshDue(facts, fetchedAt, tried, at)) return
        // The attempt is recorded before fetching, so failures are paced too.
        settings.put("factsTried", at)
        val mine = relay.verifiedFactsMe()
        if (mine != null) {
            facts = mine.sortedWith(SetVerifiedFactsComparator())
            settings.put("factsAt", at)
        }
        changed()
    }

    fun clearVerifiedFacts() {
        // Deleted on the relay first; the local facts are only cleared if that succeeds.
        relay.verifyDelete()
        facts = emptyList()
        settings.remove("factsAt")
        changed()
    }

    /**
     * Defaults to CONTACTS when nothing is stored.
     */
    fun factAudience(field: String): Audience =
        map("factAudiences").optStr(field)?.let { n -> Audience.entries.firstOrNull { it.name == n } } ?: Audience.CONTACTS

    fun setFactAudience(field: String, audience: Audience) {
        map("factAudiences").put(field, audience.name)
        changed()
    }

    // ---------------------------------------------------------------- interest, meetups and area

    fun audienceOf(peer: String): Audience = RevealTiers.levelOf(isAccepted(peer), isBlocked(peer), isMutualInterest(peer))
    fun isInterestedIn(peer: String): Boolean = interests.isInterested(peer)
    fun isMutualInterest(peer: String): Boolean = interests.isMutual(peer)

    fun setInterest(peer: String, on: Boolean) {
        checkSendable(peer)
        val at = now()
        // setMine returns false when nothing changed, and then nothing is sent.
        if (!interests.setMine(peer, on, at)) return
        deliver(peer, ChatPayload.Interest(on, at).encode())
        // Mutual interest gets a fuller profile copy right away.
        if (interests.isMutual(peer)) shareProfileWith(peer)
        changed()
    }

    /** A fuzzed circle around a position, the same for every fix in one grid cell. */
    fun approximateArea(lat: Double, lon: Double): AreaCircle {
        // One random salt per account, kept in settings, so the same grid cell always gives the
        // same circle.
        val salt = settings.optStr("areaSalt")?.let(::unb64)
            ?: ByteArray(32).also { SecureRandom().nextBytes(it); settings.put("areaSalt", b64(it)); save() }
        return ApproximateArea.fuzz(lat, lon, salt)
    }

    fun shareMeetup(peer: String, label: String?, lat: Double?, lon: Double?, until: Long) {
        checkSendable(peer)
        val at = now()
        // The label is capped at MAX_LABEL and the coordinates rounded by MeetupSpots.round5.
        val payload = ChatPayload.Meetup(label?.take(MeetupSpots.MAX_LABEL), lat?.let(MeetupSpots::round5), lon?.let(MeetupSpots::round5), until, at)
        entryFor(peer, accountId, payload, at, outgoing = true)?.let(::add)
        send(peer, null, payload.encode(), at)
    }

    // ---------------------------------------------------------------- stories and highlights

    fun stories(): List<StoryItem> = storyItems.filter { !Stories.isExpired(it.sentAt, it.receivedAt, now(), it.lifetimeHours) }
        .sortedWith(StoriesComparator())

    fun seenStories(): Set<String> = seen.toSet()
    fun mutedStoryAuthors(): Set<String> = mutedAuthors.toSet()

    fun markStorySeen(id: String) {
        // Saved only when the id is new.
        if (seen.add(id)) changed()
    }

    private fun applyStory(from: String, p: ChatPayload.Story, receivedAt: Long) {
        // Stories only come from accepted people, with one copy per author and id.
        if (!isAccepted(from)) return
        if (storyItems.any { it.author == from && it.id == p.id.toString() }) return
        p.attachment?.let {
            // Keys for the story's attachment are kept so it can be opened.
            attachmentKeys[it.id] = JSONObject().put("k", b64(it.key)).put("d", b64(it.digest)).put("s", it.size).put("m", it.mime)
        }
        storyItems.add(StoryItem(from, p.id.toString(), p.sentAt, receivedAt, p.jpeg, p.attachment?.id, p.attachment?.mime,
            p.caption, p.background, p.text, p.font, p.background2, null, p.textColor, p.motion, null, Stories.hoursOrDefault(p.hours)))
        // Beyond MAX_PER_AUTHOR per author, the stories TrimStoriesComparator puts last are
        // removed.
        val mine = storyItems.filter { it.author == from }.sortedWith(TrimStoriesComparator())
        mine.drop(Stories.MAX_PER_AUTHOR).forEach { storyItems.remove(it) }
    }

    fun sendStory(
        viewers: List<String>,
        media: PreparedMedia?,
        caption: String?,
        background: String?,
        text: String?,
        font: String?,
        background2: String?,
        textColor: String?,
        motion: String?,
        audience: String?,
        hours: Int?,
    ) {
        val at = now()
        // The lifetime is the given hours, else the saved choice, normalized by
        // Stories.hoursOrDefault.
        val lifetime = Stories.hoursOrDefault(hours ?: settings.optInt("storyHours", Stories.DEFAULT_HOURS))
        // Media is checked before anything is uploaded.
        media?.let { m -> Stories.mediaProblem(m.mime, m.bytes.size, m.durationMs)?.let { throw IllegalArgumentException(it) } }
        val attachment = media?.let { m ->
            val sealed = AttachmentCrypto.seal(AttachmentPadding.pad(m.bytes))
            // The relay may drop the blob when the story's lifetime ends.
            val id = relay.uploadAttachment(sealed.blob, at + lifetime * Stories.HOUR_MS)
            attachmentKeys[id] = JSONObject().put("k", b64(sealed.key)).put("d", b64(sealed.digest)).put("s", m.bytes.size.toLong()).put("m", m.mime)
            StoryAttachment(id, sealed.key, sealed.digest, m.mime, m.bytes.size.toLong())
        }
        val id = UUID.randomUUID()
        val story = ChatPayload.Story(id, at, null, attachment, caption?.take(Stories.MAX_CAPTION),
            if (attachment == null) background else null, text?.take(Stories.MAX_TEXT), font, background2, textColor, motion, lifetime.takeIf { it != Stories.DEFAULT_HOURS })
        // Viewers are deduplicated, with ourselves and blocked people dropped, up to MAX_VIEWERS.
        val to = viewers.distinct().filter { it != accountId && !isBlocked(it) }.take(Stories.MAX_VIEWERS)
        val plain = story.encode()
        var reached = 0
        to.forEach { if (runCatching { deliver(it, plain) }.isSuccess) reached++ }
        // It fails only when there were viewers and none was reached.
        if (to.isNotEmpty() && reached == 0) throw IllegalStateException("Your update couldn't be sent right now.")
        // Our own copy keeps the viewer list and audience.
        storyItems.add(StoryItem(accountId, id.toString(), at, at, null, attachment?.id, attachment?.mime, story.caption,
            story.background, story.text, font, background2, to, textColor, motion, audience, lifetime))
        changed()
    }

    fun deleteStory(id: String) {
        val item = storyItems.firstOrNull { it.id == id && it.author == accountId } ?: throw IllegalStateException("This update is gone.")
        storyItems.remove(item)
        // The attachment stays on the relay while a highlight uses it.
        item.attachmentId?.takeIf { !isHighlight(id) }?.let { runCatching { relay.deleteAttachment(it) } }
        changed()
    }

    fun replyToStory(item: StoryItem, text: String) {
        require(text.isNotBlank()) { "Type a reply first." }
        val at = now()
        // The quote is marked as a reply to an update, showing its caption, text or "Update", cut
        // to 120 characters.
        val quote = Quote(item.author, item.sentAt, (item.caption ?: item.text ?: "Update").take(120), update = true)
        val payload = ChatPayload.Text(text, at, quote = quote)
        entryFor(item.author, accountId, payload, at, outgoing = true)?.let(::add)
        send(item.author, null, payload.encode(), at)
    }

    fun setStoryAuthorMuted(author: String, muted: Boolean) {
        if (muted) mutedAuthors.add(author) else mutedAuthors.remove(author)
        changed()
    }

    fun setStoryAudience(audience: StoryAudience, except: Set<String>, only: Set<String>) {
        settings.put("storyAudience", audience.id).put("storyExcept", JSONArray(except.toList())).put("storyOnly", JSONArray(only.toList()))
        changed()
    }

    fun setStoryHours(hours: Int) {
        settings.put("storyHours", Stories.hoursOrDefault(hours))
        changed()
    }

    fun highlights(): List<ProfileHighlight> = profile.details.highlights
    fun isHighlight(id: String): Boolean = profile.details.highlights.any { it.id == id }
    fun highlightAudience(id: String): Audience = profile.highlightAudience(id)

    fun highlightBytes(h: ProfileHighlight): ByteArray? {
        val a = h.attachment ?: return null
        return AttachmentPadding.unpad(AttachmentCrypto.open(relay.downloadAttachment(a.id), a.key, a.digest), a.size)
    }

    fun addHighlight(storyId: String, audience: Audience) {
        val item = storyItems.firstOrNull { it.id == storyId && it.author == accountId } ?: throw IllegalStateException("This update is gone.")
        // At most ProfileHighlight.MAX highlights.
        check(highlights().size < ProfileHighlight.MAX) { "You have the most highlights already." }
        val attachment = item.attachmentId?.let { id ->
            val k = attachmentKeys[id] ?: return@let null
            StoryAttachment(id, unb64(k.getString("k")), unb64(k.getString("d")), k.getString("m"), k.getLong("s"))
        }
        val h = ProfileHighlight(item.id, item.sentAt, attachment, item.caption, item.text, item.font, item.background,
            item.background2, item.textColor)
        saveOwnProfile(profile.withHighlights(highlights() + h, profile.highlightAudiences + (h.id to audience)))
    }

    fun removeHighlight(id: String) {
        saveOwnProfile(profile.withHighlights(highlights().filter { it.id != id }))
    }

    fun setHighlightAudience(id: String, audience: Audience) {
        check(isHighlight(id)) { "This highlight is gone." }
        saveOwnProfile(profile.withHighlights(highlights(), profile.highlightAudiences + (id to audience)))
    }

    // ---------------------------------------------------------------- wallet requests and payments

    fun canPay(peer: String): Boolean = peer != accountId && people[peer]?.aiHost != true && !isBlocked(peer)

    /**
     * Null when the request was neither answered nor dismissed.
     */
    fun walletRequestState(peer: String, at: Long): String? = walletAsks.optStr("reply:$peer:$at")

    fun dismissWalletRequest(peer: String, at: Long) {
        walletAsks.put("reply:$peer:$at", "dismissed")
        changed()
    }

    fun sendWalletReply(peer: String, at: Long, address: String) {
        // The request is found by its time among incoming wallet asks.
        val ask = chatOf(peer).lastOrNull { !it.outgoing && it.at == at && it.wallet != null }?.wallet
            ?: throw IllegalStateException("This request is gone.")
        checkSendable(peer)
        val sentAt = now()
        val payload = ChatPayload.WalletReply(ask.chain, ask.network, address, sentAt)
        entryFor(peer, accountId, payload, sentAt, outgoing = true)?.let(::add)
        send(peer, null, payload.encode(), sentAt)
        // Marked shared only after the send went or was queued.
        walletAsks.put("reply:$peer:$at", "shared")
        changed()
    }

    fun sendWalletRequest(peer: String, chain: String, network: String) {
        require(chain in ChatPayload.WALLET_CHAINS && network in ChatPayload.WALLET_NETWORKS) { "That wallet isn't supported." }
        checkSendable(peer)
        val at = now()
        val payload = ChatPayload.WalletRequest(chain, network, at)
        entryFor(peer, accountId, payload, at, outgoing = true)?.let(::add)
        send(peer, null, payload.encode(), at)
        // The send time is kept so apply accepts the matching reply.
        walletAsks.put("sent:$peer:$chain:$network", at)
        changed()
    }

    fun walletsOf(peer: String, chain: String, network: String): List<String> =
        people[peer]?.wallets?.filter { it.chain == chain && it.network == network }?.map { it.address }.orEmpty()

    fun hasPendingWalletRequest(peer: String, chain: String, network: String): Boolean {
        // Pending when a request was sent and no answer came at or after it: sent 2000 with
        // answered 1500 is pending.
        val sent = walletAsks.optLong("sent:$peer:$chain:$network", 0L)
        return sent > 0 && walletAsks.optLong("answered:$peer:$chain:$network", 0L) < sent
    }

    fun contactsWithWallet(chain: String, network: String): List<Contact> =
        people.values.filter { p -> !p.blocked && p.wallets.any { it.chain == chain && it.network == network } }.map { it.contact() }

    /** Ask [peer] to pay [amount] (any amount when null) to our wallet [address]. */
    fun sendPaymentRequest(peer: String, amount: String?, sentAt: Long?, asset: ChatPayload.PayAsset?, address: String) {
        check(canPay(peer)) { "This person can't receive payment requests." }
        checkSendable(peer)
        val at = sentAt ?: now()
        val payload = ChatPayload.PaymentRequest(address, amount, at, asset = asset)
        entryFor(peer, accountId, payload, at, outgoing = true)?.let(::add)
        send(peer, null, payload.encode(), at)
    }

    fun paymentFor(peer: String, requestSentAt: Long): PaymentRequestRef? {
        // A payment sent for the request wins; otherwise it is the request itself.
        val paid = chatOf(peer).lastOrNull { !it.outgoing && it.payment?.forRequest == requestSentAt }?.payment
        return paid ?: chatOf(peer).lastOrNull { it.outgoing && it.at == requestSentAt }?.payment
    }

    /**
     * Any later outgoing payment that is not an ask counts as an answer.
     */
    fun answeredAsk(peer: String, askAt: Long): Boolean =
        chatOf(peer).any { it.outgoing && it.at > askAt && it.payment != null && !it.payment.isAsk }

    // ---------------------------------------------------------------- schedules held on the relay

    /** Seal a message now and have the relay hold it until [at]. */
    fun scheduleOnRelay(peer: String?, groupId: String?, text: String?, media: PreparedMedia?, caption: String?, at: Long): ScheduleResult {
        // When the relay's features are unknown, listing the schedule fills them in; a null
        // listing means scheduling isn't supported.
        val features = relay.scheduleFeatures ?: run { relay.scheduledList() ?: return ScheduleResult.Unsupported; relay.scheduleFeatures }
        // Media needs the relay's attachment support.
        if (media != null && features?.attachments != true) return ScheduleResult.Unsupported
        val gid = groupId?.let(UUID::fromString)
        val key = groupId ?: peer!!
        // Uses the chat's timer; one-off timers are not used here.
        val seconds = timer(key).takeIf { it > 0 }
        val blob = media?.let { m ->
            val sealed = AttachmentCrypto.seal(AttachmentPadding.pad(m.bytes))
            val id = relay.uploadAttachment(sealed.blob)
            ScheduledBlob(id, sealed.key, sealed.digest, m.mime, m.bytes.size.toLong(), caption)
        }
        val payload: ChatPayload = if (blob != null) ChatPayload.Attachment(blob.attachmentId, blob.key, blob.digest, blob.mime, blob.size,
            caption, media.thumbnailJpeg, media.durationMs, at, gid, seconds)
        else ChatPayload.Text(text ?: "", at, gid, seconds)
        // The timer is passed to the relay in milliseconds.
        val expiresAfter = seconds?.let { it * 1000L }
        return try {
            val answer = if (groupId != null) {
                val g = requireGroup(groupId)
                // Key shares here throw on failure, unlike deliverToGroup.
                g.members.filter { it != accountId && it !in g.keyShared }.forEach { shareGroupKey(g, it) }
                // The whole group fan-out uses envelope type 7 with one sender-key ciphertext.
                val cipher = groupCrypto.encrypt(g.chatGroup().distributionId, payload.encode()) ?: throw IllegalStateException("group key not ready")
                relay.scheduleFanout(g.members.filter { it != accountId }, at, SignalEnvelope(7, cipher), expiresAfter, blob?.let { listOf(it.attachmentId) })
            } else {
                checkSendable(peer!!)
                val messages = devicesOf(peer).map { encryptFor(peer, it, payload.encode()) }
                // 1:1 messages are encrypted for each device, the same as an immediate send.
                relay.schedule(peer, at, null, messages, expiresAfter, blob?.let { listOf(it.attachmentId) })
            }
            // Any answer other than Held means unsupported.
            val held = answer as? RelayClient.ScheduleAnswer.Held ?: return ScheduleResult.Unsupported
            ScheduleResult.Held(held.id, held.deliverAfter, seconds ?: 0, groupId?.let { groupScheduleStamp(it) }, blob)
        } catch (e: KeyChanged) {
            ScheduleResult.IdentityChanged
        } catch (e: RelayException) {
            // A 404 means the relay has no scheduling; other errors reach the caller.
            if (e.status == 404) ScheduleResult.Unsupported else throw e
        }
    }

    fun forgetScheduledBlob(blob: String) {
        // Deleting the attachment is best-effort.
        ScheduledBlob.decode(blob)?.let { runCatching { relay.deleteAttachment(it.attachmentId) } }
    }

    fun scheduledMedia(blob: String): PreparedMedia? {
        val b = ScheduledBlob.decode(blob) ?: return null
        // Downloaded, opened and unpadded, the same as attachmentBytes but without caching.
        val bytes = AttachmentPadding.unpad(AttachmentCrypto.open(relay.downloadAttachment(b.attachmentId), b.key, b.digest), b.size)
        return PreparedMedia(bytes, b.mime, null, null)
    }

    /** Re-seal a relay-held message: true when it was replaced, false when it was gone, null on no answer. */
    fun resealOnRelay(relayId: String, peer: String, text: String, at: Long, timer: Int?, blob: String?): Boolean? {
        val b = blob?.let { ScheduledBlob.decode(it) }
        val payload: ChatPayload = if (b != null) ChatPayload.Attachment(b.attachmentId, b.key, b.digest, b.mime, b.size, text.ifBlank { null },
            null, null, at, null, timer) else ChatPayload.Text(text, at, expires = timer)
        return try {
            val messages = devicesOf(peer).map { encryptFor(peer, it, payload.encode()) }
            relay.reschedule(relayId, at, null, messages, timer?.let { it * 1000L }, b?.let { listOf(it.attachmentId) }) is RelayClient.ScheduleAnswer.Held
        } catch (e: RelayException) {
            // 404 and 410 mean the held message is gone (false); other relay errors and network
            // errors are no answer (null).
            if (e.status == 404 || e.status == 410) false else null
        } catch (e: IOException) {
            null
        }
    }

    fun resealGroupOnRelay(relayId: String, groupId: String, text: String, at: Long, timer: Int?, blob: String?): GroupResealResult {
        // A group we left cancels the held message on the relay.
        val g = groups[groupId]?.takeIf { !it.left } ?: return GroupResealResult(GroupReseal.CANCELLED, null).also {
            runCatching { relay.cancelScheduled(relayId) }
        }
        val b = blob?.let { ScheduledBlob.decode(it) }
        val gid = UUID.fromString(groupId)
        val payload: ChatPayload = if (b != null) ChatPayload.Attachment(b.attachmentId, b.key, b.digest, b.mime, b.size, text.ifBlank { null },
            null, null, at, gid, timer) else ChatPayload.Text(text, at, gid, timer)
        return try {
            g.members.filter { it != accountId && it !in g.keyShared }.forEach { shareGroupKey(g, it) }
            // Without a group key ready it is NOT_NOW, to try again later.
            val cipher = groupCrypto.encrypt(g.chatGroup().distributionId, payload.encode()) ?: return GroupResealResult(GroupReseal.NOT_NOW, null)
            when (relay.rescheduleFanout(relayId, at, SignalEnvelope(7, cipher), g.members.filter { it != accountId },
                timer?.let { it * 1000L }, b?.let { listOf(it.attachmentId) })) {
                is RelayClient.ScheduleAnswer.Held -> GroupResealResult(GroupReseal.RESEALED, groupScheduleStamp(groupId))
                // Gone means the relay already delivered it.
                RelayClient.ScheduleAnswer.Gone -> GroupResealResult(GroupReseal.RELEASED, null)
                else -> GroupResealResult(GroupReseal.NOT_NOW, null)
            }
        } catch (e: RelayException) {
            if (e.status == 404 || e.status == 410) GroupResealResult(GroupReseal.RELEASED, null) else GroupResealResult(GroupReseal.NOT_NOW, null)
        } catch (e: IOException) {
            GroupResealResult(GroupReseal.NOT_NOW, null)
        }
    }

    /** A message the relay delivered at its time: show it as sent in its chat. */
    fun recordScheduledSent(thread: String, text: String, at: Long, timer: Int?, blob: String?, isGroup: Boolean) {
        // A group thread is named "group:<id>".
        val group = if (isGroup) thread.removePrefix("group:") else null
        val peer = if (isGroup) accountId else thread
        // A message already shown at that time is not added twice.
        if (find(group ?: peer, accountId, at) != null) return
        val b = blob?.let { ScheduledBlob.decode(it) }
        b?.let { attachmentKeys[it.attachmentId] = JSONObject().put("k", b64(it.key)).put("d", b64(it.digest)).put("s", it.size).put("m", it.mime) }
        // Without media the text is the message; with media it is the caption, and blank becomes
        // null.
        add(ChatEntry(peer, true, if (b == null) text else null, null, if (b != null) text.ifBlank { null } else null, at, group,
            if (group != null) accountId else null, attachment = b?.let { AttachmentRef(it.attachmentId, it.mime, it.size, null, null) },
            expiresAt = timer?.takeIf { it > 0 }?.let { at + it * 1000L }, delivered = true, read = true, readTimer = timer ?: 0))
        changed()
    }

    // ---------------------------------------------------------------- calls

    fun sendCall(peer: String, call: ChatPayload.Call): Boolean {
        val plain = call.encode()
        val group = call.groupId?.toString()?.let { groups[it] }
        // A group call goes under the group key, otherwise 1:1. Failures throw; true only follows
        // a send that returned.
        if (group != null) deliverToGroup(group, plain) else deliver(peer, plain)
        return true
    }

    fun ringCall(to: String, callId: String): Boolean {
        // Returns true once the relay accepted the ring; failures throw.
        relay.ringCall(to, callId)
        return true
    }

    fun callToken(room: String): Pair<String, String> = relay.callToken(room)
    fun callAccess(room: String, region: String?, video: Boolean): CallAccess = relay.callAccess(room, region, video)
    fun callRegions(): CallRegions.Listing? = relay.callRegions()

    // ---------------------------------------------------------------- live location

    fun liveLocationShares(): List<LiveLocation.Share> = liveShares.filter { !it.isOver(now()) }

    /** How precisely each circle sees us, who is in which circle, and the distance units. */
    fun liveLocationSettings(): LiveLocation.Settings = LiveLocation.Settings.fromJson(settings.optJSONObject("liveLocation"))

    fun setLiveLocationSettings(value: LiveLocation.Settings) {
        settings.put("liveLocation", value.toJson())
        changed()
    }

    /** Start sharing our live location with [peer] for [duration], at [precision]. */
    fun startLiveLocation(peer: String, duration: LiveLocation.Duration, precision: LiveLocation.Precision) {
        checkSendable(peer)
        // Only a precision that can be sent is accepted.
        require(precision.sendable) { "Pick how precisely to share first." }
        // One share per peer: a new one replaces the old.
        liveShares.removeAll { it.peer == peer }
        // A 16-byte random share id, as 32 hex characters.
        val id = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        liveShares.add(LiveLocation.start(peer, id, duration, now()))
        map("livePrecision").put(peer, precision.id)
        // Beyond MAX_SHARES the oldest share is dropped.
        while (liveShares.size > LiveLocation.MAX_SHARES) liveShares.removeAt(0)
        changed()
    }

    @Volatile
    private var liveLocationTimer: Long? = null

    /** Send each live share the spot its level allows, when it moved or the heartbeat is due. */
    fun liveLocationTick(lat: Double, lon: Double, accuracy: Float, names: (LiveLocation.Precision) -> LiveLocation.PlaceNames?, onlyBackground: Boolean) {
        val at = now()
        // Stamped on every tick; close() clears it.
        liveLocationTimer = at
        val settingsNow = liveLocationSettings()
        for (share in liveShares.toList()) {
            // An ended share is removed and its peer told, best-effort.
            if (share.isOver(at)) {
                liveShares.remove(share)
                runCatching { deliver(share.peer, ChatPayload.LiveLocationUpdate(share.id, null, null, false, true, at).encode()) }
                continue
            }
            // Background ticks skip shares not meant for the background.
            if (onlyBackground && !share.background) continue
            // A precision chosen for this peer wins, else the circle settings' precision.
            val precision = LiveLocation.Precision.of(map("livePrecision").optStr(share.peer))?.takeIf { it.sendable }
                ?: settingsNow.precisionFor(share.peer)
            // coarsen returns null when nothing can be shown at this precision, and then the share
            // is skipped.
            val fresh = LiveLocation.coarsen(precision, lat, lon, accuracy.toDouble(), if (precision.named) names(precision) else null) ?: continue
            // LiveLocation.sticky compares the new spot with the last one sent.
            val spot = LiveLocation.sticky(share.lastSent, fresh, lat, lon)
            // shouldSend decides whether the spot moved enough or the heartbeat is due.
            if (!LiveLocation.shouldSend(share.lastSent, share.lastSentAt, spot, at)) continue
            val sent = runCatching {
                deliver(share.peer, ChatPayload.LiveLocationUpdate(share.id, spot, share.until, share.background, false, at).encode())
            }.isSuccess
            // The last spot is updated only when the send went.
            if (sent) liveShares[liveShares.indexOf(share)] = share.copy(lastSent = spot, lastSentAt = at)
        }
        // Saves without bumping changeCount.
        save()
    }

    fun stopLiveLocation(peer: String) {
        val at = now()
        liveShares.filter { it.peer == peer }.forEach { share ->
            liveShares.remove(share)
            // Each ended share tells the peer, best-effort.
            runCatching { deliver(peer, ChatPayload.LiveLocationUpdate(share.id, null, null, false, true, at).encode()) }
        }
        changed()
    }

    fun stopAllLiveLocation() {
        liveShares.map { it.peer }.distinct().forEach { stopLiveLocation(it) }
    }

    fun incomingLiveLocations(): List<LiveLocation.Incoming> = incomingLive.filter { !it.isGone(now()) }.sortedWith(IncomingLiveLocationsComparator())

    // ---------------------------------------------------------------- devices

    fun linkedDevices(): List<Pair<Int, Long>> = relay.deviceList().also { devicesKnown = it }

    /**
     * Link a new device from the QR it shows: seal our identity and a link token to the key it
     * published under the QR's provisioning id; the short code both screens show to compare.
     */
    fun linkDevice(qrText: String): String {
        // Only device 1 may link.
        check(deviceId == 1) { "Link new devices from your phone." }
        // The last 22-character url-safe token in the QR text is the provisioning id.
        val id = Regex("[A-Za-z0-9_-]{22}").findAll(qrText).lastOrNull()?.value
            ?: throw IllegalArgumentException("This isn't a device link code.")
        val json = relay.provisioningBundle(id)
        // Url-safe base64 is tried first, then standard.
        fun bytes(o: JSONObject, key: String): ByteArray = o.getString(key).let {
            runCatching { Base64.getUrlDecoder().decode(it) }.getOrElse { _ -> Base64.getDecoder().decode(it) }
        }
        val signed = json.getJSONObject("signedPreKey")
        val kyber = json.getJSONObject("kyberPreKey")
        val oneTime = json.optJSONObject("oneTimePreKey")
        val theirKey = IdentityKey(bytes(json, "identityKey"))
        // No one-time pre-key gives id -1 and a null key.
        val bundle = PreKeyBundle(
            json.getInt("registrationId"), json.optInt("deviceId", 2),
            oneTime?.getInt("id") ?: -1, oneTime?.let { ECPublicKey(bytes(it, "publicKey")) },
            signed.getInt("id"), ECPublicKey(bytes(signed, "publicKey")), bytes(signed, "signature"), theirKey,
            kyber.getInt("id"), KEMPublicKey(bytes(kyber, "publicKey")), bytes(kyber, "signature"),
        )
        // A throwaway in-memory store under our identity, so the link session is not kept in the
        // account store.
        val temp = InMemorySignalProtocolStore(store.identity.identityKeyPair, store.identity.registrationId)
        val address = SignalProtocolAddress("link-$id", bundle.deviceId)
        SessionBuilder(temp, address).process(bundle, Instant.now())
        // The message carries our account id, a fresh link token, our identity key pair and
        // username, and the relay origin.
        val message = JSONObject().put("accountId", accountId).put("linkToken", relay.createLinkToken())
            .put("identityKeyPair", b64(store.identity.identityKeyPair.serialize())).putOpt("username", username)
            .put("relay", relayUrl)
        val ct = SessionCipher(temp, address).encrypt(message.toString().toByteArray(Charsets.UTF_8), Instant.now())
        relay.putProvisioningMessage(id, SignalEnvelope(ct.type, ct.serialize()))
        // The device list is fetched again next time.
        devicesKnown = null
        // Both sides hash our identity key followed by theirs with SHA-256. The first 8 bytes, as
        // an unsigned number mod 1_000_000 and zero-padded, give the same 6-digit code on both
        // screens.
        val digest = MessageDigest.getInstance("SHA-256").digest(store.identity.identityKeyPair.publicKey.serialize() + theirKey.serialize())
        return ((BigInteger(1, digest.copyOf(8)).mod(BigInteger.valueOf(1_000_000))).toInt()).toString().padStart(6, '0')
    }

    // ---------------------------------------------------------------- cells, owners and Loft Hop

    /** The secret the cell-owner identity is derived from; the caller wipes its copy. */
    fun cellOwnerRootSecret(): ByteArray {
        // Made once as 32 random bytes, stored in settings and saved.
        val stored = settings.optStr("ownerRoot")?.let(::unb64)
            ?: ByteArray(32).also { SecureRandom().nextBytes(it); settings.put("ownerRoot", b64(it)); save() }
        // A copy is returned, so the caller can wipe it.
        return stored.copyOf()
    }

    fun activateCell(activation: MidnightSelectLinks.CellActivation): OperatorPairing =
        relay.operatorPair(activation.cellId, activation.secret)

    fun networkStatus(): RelayClient.NetworkStatus? = relay.networkStatus()

    fun setCellsOn(on: Boolean): RelayClient.NetworkStatus = relay.setCellsOn(on)

    fun loftHopAvailability(): LoftHopRoute.Unavailable? = relay.loftHopAvailability()

    fun setLoftHop(on: Boolean) {
        if (on) relay.enableLoftHop()
    }

    fun loftHopTaken(peer: String): LoftHopRoute.Taken? = relay.loftHopTaken(peer)

    fun loftHopLastSend(): LoftHopTransport.LastSend? = relay.loftHopLastSend()

    fun loftHopWaiting(): Boolean = relay.loftHopWaiting() && outbox.isNotEmpty()

    /**
     * Counts queued 1:1 items for the peer, but only while something waits on the hop.
     */
    fun loftHopWaitingCount(peer: String): Int =
        if (relay.loftHopWaiting()) outbox.count { it.to == peer && it.group == null } else 0

    /** Follow a move of our account to another Loft, when the move follower proves it. */
    private fun followMove(e: AccountMovedException) {
        // Without a pointer or a move follower, the original exception is rethrown.
        val pointer = e.pointer ?: throw e
        val follower = moveFollower ?: throw e
        // The follower decides the new origin; null rethrows.
        val origin = follower(pointer, accountId, relayUrl) ?: throw e
        // Same account and token at the new origin, saved with the book.
        relay = relay.sameAccountAt(origin)
        changed()
    }

    // ---------------------------------------------------------------- meeting in person

    /** The QR text others scan to start a chat with us, face to face. */
    fun inPersonCard(): String {
        // Uses our first one-time pre-key, when any is left.
        val oneTime = store.oneTimePreKeyIds().firstOrNull()
        val bundle = PreKeyPublication.bundle(store, oneTime)
        return InPersonCode.text(InPersonCode.Card(accountId, username(), bundle))
    }

    fun scanInPerson(text: String): InPersonResult? {
        val code = runCatching { InPersonCode.parse(text) }.getOrNull() ?: return null
        if (code.accountId == accountId) return InPersonResult.Failed("That's your own code.")
        return when (code) {
            is InPersonCode.Card -> try {
                // A session is started from the card's bundle unless one exists.
                if (!store.containsSession(addressOf(code.accountId, code.bundle.deviceId))) startSession(code.bundle)
                val p = person(code.accountId)
                p.accepted = true
                // Meeting in person marks them accepted and verified.
                p.verified = true
                code.username?.let { p.username = it.lowercase(); p.displayUsername = it }
                val hello = profile.copyFor(Audience.CONTACTS, now(), username()).withProfileKey(profileKey())
                // Our contacts-level profile is encrypted for the scanned device and shown back as
                // a hello QR. The same profile is also sent through the relay, best-effort.
                val sealed = sessions.encrypt(addressOf(code.accountId, code.bundle.deviceId), hello.encode()) as? EncryptResult.Sealed
                    ?: return InPersonResult.Failed("Their code couldn't be used.")
                runCatching { deliver(code.accountId, hello.encode()) }
                changed()
                InPersonResult.ShowHello(InPersonCode.text(InPersonCode.Hello(accountId, username(), sealed.envelope)), code.username)
            } catch (e: KeyChanged) {
                InPersonResult.Failed("Their safety number changed. Check it with them first.")
            }
            is InPersonCode.Hello -> {
                // A hello comes from device 1 and opens with the directory key.
                val address = addressOf(code.accountId, 1)
                when (val opened = sessions.decrypt(address, code.envelope, relay.identityOf(code.accountId))) {
                    is DecryptResult.Opened -> {
                        // The hello's plaintext is applied like any incoming message.
                        dispatch(code.accountId, 1, opened.plaintext, now(), sealed = false)
                        val p = person(code.accountId)
                        p.accepted = true
                        p.verified = true
                        code.username?.let { p.username = it.lowercase(); p.displayUsername = it }
                        shareProfileWith(code.accountId)
                        changed()
                        InPersonResult.Connected(code.username)
                    }
                    else -> InPersonResult.Failed("Their hello couldn't be opened. Show them your code again.")
                }
            }
        }
    }

    // ---------------------------------------------------------------- the offline mesh

    fun meshIdentityKey(): ByteArray = store.identity.identityKeyPair.publicKey.serialize()

    /**
     * Our waiting one-to-one messages, sealed for their recipients' phones, for the mesh to carry.
     * Only chats with a running session can go this way: the mesh carries the bare ratchet message.
     */
    fun meshOutgoing(): List<MeshOutgoing> = outbox.filter { it.group == null && it.to != accountId }.mapNotNull { item ->
        val key = store.getIdentity(LocalSignalIdentity.addressOf(item.to)) ?: return@mapNotNull null
        // Needs an identity key and a running session with device 1.
        if (!store.containsSession(addressOf(item.to, 1))) return@mapNotNull null
        // Encrypting here advances the ratchet just as a normal send would.
        val envelope = (sessions.encrypt(addressOf(item.to, 1), item.plain) as? EncryptResult.Sealed)?.envelope ?: return@mapNotNull null
        // Only envelopes of type 2 go by mesh.
        if (envelope.type != 2) return@mapNotNull null
        val payload = ChatPayload.decode(item.plain)
        // The item's expiry hint, its vaccine hash by ciphertext, and its attachment id go with
        // it.
        MeshOutgoing(envelope.body, key.serialize(), item.entryAt, payload?.let { DisappearingTimers.relayExpiryHint(it) },
            meshVaccines[sha256Hex(envelope.body)], (payload as? ChatPayload.Attachment)?.id)
    }

    /** A sealed attachment blob for the mesh to carry: the local copy, else the relay's. */
    fun meshBlob(blobId: String): ByteArray? = blobFile(MESH_DIR, blobId).takeIf { it.isFile }?.readBytes()
        ?: blobFile(ATTACHMENTS_DIR, blobId).takeIf { it.isFile }?.readBytes()
        ?: runCatching { relay.downloadAttachment(blobId) }.getOrNull()

    /** Where a sealed blob is kept: `<dir>/<kind>/<attachment id>.bin`. */
    private fun blobFile(kind: String, id: String): File {
        // Ids are limited to 1–64 letters, digits, _ or -, so the path stays inside the account
        // folder.
        require(id.matches(Regex("^[A-Za-z0-9_-]{1,64}$"))) { "bad attachment id" }
        return File(File(dir, kind), "$id.bin")
    }

    /** A whole blob the mesh brought: keep it where [attachmentBytes] looks first. */
    fun meshBlobReceived(attachmentId: String, blob: ByteArray) {
        // Saved where attachmentBytes looks first.
        val file = blobFile(MESH_DIR, attachmentId)
        file.parentFile?.mkdirs()
        file.writeBytes(blob)
    }

    /** Each sealed ordinary message's vaccine hash, by its ciphertext, so the mesh can offer it. */
    fun rememberMeshVaccine(ciphertext: ByteArray, plaintext: ByteArray) {
        // Keyed by the ciphertext's hex SHA-256, so meshOutgoing can find it.
        synchronized(meshVaccines) {
            meshVaccines[sha256Hex(ciphertext)] = MeshWire.vaccineHash(MeshWire.vaccineSecret(plaintext))
        }
    }

    /** Open an envelope the mesh brought, trying each person we have a session with. */
    fun meshReceived(envelope: MeshEnvelope): MeshOpened? {
        // Every peer with a session is tried as sender.
        val candidates = store.sessionPeers()
        return when (val opened = MeshOpener(sessions).open(envelope, candidates)) {
            is MeshOpener.Result.Opened -> {
                val payload = ChatPayload.decode(opened.plaintext)
                dispatch(opened.sender.name, opened.sender.deviceId, opened.plaintext, now(), sealed = false)
                changed()
                // Reports the sent time, any receipt times, and the vaccine secret.
                MeshOpened(payload?.sentAt, (payload as? ChatPayload.Receipt)?.sentAts.orEmpty(), MeshWire.vaccineSecret(opened.plaintext))
            }
            is MeshOpener.Result.Duplicate -> MeshOpened(null, emptyList(), null)
            MeshOpener.Result.Unreadable -> null
        }
    }

    /**
     * Forget what the mesh left with the account; how many items went. An emergency clear keeps
     * the blobs our own waiting messages still point at; a panic clear takes them all.
     */
    fun meshClear(panic: Boolean): Int {
        val folder = File(dir, MESH_DIR)
        val files = folder.list()?.toList().orEmpty()
        // An emergency clear keeps blobs our queued attachment sends still need; a panic clear
        // keeps none.
        val keep = if (panic) emptySet() else outbox.mapNotNull { (ChatPayload.decode(it.plain) as? ChatPayload.Attachment)?.id }.toSet()
        val removable = MeshBlob.emergencyRemovable(files, keep)
        removable.forEach { File(folder, "$it.bin").delete() }
        // Counted before clearing.
        val n = meshVaccines.size + held.size + removable.size
        synchronized(meshVaccines) { meshVaccines.clear() }
        held.clear()
        // A panic clear also drops incoming live locations.
        if (panic) incomingLive.clear()
        changed()
        return n
    }

    // ---------------------------------------------------------------- guardians

    private var guardianHub: GuardianRecoveryHub? = null

    /** The guardian-recovery hub for this account, built on first use. */
    fun guardians(): GuardianRecoveryHub = guardianHub ?: GuardianRecoveryHub(
        this, GuardianStore(File(dir, "guardians"), sealer, accountId),
        if (runCatching { SskrNative.toString() }.isSuccess) SskrSecretSharing else UnavailableSecretSharing,
    ).also { guardianHub = it }

    /** Send a guardian message to [to]; the envelope it went as. */
    fun sendGuardian(to: String, payload: GuardianPayload): EncryptResult {
        // Sent to device 1 only, and never queued.
        checkSendable(to)
        val message = encryptFor(to, 1, payload.encode())
        relay.sendToDevices(to, listOf(message))
        return EncryptResult.Sealed(message.envelope)
    }

    // ---------------------------------------------------------------- recovery, passwords and backups

    @Volatile
    private var recoveryCodeNow: String? = null

    /**
     * Null until a recovery code was made.
     */
    fun recoveryCreatedAt(): Long? = settings.optLong("recoveryAt", 0L).takeIf { it > 0 }

    /** Make a new recovery code for this account; the code to show once. */
    fun createRecoveryCode(): String {
        val code = RecoveryCode.generate()
        // The relay takes the new code's key.
        relay.setRecovery(RecoveryCode.key(code))
        // With a backup key, the backup is re-wrapped under the new code.
        bmk?.let { relay.putBackupWrap("recovery", AccountBackup.wrap(AccountBackup.Kind.RECOVERY, it, AccountBackup.recoverySecret(code), accountId)) }
        recoveryCodeNow = code
        // The same code is shown once by takeFreshRecoveryCode.
        pendingRecoveryCode = RecoveryCode.display(code)
        settings.put("recoveryAt", now())
        changed()
        return RecoveryCode.display(code)
    }

    fun setPassword(password: String) {
        // PasswordRules checks the password against the username too.
        val check = PasswordRules.check(password, username)
        require(check.ok) {
            when (check.problem) {
                PasswordRules.Problem.TOO_SHORT -> "Use a longer password."
                PasswordRules.Problem.TOO_LONG -> "Use a shorter password."
                PasswordRules.Problem.HAS_USERNAME -> "Leave your username out of your password."
                else -> "That password is too easy to guess."
            }
        }
        // A fresh salt each time.
        val salt = ByteArray(AccountBackup.SALT_BYTES).also { SecureRandom().nextBytes(it) }
        val keys = AccountBackup.passwordKeys(password, salt, AccountBackup.PASSWORD_ITERATIONS)
        // With a backup key, it is wrapped under the password too.
        val wrap = bmk?.let { AccountBackup.wrap(AccountBackup.Kind.PASSWORD, it, keys.wrapSecret, accountId) }
        relay.setPassword(salt, AccountBackup.PASSWORD_ITERATIONS, keys.loginKey, wrap)
        // Both derived secrets are wiped after use.
        keys.loginKey.fill(0); keys.wrapSecret.fill(0)
        changed()
    }

    fun removePassword() {
        relay.removePassword()
        // Removing the password wrap is best-effort.
        runCatching { relay.deleteBackupWrap("password") }
        changed()
    }

    /** Wrap the backup key under a new passkey's PRF secret. */
    fun addPasskeyBackup(prf: ByteArray, credentialId: String?): Boolean {
        // Without a backup key there is nothing to wrap.
        val key = bmk ?: return false
        relay.putBackupWrap("passkey", AccountBackup.wrap(AccountBackup.Kind.PASSKEY, key, prf, accountId, credentialId ?: "current"))
        return true
    }

    fun signInMethods(): SignInApi.SignInMethods? = relay.signInMethods()

    fun serverBackupInfo(): SignInApi.BackupInfo? = relay.accountBackupInfo()

    /** Turn automatic backups on right after sign-up, under the code just made. */
    fun turnOnAutoBackup(): Boolean {
        // Needs a code made on this phone since it started.
        val code = recoveryCodeNow ?: throw IllegalStateException("Make a recovery code first.")
        return turnOnAutoBackup(code)
    }

    /** Turn automatic backups on under [typedCode]; false when this Loft keeps no backups. */
    fun turnOnAutoBackup(typedCode: String): Boolean {
        val secret = AccountBackup.recoverySecret(typedCode)
        // Without a backup key, an existing recovery wrap is unlocked with the code; if there is
        // none, a new key is made.
        if (bmk == null) {
            val existing = runCatching { relay.unlockBackupWrap(recoveryKey = RecoveryCode.key(typedCode)) }.getOrNull()
            bmk = existing?.let {
                try { AccountBackup.unwrap(it, secret, accountId) } catch (e: AccountBackup.BackupException) { throw IllegalArgumentException(e.message) }
            } ?: AccountBackup.newKey()
        }
        try {
            relay.putBackupWrap("recovery", AccountBackup.wrap(AccountBackup.Kind.RECOVERY, bmk!!, secret, accountId))
        } catch (e: RelayException) {
            // 404 means the relay keeps no backups (false); 403 means the code doesn't match.
            if (e.status == 404) return false
            if (e.status == 403) throw IllegalArgumentException("That recovery code doesn't match.")
            throw e
        }
        settings.put("autoBackup", true)
        changed()
        // The first backup is best-effort.
        runCatching { backupNow(true) }
        return true
    }

    fun turnOffAutoBackup(deleteServerCopy: Boolean) {
        settings.put("autoBackup", false)
        if (deleteServerCopy) {
            relay.deleteAccountBackup()
            settings.remove("backupAt")
        }
        changed()
    }

    /** Seal everything under the backup key and upload it. */
    fun backupNow(force: Boolean = true): BackupResult {
        val key = bmk ?: throw IllegalStateException("Automatic backup isn't on.")
        // Without force, nothing uploads unless auto backup is on.
        if (!force && !flag("autoBackup", false)) return BackupResult(false, 0, settings.optLong("backupAt"))
        val plain = exportBackup()
        return try {
            relay.putAccountBackup(AccountBackup.sealBlob(key, plain, accountId))
            val at = now()
            settings.put("backupAt", at).remove("backupProblem")
            changed()
            BackupResult(true, messageCount(), at)
        } catch (e: Exception) {
            // The failure's class name is kept for autoBackupStatus.
            settings.put("backupProblem", e.javaClass.simpleName)
            save()
            throw e
        } finally {
            // The plaintext export is wiped whether or not the upload worked.
            plain.fill(0)
        }
    }

    fun backupIfDue(minIntervalMs: Long): BackupResult {
        val last = settings.optLong("backupAt", 0L)
        // Only when auto backup is on and at least minIntervalMs has passed.
        if (!flag("autoBackup", false) || now() - last < minIntervalMs) return BackupResult(false, 0, last)
        return backupNow(false)
    }

    fun restoreFromServer(): RestoreResult {
        val key = bmk ?: throw IllegalStateException("There's no backup key on this phone.")
        val blob = relay.accountBackupBlob() ?: throw IllegalStateException("There's no backup on your Loft.")
        val plain = AccountBackup.openBlob(key, blob, accountId)
        val groupsBefore = groups.size
        val peopleBefore = people.size
        val n = importBackup(plain)
        // Reports the messages restored and how many groups and people are new.
        return RestoreResult(n, groups.size - groupsBefore, people.size - peopleBefore)
    }

    fun unlockServerBackup(previousCode: String, password: String): RestoreResult {
        val wrap = relay.unlockBackupWrap(recoveryKey = RecoveryCode.key(previousCode))
            ?: throw IllegalStateException("There's no backup on your Loft.")
        // The backup key from the previous code replaces any held one.
        bmk = AccountBackup.unwrap(wrap, AccountBackup.recoverySecret(previousCode), accountId)
        // Setting the password is best-effort.
        if (password.isNotEmpty()) runCatching { setPassword(password) }
        save()
        return restoreFromServer()
    }

    fun retryNow(): Int {
        // Every item becomes due now, including jittered ones.
        outbox.forEach { it.notBefore = 0 }
        return flushOutbox()
    }

    /** Everything worth keeping, as plain JSON bytes: chats, people, groups, profile, settings. */
    fun exportBackup(): ByteArray {
        val extras = JSONObject()
        // An extra that fails to export is left out.
        BackupExtras.all.forEach { extra -> runCatching { extra.export() }.getOrNull()?.let { extras.put(extra.key, it) } }
        return JSONObject()
            .put("v", 1).put("account", accountId).put("at", now())
            .put("people", JSONArray(people.values.map { it.toJson() }))
            .put("chats", JSONObject().also { o -> chats.forEach { (k, v) -> o.put(k, JSONArray(v.filter { it.kind != ChatEntry.NOTICE }.map(::entryJson))) } })
            .put("groups", JSONArray(groups.values.filter { !it.left }.map { it.toJson() }))
            .put("profile", profile.toJson()).put("settings", settings)
            .put("att", JSONObject(attachmentKeys as Map<*, *>))
            .put("extras", extras)
            .toString().toByteArray(Charsets.UTF_8)
    }

    /** Merge a backup into this account; how many messages came back. */
    fun importBackup(bytes: ByteArray): Int {
        val j = JSONObject(String(bytes, Charsets.UTF_8))
        // Only version 1 is read.
        require(j.optInt("v") == 1) { "This backup is from a newer version." }
        // People already known keep their local record.
        j.optJSONArray("people")?.let { a ->
            for (i in 0 until a.length()) Person.fromJson(a.getJSONObject(i)).let { p -> people.putIfAbsent(p.accountId, p) }
        }
        j.optJSONObject("att")?.let { o -> o.keys().forEach { k -> attachmentKeys.putIfAbsent(k, o.getJSONObject(k)) } }
        var restored = 0
        j.optJSONObject("chats")?.let { o ->
            o.keys().forEach { k ->
                val a = o.getJSONArray(k)
                // An entry already held with the same time, direction and author is skipped.
                // Merged chats are re-sorted and cut to MAX_PER_CHAT.
                val have = chatOf(k)
                val incoming = (0 until a.length()).mapNotNull { entryFrom(a.getJSONObject(it)) }
                    .filter { e -> have.none { it.at == e.at && it.outgoing == e.outgoing && it.fromAccountId == e.fromAccountId } }
                if (incoming.isNotEmpty()) {
                    chats[k] = (have + incoming).sortedBy { it.at }.takeLast(MAX_PER_CHAT)
                    restored += incoming.size
                }
            }
        }
        // Restored groups clear keyShared, so the key is shared again on the next post.
        j.optJSONArray("groups")?.let { a ->
            for (i in 0 until a.length()) Group.fromJson(a.getJSONObject(i)).let { g -> groups.putIfAbsent(g.id, g.also { it.keyShared.clear() }) }
        }
        // The backup's profile is used only when ours has no name.
        if (profile.displayName.isBlank()) j.optJSONObject("profile")?.let { profile = runCatching { OwnProfile.fromJson(it) }.getOrDefault(profile) }
        // Only settings missing here are taken.
        j.optJSONObject("settings")?.let { s -> s.keys().forEach { k -> if (!settings.has(k)) settings.put(k, s.get(k)) } }
        j.optJSONObject("extras")?.let { ex -> BackupExtras.all.forEach { extra -> ex.optJSONObject(extra.key)?.let { runCatching { extra.restore(it) } } } }
        changed()
        return restored
    }

    /** Delete this account on the relay. */
    fun deleteAccount() {
        relay.deleteAccount(null, false)
    }

    /** Our founding tier and unlocked packs, from the relay at most every six hours. */
    private fun refreshTier() {
        val at = now()
        // At most once per TIER_REFRESH_MS (6 hours); the attempt is stamped before fetching.
        if (at - settings.optLong("tierAt", 0L) < TIER_REFRESH_MS) return
        settings.put("tierAt", at)
        val mine = runCatching { relay.tierMe() }.getOrNull() ?: return
        settings.put("foundingTier", mine.tier).put("rankPacks", JSONArray(mine.unlockedPacks))
    }

    fun unlockedPacks(): Set<String> = settings.optJSONArray("rankPacks").strings().toSet()

    /** Keep enough one-time pre-keys on the relay for new chats to start. */
    private fun topUpPreKeys() {
        // A failed count skips this round.
        val left = runCatching { relay.oneTimePreKeyCount() }.getOrNull() ?: return
        if (left >= PREKEY_LOW) return
        // New ids continue after the highest one held.
        val first = (store.oneTimePreKeyIds().maxOrNull() ?: 0) + 1
        // Makes five times the default one-time count.
        val fresh = PreKeyGenerator.oneTimePreKeys(first, PreKeyPublication.DEFAULT_ONE_TIME_COUNT * 5)
        fresh.forEach { store.storePreKey(it.id, it) }
        runCatching { relay.uploadOneTimePreKeys(store, fresh.map { it.id }) }
    }

    // ---------------------------------------------------------------- nested types

    enum class CoverResult { SENT, UNSUPPORTED, FAILED }

    class BackupResult(val uploaded: Boolean, val messages: Int, val at: Long)

    class RestoreResult(val messages: Int, val groups: Int, val contacts: Int)

    class RecoverResult(val account: SignalAccount, val canRestore: Boolean)

    class AutoBackupStatus(val on: Boolean, val uploadedAt: Long?, val problem: String?)

    class UsernamePeek(val username: String, val accountId: String?, val available: Boolean, val displayName: String?)

    sealed interface ScheduleResult {
        class Held(val relayId: String, val sentAt: Long, val timer: Int, val stamp: String?, val blob: ScheduledBlob?) : ScheduleResult
        data object IdentityChanged : ScheduleResult
        data object Unsupported : ScheduleResult
    }

    enum class GroupReseal { RESEALED, RELEASED, CANCELLED, NOT_NOW }

    class GroupResealResult(val outcome: GroupReseal, val stamp: String?)

    /** A photo held on the relay with a scheduled message: its attachment, keys and caption. */
    class ScheduledBlob(val attachmentId: String, val key: ByteArray, val digest: ByteArray, val mime: String, val size: Long, val caption: String?) {
        fun withCaption(text: String?): ScheduledBlob = ScheduledBlob(attachmentId, key, digest, mime, size, text?.takeIf { it.isNotBlank() })

        /** The blob as one line of text, for the scheduled queue to keep. */
        fun encode(): String = JSONObject().put("id", attachmentId).put("k", b64(key)).put("d", b64(digest)).put("m", mime)
            .put("s", size).putOpt("c", caption).toString()

        companion object {
            fun decode(text: String): ScheduledBlob? = runCatching {
                val j = JSONObject(text)
                ScheduledBlob(j.getString("id"), unb64(j.getString("k")), unb64(j.getString("d")), j.getString("m"), j.getLong("s"), j.optStr("c"))
            }.getOrNull()
        }
    }

    sealed interface InviteLinkPreview {
        /** A working link: its parts and the group it opens. */
        class Ready(val parts: GroupInviteLink.Parts, val invite: GroupInviteLink.Invite) : InviteLinkPreview
        class Problem(val message: String) : InviteLinkPreview
    }

    sealed interface InPersonResult {
        class ShowHello(val helloCode: String, val username: String?) : InPersonResult
        class Connected(val username: String?) : InPersonResult
        class Failed(val reason: String) : InPersonResult
    }

    /** Receives guardian messages as they arrive. */
    interface GuardianInbox {
        fun onGuardian(from: String, fromIdentity: String, payload: GuardianPayload)
    }

    class SealedSenderStatus(
        val enabled: Boolean,
        val hasKey: Boolean,
        val refused: Boolean,
        val multiDevice: Boolean,
        val waiting: Int,
        val lastSentSealed: Boolean?,
        val lastReceivedSealed: Boolean?,
    )

    class SealedGroupStatus(
        val enabled: Boolean,
        val offered: Boolean?,
        val planned: SealedGroupSplit.Receipt,
        val lastPost: SealedGroupSplit.Receipt?,
    )

    /** One of our own messages for the offline mesh to carry. */
    class MeshOutgoing(
        val body: ByteArray,
        val peerIdentityKey: ByteArray,
        val sentAt: Long,
        val expiresAt: Long?,
        val vaccineHash: ByteArray?,
        val blobId: String?,
    )

    companion object {
        /** Signature check for official-account statements, installed at start. */
        @Volatile
        var officialCheck: CellFailover.SignatureCheck? = null

        /** Decides whether to follow a move pointer: the new home's origin, or null. */
        @Volatile
        var moveFollower: ((CellFailover.MovePointer, String, String) -> String?)? = null

        private const val BOOK = "book.sealed"
        private const val STORE = "signal.store"
        private const val ID_FILE = "account-id"
        private const val MAX_PER_CHAT = 5_000
        private const val MAX_ATTACHMENT = 26_213_376
        private const val EDIT_WINDOW_MS = 24 * 60 * 60 * 1000L
        private const val DELETE_WINDOW_MS = 24 * 60 * 60 * 1000L
        private const val TYPING_MS = 15_000L
        private const val GROUP_CALL_MS = 6 * 60 * 60 * 1000L
        private const val PREKEY_LOW = 10
        private const val MESH_DIR = "mesh-blobs"
        private const val ATTACHMENTS_DIR = "attachments"
        private const val TIER_REFRESH_MS = 6 * 60 * 60 * 1000L
        private const val CERTIFICATE_MARGIN_MS = 60 * 60 * 1000L
        private const val SEALED_REFUSED = "sealed_refused"
        private const val REASON_BLOCKED = "You blocked this person. Unblock them to send."
        private const val REASON_KEY_CHANGED = "Their safety number changed. Check it, then accept the change to send."

        // Notices kept in a chat, as the words they show.
        private const val NOTICE_KEY_CHANGED = "Safety number changed"
        private const val NOTICE_SCREENSHOT = "Took a screenshot"
        private const val NOTICE_FOUNDER_HELLO = "Said hi from the founders' list"
        private const val NOTICE_SAID_HI = "You said hi"
        private const val NOTICE_TIMER = "Disappearing messages: "
        private const val NOTICE_LEFT = "Left the group: "
        private const val NOTICE_REMOVED = "You were removed from this group"
        private const val NOTICE_INVITED = "Invited by "

        private fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        private fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
        private fun unb64(text: String): ByteArray = Base64.getDecoder().decode(text)
        /**
         * An absent key and an explicit JSON null both read as null.
         */
        private fun JSONObject.optStr(key: String): String? = if (has(key) && !isNull(key)) optString(key) else null
        /**
         * A null array reads as empty.
         */
        private fun JSONArray?.strings(): List<String> = this?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()

        /** A fresh store with a new identity and pre-keys, for [accountId], in an emptied [dir]. */
        private fun freshStore(dir: File, sealer: RecordSealer, accountId: String): ProtectedSignalStore {
            // Wipes whatever the folder held before making the new store.
            dir.deleteRecursively()
            check(dir.mkdirs() || dir.isDirectory) { "The account folder can't be made." }
            val store = ProtectedSignalStore.create(File(dir, STORE), sealer, LocalSignalIdentity.create(accountId))
            PreKeyPublication.provision(store, oneTimeCount = PreKeyPublication.DEFAULT_ONE_TIME_COUNT * 5)
            return store
        }

        /** Keep the account's id beside its store, so the next start can open it. */
        private fun finish(account: SignalAccount): SignalAccount {
            // The id file is what open() looks for first.
            File(account.dir, ID_FILE).writeText(account.accountId)
            account.save()
            return account
        }

        /** Open the account kept in [dir]; null when there is none. */
        fun open(dir: File, sealer: RecordSealer, relayBaseUrl: String): SignalAccount? {
            val idFile = File(dir, ID_FILE)
            // No id file means no account here.
            if (!idFile.isFile) return null
            val id = AccountId.requireValid(idFile.readText().trim())
            val store = ProtectedSignalStore.open(File(dir, STORE), sealer, id)
            val book = File(dir, BOOK)
            val context = "midnight-select/signal-account/book/v1/$id".toByteArray(Charsets.UTF_8)
            // The book is opened here only for the relay origin and token; load() opens it again.
            val head = if (book.isFile) JSONObject(String(sealer.open(book.readBytes(), context), Charsets.UTF_8)) else JSONObject()
            // A book without a token does not open.
            val token = head.optStr("token") ?: return null
            val client = RelayClient(head.optStr("relay") ?: relayBaseUrl, token)
            return SignalAccount(dir, sealer, client, store).also { it.load() }
        }

        /** Sign up with an invite or a claim code. */
        fun register(
            dir: File,
            sealer: RecordSealer,
            relayBaseUrl: String,
            invite: String?,
            username: String,
            claimCode: String?,
        ): SignalAccount {
            val store = freshStore(dir, sealer, AccountId.generate())
            val client = RelayClient(relayBaseUrl)
            val granted = when {
                claimCode != null -> client.registerWithClaim(store, username, claimCode)
                // The invite path keeps the asked-for username; the claim path takes the relay's.
                invite != null -> username.also { client.register(invite, store, it) }
                else -> throw RelayException(403, "invite_required")
            }
            // Registration must leave the client holding a token.
            checkNotNull(client.getToken()) { "The relay gave no sign-in token." }
            return finish(SignalAccount(dir, sealer, client, store).also {
                it.username = granted.lowercase()
                it.displayUsername = granted
            })
        }

        /** Sign up openly, with a solved puzzle. */
        fun registerOpen(
            dir: File,
            sealer: RecordSealer,
            relayBaseUrl: String,
            username: String,
            challenge: String,
            nonce: String,
        ): SignalAccount {
            val store = freshStore(dir, sealer, AccountId.generate())
            val client = RelayClient(relayBaseUrl)
            val signedUp = client.registerOpen(store, username, challenge, nonce)
            checkNotNull(client.getToken()) { "The relay gave no sign-in token." }
            return finish(SignalAccount(dir, sealer, client, store).also {
                it.username = signedUp.username.lowercase()
                it.displayUsername = signedUp.displayUsername
            })
        }

        /** Recover an account on this phone from its username and recovery code. */
        fun recover(dir: File, sealer: RecordSealer, relayBaseUrl: String, username: String, code: String): RecoverResult {
            // A code that doesn't normalize is refused before any network call.
            val normalized = RecoveryCode.normalize(code) ?: throw IllegalArgumentException("That doesn't look like a recovery code.")
            val client = RelayClient(relayBaseUrl)
            val recoveryKey = RecoveryCode.key(normalized)
            val (id, wrap) = client.recoverCheckWithWrap(username, recoveryKey)
            // A wrap that fails to open means no backup key.
            val backupKey = wrap?.let { runCatching { AccountBackup.unwrap(it, AccountBackup.recoverySecret(normalized), id) }.getOrNull() }
            // A new identity is made on this phone for the recovered id.
            val store = freshStore(dir, sealer, id)
            // A new code replaces the one used, and the backup key is wrapped under it.
            val next = RecoveryCode.generate()
            val nextWrap = backupKey?.let { AccountBackup.wrap(AccountBackup.Kind.RECOVERY, it, AccountBackup.recoverySecret(next), id) }
            client.recover(username, recoveryKey, RecoveryCode.key(next), store, nextWrap)
            val account = SignalAccount(dir, sealer, client, store).also {
                it.username = username.lowercase()
                it.displayUsername = username
                it.bmk = backupKey
                it.recoveryCodeNow = next
                it.pendingRecoveryCode = RecoveryCode.display(next)
                it.settings.put("recoveryAt", System.currentTimeMillis())
                // With a backup key, auto backup is on.
                if (backupKey != null) it.settings.put("autoBackup", true)
            }
            // Saved before checking for a server backup.
            finish(account)
            val canRestore = backupKey != null && runCatching { client.accountBackupInfo() != null }.getOrDefault(false)
            return RecoverResult(account, canRestore)
        }

        /** Check a username and password; the ticket, and the secret that opens a password backup. */
        fun passwordTicket(relayBaseUrl: String, username: String, password: String, ticket: String?): Pair<SignInApi.SignInTicket, ByteArray?> {
            val client = RelayClient(relayBaseUrl)
            val params = client.passwordParams(username)
            val keys = AccountBackup.passwordKeys(password, params.salt, params.iterations)
            val signedIn = client.authPassword(username, keys.loginKey, ticket)
            // The login key is wiped; the wrap secret goes back to the caller, who must wipe it.
            keys.loginKey.fill(0)
            return signedIn to keys.wrapSecret
        }

        /** Finish a sign-in: a new identity on this phone for the account the ticket names. */
        fun signIn(
            dir: File,
            sealer: RecordSealer,
            relayBaseUrl: String,
            ticket: SignInApi.SignInTicket,
            recoveryCode: String?,
            backupSecret: ByteArray?,
        ): SignalAccount {
            val id = AccountId.requireValid(ticket.accountId)
            // The backup secret is tried first, then the recovery code.
            val backupKey = ticket.backupWrap?.let { wrap ->
                backupSecret?.let { runCatching { AccountBackup.unwrap(wrap, it, id) }.getOrNull() }
                    ?: recoveryCode?.let { runCatching { AccountBackup.unwrap(wrap, AccountBackup.recoverySecret(it), id) }.getOrNull() }
            }
            val store = freshStore(dir, sealer, id)
            val client = RelayClient(relayBaseUrl)
            val next = RecoveryCode.generate()
            val nextWrap = backupKey?.let { AccountBackup.wrap(AccountBackup.Kind.RECOVERY, it, AccountBackup.recoverySecret(next), id) }
            // The relay takes the new identity and a fresh recovery code in one step.
            client.authComplete(ticket.ticket, store, RecoveryCode.key(next), recoveryCode?.let { RecoveryCode.key(it) }, nextWrap)
            val account = SignalAccount(dir, sealer, client, store).also {
                it.username = ticket.username.lowercase()
                it.displayUsername = ticket.displayUsername
                it.recoveryCodeNow = next
                it.pendingRecoveryCode = RecoveryCode.display(next)
                it.settings.put("recoveryAt", System.currentTimeMillis())
            }
            // Without a wrap in the ticket, the backup secret tries the relay's wrap.
            account.bmk = backupKey ?: backupSecret?.let { secret ->
                runCatching { client.unlockBackupWrap() }.getOrNull()?.let { runCatching { AccountBackup.unwrap(it, secret, id) }.getOrNull() }
            }
            // Auto backup is on when a backup key was found.
            if (account.bmk != null) account.settings.put("autoBackup", true)
            return finish(account)
        }
    }
}
