/*
 * Models every kind of conversation message as a subtype of one sealed interface and turns each to
 * and from versioned JSON bytes. A caller builds a payload, whose init block rejects inconsistent
 * field combinations, and encode writes one JSONObject with v, sentAt, a kind tag and that kind's
 * fields, then enforces a 65,536-byte ceiling. decode runs the reverse path: it parses the bytes,
 * reads the shared v, sentAt, groupId and exp fields, dispatches on kind, checks or trims each
 * field and lets the same constructors apply their rules, turning any rejection into null. The
 * companion holds wire limits, sticker and reaction vocabularies and the groupOf and
 * isOneToOneOnly routing helpers. Sent wraps another payload and is encoded and decoded
 * recursively.
 */
package com.renvotro.midnightmessenger.signalpilot

import java.util.Base64
import java.util.UUID
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The call actions that switch video. */
val VIDEO_SWITCH = setOf(CallAction.VIDEO_ASK, CallAction.VIDEO_YES, CallAction.VIDEO_NO)

/**
 * Everything a conversation can carry, encoded as JSON.
 */
sealed interface ChatPayload {
    /** Sender's wall clock. */
    val sentAt: Long

    // Every branch starts from the same v and sentAt fields, so decode can check the version and
    // read sentAt before it looks at kind. Optional fields go through putOpt, which leaves the key
    // out when the value is null, and decode treats an absent key as the default; a new field
    // needs matching changes on both sides to round-trip.
    fun encode(): ByteArray {
        val json = JSONObject()
            .put("v", VERSION)
            .put("sentAt", sentAt)
        // Each subtype writes its own kind string here; decode needs a branch with the same
        // string, otherwise its else returns null and the frame is silently unreadable.
        when (this) {
            is Text -> {
                // groupId is written as the UUID string and read back at the top of decode for
                // every kind. exp holds timer seconds and must be one of TIMER_CHOICES on decode,
                // or the whole frame becomes null.
                json.put("kind", "text").put("text", text)
                    .putOpt("groupId", groupId?.toString())
                    .putOpt("exp", expires)
                // An empty mention list is left out rather than written as an empty array; decode
                // reads a missing key as emptyList, so both round-trip to the same value. Decode
                // caps the array at 50 entries and validates each as an account id.
                if (mentions.isNotEmpty()) json.put("mentions", JSONArray(mentions))
                // The update flag is written only when true; decode compares opt("update") with
                // true, so a missing key reads back as false.
                json.putOpt("quote", quote?.let { q ->
                    JSONObject().put("author", q.author).put("sentAt", q.sentAt)
                        .put("snippet", q.snippet).also { if (q.update) it.put("update", true) }
                })
                json.putOpt("preview", preview?.toJson())
                // automatic and fwd are written only when true, and decode compares the raw value
                // with true, so a string "true" or the number 1 reads back as false rather than
                // failing.
                if (automatic) json.put("automatic", true)
                json.putOpt("effect", effect?.id)
                json.putOpt("ai", ai?.wire)
                json.putOpt("seal", seal)
                // The admin flag travels as note = "group_admin"; decode honours it only when the
                // frame also names a group, so on a one-to-one text it reads back as false.
                if (adminNote) json.put("note", "group_admin")
                json.putOpt("tr", translated?.toJson())
                if (forwarded) json.put("fwd", true)
                if (once) json.put("once", true)
            }
            is Image -> {
                // The JPEG is inlined as base64, which grows it by a third: a 47,104-byte image
                // (MAX_INLINE_JPEG) becomes 62,808 characters, leaving 2,728 bytes of the
                // 65,536-byte ceiling for every other field. Decode rejects a decoded JPEG above
                // MAX_INLINE_JPEG.
                json.put("kind", "image").put("jpeg", b64(jpeg))
                    .putOpt("caption", caption)
                    .putOpt("groupId", groupId?.toString())
                    .putOpt("exp", expires)
                if (once) json.put("once", true)
            }
            is Attachment -> {
                // Only the upload id, the key and digest (base64), the MIME type and the size
                // travel; decode requires the id to be 22 URL-safe characters, key and digest to
                // be 32 bytes each and size to lie in 1..MAX_ATTACHMENT_BYTES.
                json.put("kind", "attachment").put("id", id).put("key", b64(key))
                    .put("digest", b64(digest)).put("mime", mime).put("size", size)
                    .putOpt("caption", caption)
                    .putOpt("thumbnail", thumbnailJpeg?.let { b64(it) })
                    .putOpt("durationMs", durationMs)
                    .putOpt("groupId", groupId?.toString())
                    .putOpt("exp", expires)
                // once and fwd are never both written, because the Attachment init already rejects
                // that pair; name, when set, belongs to a file MIME by the same init.
                if (once) json.put("once", true)
                if (forwarded) json.put("fwd", true)
                json.putOpt("name", name)
            }
            is Sticker -> json.put("kind", "sticker").put("id", id)
                .putOpt("alt", CarrierStickers.alt(id))
                .putOpt("groupId", groupId?.toString())
                .putOpt("exp", expires)
            is Call -> {
                // The action travels by its enum constant name and decode maps it back with
                // CallAction.valueOf, so renaming a constant makes frames using the old name fail
                // to decode.
                json.put("kind", "call").put("callId", callId)
                    .put("action", action.name).put("video", video)
                    .putOpt("key", mediaKey?.let { b64(it) })
                    .putOpt("groupId", groupId?.toString())
                // Only a group call names its roster epoch.
                if (groupId != null) json.put("epoch", epoch)
                // Decode keeps reason only when it is "busy" or "failed", so any other value
                // written here reads back as null.
                json.putOpt("reason", reason)
                // Decode accepts emoji only on a REACT frame and requires it to be in
                // CallReactions.ALLOWED there; any other action carrying an emoji fails to decode.
                json.putOpt("emoji", emoji)
                // Decode caps the SDP at MAX_CALL_SDP characters and accepts it only on a
                // one-to-one OFFER or ACCEPT.
                json.putOpt("sdp", sdp)
                // Media hints ride only with the SDP they annotate.
                json.putOpt("media", media?.takeIf { sdp != null }?.let { JSONArray(it) })
                // The region rides on the offer only.
                json.putOpt(
                    "region",
                    CallRegions.normalize(region)?.takeIf { action == CallAction.OFFER },
                )
                // Caps ride on the offer and the accept.
                json.putOpt(
                    "caps",
                    CallCaps.normalize(caps)?.takeIf {
                        // Decode applies the same OFFER/ACCEPT test to the raw action string, so
                        // caps set on any other action are neither written nor read.
                        action == CallAction.OFFER || action == CallAction.ACCEPT
                    }?.let { JSONArray(it) },
                )
                // The watch slice; decode accepts it only on a WATCH frame.
                json.putOpt("watch", watch)
                // A reaction rides only with REACT.
                json.putOpt(
                    "reaction",
                    reaction?.takeIf { action == CallAction.REACT },
                )
            }
            is Receipt -> json.put("kind", "receipt")
                .put("sentAts", JSONArray(sentAts))
                .let { if (read) it.put("read", true) else it }
            is DraftSync -> json.put("kind", "draft_sync").put("chat", chat)
                .put("text", text).putOpt("cursor", cursor)
                .putOpt("reply", replyAuthor?.let {
                    // In org.json, put with a null value removes the key, so this relies on
                    // replyAt being non-null whenever replyAuthor is; the DraftSync init requires
                    // both or neither, which keeps "at" present.
                    JSONObject().put("author", it).put("at", replyAt)
                })
                .put("edited", edited).put("device", device)
            is Typing -> json.put("kind", "typing").put("started", started)
            is GroupTyping -> json.put("kind", "group_typing")
                .put("groupId", groupId.toString())
                .put("started", started)
            is Presence -> json.put("kind", "presence").put("online", online)
            is LiveLocationUpdate -> {
                // stop and bg are written only when true; decode accepts them only as the literal
                // true, so a frame with "stop": false fails to decode.
                json.put("kind", "location").put("share", shareId)
                    .putOpt("spot", spot?.let(LiveLocation::spotJson))
                    .putOpt("until", until)
                if (background) json.put("bg", true)
                if (stop) json.put("stop", true)
            }
            is Reaction -> json.put("kind", "reaction")
                .put("author", targetAuthor).put("target", targetSentAt)
                .putOpt("emoji", emoji)
                .putOpt("groupId", groupId?.toString())
            is Delete -> json.put("kind", "delete")
                .put("author", targetAuthor).put("target", targetSentAt)
                .putOpt("groupId", groupId?.toString())
            is Edit -> json.put("kind", "edit").put("target", targetSentAt)
                .put("text", text)
                .putOpt("groupId", groupId?.toString())
            is Pin -> json.put("kind", "pin").put("author", targetAuthor)
                .put("target", targetSentAt).put("pin", pin)
                .put("groupId", groupId.toString())
            is Screenshot -> json.put("kind", "screenshot")
                .putOpt("target", targetSentAt)
                .let { if (recording) it.put("recording", true) else it }
            is Report -> json.put("kind", "report").put("groupId", groupId.toString())
                .put("author", targetAuthor).put("target", targetSentAt)
                .putOpt("reason", reason)
            is MemberReveal -> json.put("kind", "member_reveal")
                .put("groupId", groupId.toString())
                .putOpt("username", username)
                .let { if (roll > 0) it.put("roll", roll) else it }
            is GroupPhoto -> json.put("kind", "group_photo")
                .put("groupId", groupId.toString())
                // Absence means no photo.
                .putOpt("jpeg", jpeg?.let { b64(it) })
            is Mute -> json.put("kind", "mute").put("target", target)
                .put("mute", mute).put("groupId", groupId.toString())
            is Timer -> json.put("kind", "timer").put("seconds", seconds)
                .putOpt("groupId", groupId?.toString())
            is HostSettings -> json.put("kind", "host_settings").put("joins", joins)
                .put("groupId", groupId.toString())
            is JoinRequest -> json.put("kind", "community_join")
                .put("groupId", groupId.toString()).putOpt("note", note)
                .putOpt("answer", answer)
                .putOpt("code", code)
                .let { if (ageConfirmed) it.put("age", true) else it }
                .let { if (areaConfirmed) it.put("area", true) else it }
            is GroupLinkJoin -> json.put("kind", "group_link_join")
                .put("groupId", groupId.toString())
                .put("invite", invite)
                .put("token", token)
            is Leave -> json.put("kind", "group_leave").put("groupId", groupId.toString())
            is GroupChangeNotice -> json.put("kind", "group_change")
                .put("groupId", groupId.toString())
                .put("admin", record.toJson())
            is Sent -> json.put("kind", "sent")
                .put("payload", JSONObject(String(payload.encode(), Charsets.UTF_8)))
                .putOpt("to", to)
            is SenderKeyRequest -> json.put("kind", "sender_key_request")
                .putOpt("distributionId", distributionId?.toString())
                .putOpt("groupId", groupId?.toString())
            is GroupKey -> {
                // The name, full roster and distribution bytes are always written; the community
                // card nests its own fields, adding admins and broadcast only when set and count
                // only when non-null.
                json.put("kind", "group_key").put("groupId", groupId.toString())
                    .put("groupName", groupName)
                    .put("members", JSONArray(memberAccountIds))
                    .put("distribution", b64(distribution))
                json.putOpt("community", community?.let { card ->
                    JSONObject().put("handle", card.handle).put("description", card.description)
                        .put("owner", card.ownerAccountId)
                        .also { if (card.admins.isNotEmpty()) it.put("admins", JSONArray(card.admins)) }
                        .also { if (card.broadcast) it.put("broadcast", true) }
                        .putOpt("count", card.memberCount)
                })
                // Epoch 0 and version 0 are omitted and decode defaults both to 0; decode also
                // rejects a negative epoch and clamps gv into 0..1000 instead of rejecting it.
                if (epoch > 0) json.put("epoch", epoch)
                // Decode reads admission only when a community card is present and admin only when
                // it is absent, so a value set on the other side does not survive the round trip.
                json.putOpt("admission", admission?.toJson())
                json.putOpt("admin", admin?.toJson())
                if (version > 0) json.put("gv", version)
            }
            is PaymentRequest -> {
                // A plain request puts its address under "address"; a token request writes the
                // asset fields and moves the address to "to". payAddress enforces exactly this
                // split on decode, rejecting a token frame that also has "address".
                json.put("kind", "pay_request")
                if (asset == null) json.put("address", address)
                else { asset.put(json); json.put("to", address) }
                json.putOpt("amount", amount)
                    .putOpt("exp", expires)
            }
            is PaymentAsk -> {
                json.put("kind", "pay_ask")
                // An ask carries no address at all; with an asset, the asset fields alone say what
                // is wanted and the PaymentAsk init forbids an amount beside them.
                asset?.put(json)
                json.putOpt("amount", amount)
                    .putOpt("exp", expires)
            }
            is PaymentSent -> {
                json.put("kind", "pay_sent")
                if (asset == null) json.put("address", address)
                else { asset.put(json); json.put("to", address) }
                // Decode requires amount to match AMOUNT and tx to match TRANSACTION; req, when
                // present, is read with getLong.
                json.put("amount", amount).put("tx", transaction)
                    .putOpt("req", forRequest)
                    .putOpt("exp", expires)
            }
            is WalletRequest -> json.put("kind", "wallet_request")
                .put("chain", chain).put("network", network)
            is WalletReply -> json.put("kind", "wallet_reply")
                .put("chain", chain).put("network", network).put("address", address)
            is Profile -> json.put("kind", "profile")
                .put("displayName", displayName)
                .putOpt("pronouns", pronouns)
                .putOpt("bio", bio)
                .put("business", isBusiness)
                .putOpt("avatarJpeg", avatarJpeg?.let { b64(it) })
                // Omitted when there are no details to send.
                .putOpt("details", details?.toJson()?.takeIf { it.length() > 0 })
                .let { if (aiHost) it.put("aiHost", true) else it }
                .putOpt("username", username)
                .putOpt("profileKey", profileKey?.let { b64(it) })
                .let { if (sealedGroups && profileKey != null) it.put("sealedGroups", 1) else it }
            is Story -> json.put("kind", "story")
                .put("id", id.toString())
                .putOpt("jpeg", jpeg?.let { b64(it) })
                .putOpt("attachment", attachment?.toJson())
                .putOpt("caption", caption)
                .putOpt("bg", background)
                .putOpt("text", text)
                .putOpt("font", font)
                .putOpt("bg2", background2)
                .putOpt("tc", textColor)
                .putOpt("fx", motion)
                .putOpt("hours", hours)
            is Interest -> json.put("kind", "interest").put("on", on)
            is Meetup -> json.put("kind", "meetup")
                .putOpt("label", label)
                .putOpt("lat", lat)
                .putOpt("lon", lon)
                .put("until", until)
            is FounderHello -> json.put("kind", "founder_hello")
        }
        // The ceiling applies to the final UTF-8 bytes after every field, so a long caption or SDP
        // can push an otherwise valid payload past 65,536 bytes and require throws
        // IllegalArgumentException out of encode. For Sent, the inner payload's encode runs first
        // and is held to the same limit.
        return json.toString().toByteArray(Charsets.UTF_8).also {
            require(it.size <= 65_536) {
                "payload too large for an inline message"
            }
        }
    }

    /** @property groupId set when the message was sent to a group. */
    class Text(
        val text: String,
        override val sentAt: Long,
        val groupId: UUID? = null,
        /** Auto-delete timer in seconds, null if off. */
        val expires: Int? = null,
        val quote: Quote? = null,
        /** Mentioned account ids. */
        val mentions: List<String> = emptyList(),
        val preview: LinkPreview? = null,
        /** Marks an automatic message rather than one typed by a person. */
        val automatic: Boolean = false,
        /** A celebration overlay. Null for an ordinary message: the field is absent. */
        val effect: MessageEffect? = null,
        /** Declared AI authorship; null for the ordinary human case, absent. */
        val ai: AiAuthorship? = null,
        /**
         * 1:1 midnight letter seal expiry (epoch ms, at most 370 days out);
         * null for ordinary text. Letters are 1:1 only: the constructor
         * rejects a seal on a group message.
         */
        val seal: Long? = null,
        /** Translation mark. */
        val translated: TranslationMark? = null,
        /** A group admin notice. */
        val adminNote: Boolean = false,
        /** Forwarded content. */
        val forwarded: Boolean = false,
        /** 1:1 read-once text. */
        val once: Boolean = false,
    ) : ChatPayload {
        init {
            // The preview's URL must be one of the URLs LinkPreviews finds in the text, so a
            // preview can only describe a link the message contains.
            require(preview == null || LinkPreviews.urlsIn(text).contains(preview.url)) {
                "preview url not in the text"
            }
            // A seal is allowed only without a group and must lie after sentAt by at most
            // 31,968,000,000 ms, the 370 days stated above; with sentAt 1,000 a seal of 1,000
            // fails (not in the future) and 31,968,001,000 passes.
            require(seal == null ||
                (groupId == null && seal > sentAt && seal - sentAt <= 31_968_000_000L)) {
                "invalid letter seal"
            }
            // Read-once text excludes a group, a seal and a preview; decode drops any preview
            // before construction, so a read-once frame carrying one still decodes.
            require(!once || (groupId == null && seal == null && preview == null)) {
                "a read-once message is 1:1 text only"
            }
        }
    }

    // Unlike Attachment, the image bytes travel inline; decode rejects a JPEG larger than
    // MAX_INLINE_JPEG and cuts the caption to 500 characters.
    class Image(
        val jpeg: ByteArray,
        val caption: String?,
        override val sentAt: Long,
        val groupId: UUID? = null,
        val expires: Int? = null,
        val once: Boolean = false,
    ) : ChatPayload

    /** An upload-server pointer plus the key to read it. */
    class Attachment(
        val id: String,
        val key: ByteArray,
        val digest: ByteArray,
        val mime: String,
        val size: Long,
        val caption: String?,
        val thumbnailJpeg: ByteArray?,
        val durationMs: Long?,
        override val sentAt: Long,
        val groupId: UUID? = null,
        val expires: Int? = null,
        /** View once; never forwarded and never a file. */
        val once: Boolean = false,
        /** Forwarded content. */
        val forwarded: Boolean = false,
        /** Original filename for a file; null for photo and video. */
        val name: String? = null,
    ) : ChatPayload {
        /**
         * The three rules tie view-once, forwarding and files together. Decode avoids failing the
         * first one by clearing fwd whenever once is set, while a file frame with once set is
         * rejected before construction.
         */
        init {
            require(!once || !forwarded) { "view once is never forwarded" }
            require(name == null || FileMessages.isFileMime(mime)) { "only a file has a name" }
            require(!once || !FileMessages.isFileMime(mime)) { "a file is never view once" }
        }

        /**
         * Derived from mime on each access, so it always agrees with the name and view-once rules
         * checked in init.
         */
        val isFile: Boolean get() = FileMessages.isFileMime(mime)
    }

    /** Reference to a sticker bundled in the app, by id. */
    class Sticker(
        val id: String,
        override val sentAt: Long,
        val groupId: UUID? = null,
        val expires: Int? = null,
    ) : ChatPayload

    /** A call signalling frame. */
    class Call(
        val callId: String,
        val action: CallAction,
        val video: Boolean,
        val mediaKey: ByteArray?,
        override val sentAt: Long,
        val groupId: UUID? = null,
        val epoch: Int = 0,
        val reason: String? = null,
        val emoji: String? = null,
        val sdp: String? = null,
        val media: List<String>? = null,
        val region: String? = null,
        val caps: List<String>? = null,
        val watch: String? = null,
        val reaction: String? = null,
    ) : ChatPayload

    // The target message is identified by its author and sentAt, not by an id; decode requires a
    // present emoji to be in REACTIONS, and an empty or missing emoji reads as null.
    class Reaction(
        val targetAuthor: String,
        val targetSentAt: Long,
        /** Null removes a previous reaction. */
        val emoji: String?,
        override val sentAt: Long,
        val groupId: UUID? = null,
    ) : ChatPayload

    /** Delete a message for everyone. */
    class Delete(
        val targetAuthor: String,
        val targetSentAt: Long,
        override val sentAt: Long,
        val groupId: UUID? = null,
    ) : ChatPayload

    /** Pin or unpin another author's message inside a group. */
    class Pin(
        val targetAuthor: String,
        val targetSentAt: Long,
        val pin: Boolean,
        override val sentAt: Long,
        val groupId: UUID,
    ) : ChatPayload

    /** Edit an earlier text message. */
    class Edit(
        val targetSentAt: Long,
        val text: String,
        override val sentAt: Long,
        val groupId: UUID? = null,
    ) : ChatPayload

    /** Screenshot or screen recording notice. */
    class Screenshot(
        val targetSentAt: Long?,
        val recording: Boolean,
        override val sentAt: Long,
    ) : ChatPayload

    // Acknowledges several messages at once by their sentAt values. Decode requires 1 to 500
    // entries, while this constructor accepts any list, so an empty list encodes but does not
    // decode. read is written only when true.
    class Receipt(
        val sentAts: List<Long>,
        override val sentAt: Long,
        val read: Boolean = false,
    ) : ChatPayload

    /** The composer's draft, carried to the user's own devices. */
    class DraftSync(
        val chat: String,
        val text: String,
        val cursor: Int?,
        val replyAuthor: String?,
        val replyAt: Long?,
        val edited: Long,
        val device: Int,
        override val sentAt: Long,
    ) : ChatPayload {
        /**
         * Decode converts and range-checks each field first, but these checks still run for any
         * caller building a DraftSync directly.
         */
        init {
            // The fully qualified name reaches the package-level DraftSync type, because inside
            // this nested class the simple name DraftSync means the nested class itself.
            require(com.renvotro.midnightmessenger.signalpilot.DraftSync.validChat(chat)) { "draft chat" }
            // Longer text is rejected here, not trimmed, unlike the text of a Text or Edit frame
            // on decode.
            require(text.length <= MAX_TEXT) { "draft text" }
            // The cursor is a position in the text, from 0 through text.length: for "hi" it may be
            // 0, 1 or 2, and 3 fails here even though decode's own 0..MAX_TEXT check let it
            // through.
            require(cursor == null || cursor in 0..text.length) { "draft cursor" }
            // The reply author and time travel together in one nested reply object, so they are
            // both set or both null.
            require((replyAuthor == null) == (replyAt == null)) { "draft reply" }
            require(replyAuthor == null || AccountId.isValid(replyAuthor)) { "draft reply author" }
            // A reply time of zero or below is rejected, so a decoded "at" of 0 makes the frame
            // null.
            require(replyAt == null || replyAt > 0L) { "draft reply time" }
            // edited must be positive and device in 1..MAX_DEVICE_ID; the pair forms the stamp
            // below.
            require(edited > 0L && device in 1..DraftSync.MAX_DEVICE_ID) { "draft stamp" }
        }

        /**
         * Pairs the edit time and device id into the package-level DraftSync.Stamp, again using
         * the full name to get past this nested class.
         */
        val stamp: com.renvotro.midnightmessenger.signalpilot.DraftSync.Stamp
            get() = com.renvotro.midnightmessenger.signalpilot.DraftSync.Stamp(edited, device)

        companion object {
            // Decode checks the device against this bound while the value is still a Long, so a
            // large number is rejected before toInt could wrap it into range.
            const val MAX_DEVICE_ID = 127
        }
    }

    class Typing(
        val started: Boolean,
        override val sentAt: Long,
    ) : ChatPayload

    /** Typing indicator inside a group. */
    class GroupTyping(
        val groupId: UUID,
        val started: Boolean,
        override val sentAt: Long,
    ) : ChatPayload {
        companion object {
            const val FRESH_MS = 30_000L
            const val SHOWN_MS = 30_000L
        }
    }

    /** Online status, one to one. */
    class Presence(
        val online: Boolean,
        override val sentAt: Long,
    ) : ChatPayload

    /** One tick of a live location share. */
    class LiveLocationUpdate(
        val shareId: String,
        /** Null with [stop]. */
        val spot: LiveLocation.Spot?,
        /** End time in epoch millis; null for a background share or a stop. */
        val until: Long?,
        val background: Boolean,
        val stop: Boolean,
        override val sentAt: Long,
    ) : ChatPayload {
        /**
         * Checked on every construction, including the one at the end of the location branch in
         * decode.
         */
        init {
            // The share id must match LiveLocation.SHARE_ID; every tick of one share carries the
            // same id.
            require(LiveLocation.SHARE_ID.matches(shareId)) { "share id" }
            // A stop frame is bare: spot, until and background must all be absent. Any other frame
            // must carry a spot.
            if (stop) require(spot == null && until == null && !background) {
                "a stop carries nothing else"
            } else require(spot != null) { "an update carries a spot" }
            // until, when set, must be later than sentAt and at most 29,100,000 ms after it: with
            // sentAt 0, until 29,100,000 passes and 29,100,001 fails.
            require(until == null || (until > sentAt && until - sentAt <= 29_100_000L)) {
                "until"
            }
            // A background share runs without an end time, so until must be null with it.
            require(!background || until == null) { "a background share has no end time" }
        }
    }

    // A single on/off flag; decode requires the raw value to be a JSON boolean and the frame to
    // name no group.
    class Interest(
        val on: Boolean,
        override val sentAt: Long,
    ) : ChatPayload

    /** A place and an expiry to meet at; one to one only. */
    class Meetup(
        val label: String?,
        val lat: Double?,
        val lon: Double?,
        val until: Long,
        override val sentAt: Long,
    ) : ChatPayload {
        init {
            // A label, when set, must pass ProfileDetails.isText with a limit of 80.
            require(label == null || ProfileDetails.isText(label, 80)) { "invalid label" }
            // Coordinates come in pairs: a latitude without a longitude, or the reverse, fails.
            require((lat == null) == (lon == null)) { "lat and lon go together" }
            // A meetup needs a place, either a label or coordinates; a frame with neither fails.
            require(label != null || lat != null) { "a meetup spot needs a place" }
            // Latitude must be finite and within ±90 degrees, and the next line holds longitude to
            // ±180; decode has already rounded both through MeetupSpots.round5.
            require(lat == null || (lat.isFinite() && abs(lat) <= 90.0))
            require(lon == null || (lon.isFinite() && abs(lon) <= 180.0))
            // The expiry must be after sentAt and no more than 28,800,000 ms (eight hours) later;
            // with sentAt 0, until 0 fails and 28,800,000 passes.
            require(until > sentAt && until - sentAt <= 28_800_000L) { "invalid expiry" }
        }
    }

    // Carries nothing beyond sentAt; decode accepts it only without a groupId.
    class FounderHello(
        override val sentAt: Long,
    ) : ChatPayload

    /** Reveals a member's username inside a community. */
    class MemberReveal(
        val groupId: UUID,
        val username: String?,
        override val sentAt: Long,
        /** 0 to 9999. */
        val roll: Int = 0,
    ) : ChatPayload {
        init {
            // A username, when given, must match NAME; decode also rejects a username that is not
            // a JSON string.
            require(username == null || NAME.matches(username)) { "username" }
            // roll 0 is the default and encode omits it, so decode's default of 0 restores it.
            require(roll in 0..9999) { "roll" }
        }

        companion object {
            /**
             * 3 to 32 letters of either case, digits, underscore or dot, with no placement rules;
             * unlike USERNAME_CLAIM it allows upper case and leading, trailing or doubled dots.
             */
            val NAME = Regex("^[A-Za-z0-9_.]{3,32}$")
        }
    }

    /** A group's shared photo; a null jpeg removes it. */
    class GroupPhoto(
        val groupId: UUID,
        val jpeg: ByteArray?,
        override val sentAt: Long,
    ) : ChatPayload {
        init {
            // The size must be 3 to 47,104 bytes inclusive (until excludes 47,105), the same
            // ceiling as MAX_INLINE_JPEG, and the bytes must pass isJpeg; a null jpeg always
            // passes.
            require(jpeg == null || (jpeg.size in 3 until 47105 && isJpeg(jpeg))) {
                "group photo"
            }
        }

        /**
         * isJpeg looks only at the first three bytes and says nothing about the rest of the image;
         * the size guard keeps the indexing in range for shorter arrays.
         */
        companion object {
            /** Checks the JPEG start-of-image marker. */
            fun isJpeg(b: ByteArray): Boolean =
                b.size >= 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() &&
                    b[2] == 0xFF.toByte()
        }
    }

    /** Mute a member of a community. */
    class Mute(
        val target: String,
        val mute: Boolean,
        override val sentAt: Long,
        val groupId: UUID,
    ) : ChatPayload

    /** One of TIMER_CHOICES; 0 turns the timer off. */
    class Timer(
        val seconds: Int,
        override val sentAt: Long,
        val groupId: UUID? = null,
    ) : ChatPayload

    /** A community's host settings. */
    class HostSettings(
        val joins: Boolean,
        override val sentAt: Long,
        val groupId: UUID,
    ) : ChatPayload

    /** Community join request to the host. */
    class JoinRequest(
        val groupId: UUID,
        val note: String?,
        override val sentAt: Long,
        val answer: String? = null,
        val code: String? = null,
        /** Sender confirmed the age requirement. */
        val ageConfirmed: Boolean = false,
        /** Sender confirmed the area requirement. */
        val areaConfirmed: Boolean = false,
    ) : ChatPayload

    /** A join through an invite link: [invite] is the raw invite id, [token] a 43-character token. */
    class GroupLinkJoin(
        val groupId: UUID,
        val invite: String,
        val token: String,
        override val sentAt: Long,
    ) : ChatPayload {
        init {
            // The invite must pass GroupInviteLink.isRaw; any rejection here becomes null in
            // decode.
            require(GroupInviteLink.isRaw(invite)) { "invite id" }
            // The token must be exactly 43 characters of letters, digits, underscore or hyphen.
            require(Regex("^[A-Za-z0-9_-]{43}$").matches(token)) { "token" }
        }
    }

    // Names only the group; decode reads groupId directly with getString, so a leave frame without
    // a groupId fails.
    class Leave(
        val groupId: UUID,
        override val sentAt: Long,
    ) : ChatPayload

    /** A signed change to a group, delivered as a notice. */
    class GroupChangeNotice(
        val groupId: UUID,
        val record: SignedGroupChange,
        override val sentAt: Long,
    ) : ChatPayload

    /** Asks for a sender key by distribution id, group id or both. */
    class SenderKeyRequest(
        val distributionId: UUID?,
        val groupId: UUID?,
        override val sentAt: Long,
    ) : ChatPayload {
        init {
            // At least one id must be set, so a request always names something to look up; both
            // null fails.
            require(distributionId != null || groupId != null)
        }
    }

    /**
     * A copy of a message this account sent; [to] names the one-to-one
     * recipient exactly when the copy has no group.
     */
    class Sent(
        val payload: ChatPayload,
        val to: String?,
        override val sentAt: Long,
    ) : ChatPayload {
        init {
            // Only message kinds can be copied; a Sent never wraps another Sent, so a nested sent
            // frame decodes to null.
            require(payload is Text || payload is Image || payload is Attachment ||
                payload is Sticker) { "not a copyable message" }
            // The copy and the inner message share one sentAt: a Text sent at 500 must be wrapped
            // by a Sent with sentAt 500.
            require(payload.sentAt == sentAt)
            // to is set exactly when the inner payload has no group: a group Text with to set
            // fails, and so does a one-to-one Text without to.
            require((groupOf(payload) == null) == (to != null))
            to?.let { AccountId.requireValid(it) }
        }
    }

    // The roster is the full member list; decode validates every id and applies
    // GroupMessaging.requireGroupSize to it unless the roster is the community owner alone.
    class GroupKey(
        val groupId: UUID,
        val groupName: String,
        val memberAccountIds: List<String>,
        val distribution: ByteArray,
        override val sentAt: Long,
        val community: CommunityCard? = null,
        val epoch: Int = 0,
        val admission: CommunityAdmission? = null,
        val admin: SignedGroupChange? = null,
        val version: Int = 0,
    ) : ChatPayload

    /** Profile card and profile-key delivery. */
    class Profile(
        val displayName: String,
        val pronouns: String?,
        val bio: String?,
        val isBusiness: Boolean,
        val avatarJpeg: ByteArray?,
        override val sentAt: Long,
        /** Structured contact details the user chose to share. */
        val details: ProfileDetails? = null,
        /** Opt-in AI host flag. */
        val aiHost: Boolean = false,
        /** The username this account claims. */
        val username: String? = null,
        /** A 32-byte profile key. */
        val profileKey: ByteArray? = null,
        /** Whether this account's groups are sealed; sent only with a profile key. */
        val sealedGroups: Boolean = false,
    ) : ChatPayload {
        init {
            // Decode drops a non-matching username to null before construction, so this check only
            // stops callers that build a Profile directly.
            require(username == null || USERNAME_CLAIM.matches(username)) { "invalid username" }
            // The key is exactly 32 bytes; decode turns a wrongly sized or unreadable key into
            // null instead of rejecting the profile.
            require(profileKey == null || profileKey.size == 32) { "invalid profile key" }
        }

        /** The same profile carrying [key]; sealedGroups follows the key. */
        fun withProfileKey(key: ByteArray?) = Profile(
            displayName, pronouns, bio, isBusiness, avatarJpeg, sentAt, details,
            aiHost, username, key, key != null,
        )
    }

    /** Asks for a payment to [address]. */
    class PaymentRequest(
        val address: String,
        val amount: String?,
        override val sentAt: Long,
        val expires: Int? = null,
        val asset: PayAsset? = null,
    ) : ChatPayload {
        init {
            // With an asset, the address must match the shielded or the unshielded pattern, chosen
            // by the asset's privacy.
            require(asset == null || asset.fits(address)) { "address doesn't fit the privacy" }
        }
    }

    /** Asks for a payment without naming an address. */
    class PaymentAsk(
        val amount: String?,
        override val sentAt: Long,
        val expires: Int? = null,
        val asset: PayAsset? = null,
    ) : ChatPayload {
        init {
            // A token ask names its asset but no amount.
            require(asset == null || amount == null) { "a token ask carries no amount" }
        }
    }

    /** A payment sent, with its transaction id. */
    class PaymentSent(
        val address: String,
        val amount: String,
        val transaction: String,
        val forRequest: Long?,
        override val sentAt: Long,
        val expires: Int? = null,
        val asset: PayAsset? = null,
    ) : ChatPayload {
        init {
            // Same rule as PaymentRequest: the address must be of the kind the asset's privacy
            // calls for.
            require(asset == null || asset.fits(address)) { "address doesn't fit the privacy" }
        }
    }

    /** A token payment's asset: token id, privacy and network. */
    class PayAsset(
        val token: String,
        val privacy: PayPrivacy,
        val network: String = NETWORK,
    ) {
        init {
            // The token is 64 lowercase hex characters and must not equal NATIVE_TOKEN.
            require(TOKEN.matches(token) && token != NATIVE_TOKEN) { "bad token id" }
            // network must equal NETWORK; the parameter default makes a two-argument construction
            // pass this check.
            require(network == NETWORK) { "test network only" }
        }

        /**
         * Chooses which address pattern fits accepts.
         */
        val isPrivate: Boolean get() = privacy == PayPrivacy.PRIVATE

        /** Whether [address] is of the kind this asset's privacy needs. */
        fun fits(address: String): Boolean =
            (if (isPrivate) SHIELDED_ADDRESS else UNSHIELDED_ADDRESS).matches(address)

        /**
         * Compares token and network but not privacy, unlike equals, so two assets that differ
         * only in privacy both match the same token id; a null tokenId never matches.
         */
        fun matches(tokenId: String?, network: String): Boolean =
            tokenId != null && token == tokenId && this.network == network

        /**
         * equals and hashCode cover the same three fields, which keeps PayAsset consistent as a
         * map key or set member.
         */
        override fun equals(other: Any?): Boolean =
            other is PayAsset && other.token == token && other.privacy == privacy &&
                other.network == network

        override fun hashCode(): Int =
            (token.hashCode() * 31 + privacy.hashCode()) * 31 + network.hashCode()

        /**
         * Writes the three keys read expects, using the privacy's wire string.
         */
        internal fun put(json: JSONObject): JSONObject =
            json.put("asset", token).put("privacy", privacy.wire).put("network", network)

        companion object {
            const val NATIVE_TOKEN = "0000000000000000000000000000000000000000000000000000000000000000"
            const val NETWORK = "preview"
            val TOKEN = Regex("^[0-9a-f]{64}$")
            // Both address patterns are a fixed prefix followed by 40 to 300 (shielded) or 20 to
            // 120 (unshielded) characters from a restricted lowercase-and-digit set; nothing else
            // about the address is checked here.
            val SHIELDED_ADDRESS = Regex("^mn_shield-addr_preview1[02-9ac-hj-np-z]{40,300}$")
            val UNSHIELDED_ADDRESS = Regex("^mn_addr_preview1[02-9ac-hj-np-z]{20,120}$")

            /** Null when the frame carries no asset field at all. */
            internal fun read(json: JSONObject): PayAsset? {
                // Any one of asset, privacy, to or network means the frame claims an asset, so a
                // plain request carrying a stray "to" key fails below instead of being read as
                // plain.
                if (!json.has("asset") && !json.has("privacy") && !json.has("to") &&
                    !json.has("network")
                ) return null
                // json.get throws JSONException for a missing key and require rejects a
                // non-string, so once one asset key is present, asset, privacy and network must
                // all be strings.
                fun text(key: String): String {
                    val value = json.get(key)
                    require(value is String)
                    return value
                }
                // Construction applies the token and network rules, and fromWire throws for an
                // unknown privacy.
                return PayAsset(text("asset"), PayPrivacy.fromWire(text("privacy")), text("network"))
            }
        }
    }

    // wire is the exact string written to and read from the "privacy" key.
    enum class PayPrivacy(val wire: String) {
        PRIVATE("private"),
        PUBLIC("public");

        companion object {
            /**
             * The match is exact: "Private" throws IllegalArgumentException, which decode turns
             * into null.
             */
            fun fromWire(text: String): PayPrivacy =
                entries.firstOrNull { it.wire == text } ?: throw IllegalArgumentException("bad privacy")
        }
    }

    class WalletRequest(
        val chain: String,
        val network: String,
        override val sentAt: Long,
    ) : ChatPayload {
        init {
            // Both chain and network must be in the allowed sets: "cardano" with "preprod" passes,
            // "midnight" with "mainnet" fails.
            require(chain in WALLET_CHAINS && network in WALLET_NETWORKS) { "test networks only" }
        }
    }

    class WalletReply(
        val chain: String,
        val network: String,
        val address: String,
        override val sentAt: Long,
    ) : ChatPayload {
        init {
            // Same chain and network rule as WalletRequest; decode also requires no groupId for
            // either kind.
            require(chain in WALLET_CHAINS && network in WALLET_NETWORKS) { "test networks only" }
            // Printable ASCII without spaces.
            require(address.isNotEmpty() && address.length <= MAX_WALLET_ADDRESS &&
                address.all { it in '!'..'~' }) { "invalid address" }
        }
    }

    /** A story: exactly one photo, video or text. */
    class Story(
        val id: UUID,
        override val sentAt: Long,
        val jpeg: ByteArray? = null,
        val attachment: StoryAttachment? = null,
        val caption: String? = null,
        val background: String? = null,
        val text: String? = null,
        val font: String? = null,
        val background2: String? = null,
        val textColor: String? = null,
        val motion: String? = null,
        val hours: Int? = null,
    ) : ChatPayload {
        init {
            // hours, when set, must be one of Stories.LIFETIME_HOURS other than 24.
            require(hours == null || (hours in Stories.LIFETIME_HOURS && hours != 24)) {
                "bad lifetime"
            }
            // A text colour applies only to a text story and must match Stories.BACKGROUND.
            require(textColor == null || (text != null && Stories.BACKGROUND.matches(textColor))) {
                "bad text colour"
            }
            // Motion likewise applies only to a text story and must be one of Stories.MOTIONS.
            require(motion == null || (text != null && motion in Stories.MOTIONS)) { "bad motion" }
            // Exactly one of jpeg, attachment or text: a photo with text gives a count of 2 and
            // fails, and an empty story gives 0 and fails.
            require(listOfNotNull(jpeg, attachment, text).size == 1) {
                "a story is one photo, video or text"
            }
            // A font applies only to a text story and must be one of EditorFonts.ALL.
            require(font == null || (text != null && font in EditorFonts.ALL)) { "bad font" }
            // A second gradient colour needs a first background; since background itself needs
            // text, gradients only reach text stories.
            require(background2 == null ||
                (background != null && Stories.BACKGROUND.matches(background2))) {
                "bad gradient"
            }
            // An inline photo must be non-empty and at most MAX_INLINE_JPEG bytes.
            require(jpeg == null || (jpeg.isNotEmpty() && jpeg.size <= MAX_INLINE_JPEG)) {
                "story photo too large"
            }
            require(text == null || Stories.isStoryText(text)) { "bad story text" }
            // A caption belongs to a photo or video story only.
            require(caption == null || (text == null && Stories.isCaption(caption))) { "bad caption" }
            // Checked last, but any background requires text, which also limits background2
            // through the rule above.
            require(background == null || (text != null && Stories.BACKGROUND.matches(background))) {
                "bad background"
            }
        }
    }

    // A report names the group, the target's author and sentAt; decode requires the groupId and
    // cuts the reason to 280 characters.
    class Report(
        val groupId: UUID,
        val targetAuthor: String,
        val targetSentAt: Long,
        val reason: String?,
        override val sentAt: Long,
    ) : ChatPayload

    companion object {
        const val EDIT_WINDOW_MS = 86_400_000L
        /**
         * Upper bound for an attachment's declared size on decode; the size must also be at least
         * 1.
         */
        const val MAX_ATTACHMENT_BYTES = 26_213_376L
        /**
         * Decode bounds the call SDP and the WATCH slice by these two lengths.
         */
        const val MAX_CALL_SDP = 12_000
        const val MAX_CALL_WATCH = 2048
        /**
         * Decode cuts a display name to this length rather than rejecting it.
         */
        const val MAX_DISPLAY_NAME = 64
        /**
         * One day in milliseconds; bounds an attachment's durationMs on decode.
         */
        const val MAX_DURATION_MS = 86_400_000L
        /**
         * Shared ceiling for inline image data: Image frames, avatars, attachment thumbnails and
         * story photos, and mirrored by GroupPhoto's size range.
         */
        const val MAX_INLINE_JPEG = 47_104
        const val MAX_SNIPPET = 120
        /**
         * Decode cuts Text and Edit bodies to this many characters; DraftSync rejects longer text
         * instead.
         */
        const val MAX_TEXT = 4000
        const val MAX_WALLET_ADDRESS = 200
        /**
         * Every frame carries this as v and decode returns null for any other value, so changing
         * it makes older frames unreadable by this code and new frames unreadable by older code.
         */
        const val VERSION = 1

        /**
         * Wallet requests and replies must name a chain and a network from these two sets.
         */
        val WALLET_CHAINS = setOf("midnight", "cardano")
        val WALLET_NETWORKS = setOf("preprod", "preview")
        /**
         * Lowercase letters, digits, underscore and dot, 3 to 32 characters, with no leading or
         * trailing dot and no doubled dot: "ab.c" passes, ".abc", "abc.", "a..b" and "Abc" fail.
         */
        val USERNAME_CLAIM = Regex("^(?!\\.)(?!.*\\.\\.)[a-z0-9_.]{3,32}(?<!\\.)$")
        /**
         * Six reactions available to everyone; they come first in REACTIONS.
         */
        val BASE_REACTIONS = listOf(
            "\uD83D\uDC4D", "\u2764\uFE0F", "\uD83D\uDE02", "\uD83D\uDE2E", "\uD83D\uDE22", "\uD83D\uDE4F",
        )

        /** Reaction packs by the tier that unlocks them; "ms:" entries name stickers. */
        val EMOJI_PACKS: Map<Int, Pair<String, List<String>>> = linkedMapOf(
            5 to ("Basic" to listOf(
                "ms:check", "ms:heart", "\uD83D\uDD25", "\uD83C\uDF89", "\uD83D\uDE0D", "\uD83D\uDC4F",
            )),
            10 to ("Mid-tier" to listOf(
                "ms:lock", "ms:eye", "\uD83D\uDE4C", "\uD83D\uDCAF", "\uD83E\uDD1D", "\uD83E\uDD73",
            )),
            25 to ("Advanced" to listOf(
                "ms:moon", "ms:bolt", "ms:flame", "\u2728", "\uD83D\uDE80", "\uD83E\uDD2F",
            )),
            50 to ("Elite" to listOf(
                "ms:owl", "ms:key", "ms:star", "\uD83D\uDC8E", "\uD83C\uDFC6", "\uD83C\uDFAF",
            )),
            100 to ("All" to listOf(
                "ms:crown", "ms:party", "\uD83C\uDF1F", "\uD83C\uDF20", "\uD83E\uDEF6", "\uD83E\uDEE1",
            )),
        )
        /**
         * The twelve built-in sticker ids; each pack entry with the "ms:" prefix names one of
         * them.
         */
        val STICKERS = listOf(
            "check", "heart", "moon", "lock", "eye", "bolt", "flame", "owl", "key", "star", "crown", "party",
        )
        /**
         * stickersFor starts from these and adds the "ms:" entries of every pack whose key is at
         * most the tier: at tier 10 that adds check, heart, lock and eye, and distinct leaves
         * check, heart, moon, lock, eye; below tier 5 only the starters remain.
         */
        val STARTER_STICKERS = listOf("check", "heart", "moon")
        /**
         * Built on first use from this list plus the MediaStickers and CarrierStickers ids; decode
         * and isKnownSticker both read it.
         */
        val ALL_STICKERS: List<String> by lazy {
            STICKERS + MediaStickers.ALL + CarrierStickers.IDS
        }
        /**
         * 6 base reactions plus 5 packs of 6 gives 36 entries, including the "ms:" names; decode
         * checks a reaction against this whole list with no tier check.
         */
        val REACTIONS = BASE_REACTIONS + EMOJI_PACKS.values.flatMap { it.second }
        /**
         * Both the exp field on any frame and a Timer's seconds must be one of these values, in
         * seconds.
         */
        val TIMER_CHOICES = listOf(0, 5, 300, 3600, 86400, 604800)
        val PREPROD_ADDRESS = Regex("^mn_addr_preprod1[02-9ac-hj-np-z]{20,120}$")
        val TEST_ADDRESS = Regex("^mn_addr_(?:preview|preprod)1[02-9ac-hj-np-z]{20,120}$")
        /**
         * A transaction id is 16 to 200 URL-safe characters.
         */
        val TRANSACTION = Regex("^[0-9A-Za-z_-]{16,200}$")
        /**
         * A positive whole number of up to 30 digits with no leading zero: "1" and "250" pass,
         * "0", "007" and "1.5" fail.
         */
        val AMOUNT = Regex("^[1-9][0-9]{0,29}$")
        /**
         * Non-file attachments must use one of these MIME types; file MIME types pass through
         * FileMessages.isFileMime instead.
         */
        val ALLOWED_MIME = setOf(
            "image/jpeg", "image/png", "image/webp", "video/mp4", "video/3gpp", "video/webm", "audio/mp4",
        )

        /**
         * The group a payload names, for every kind that carries a groupId. A Sent copy returns
         * null: its group is on its inner payload.
         */
        fun groupOf(payload: ChatPayload): UUID? = when (payload) {
            is Text -> payload.groupId
            is Image -> payload.groupId
            is Attachment -> payload.groupId
            is Sticker -> payload.groupId
            is Call -> payload.groupId
            is Reaction -> payload.groupId
            is Delete -> payload.groupId
            is Edit -> payload.groupId
            is Pin -> payload.groupId
            is GroupTyping -> payload.groupId
            is Report -> payload.groupId
            is MemberReveal -> payload.groupId
            is GroupPhoto -> payload.groupId
            is Mute -> payload.groupId
            is Timer -> payload.groupId
            is HostSettings -> payload.groupId
            is JoinRequest -> payload.groupId
            is GroupLinkJoin -> payload.groupId
            is Leave -> payload.groupId
            is GroupChangeNotice -> payload.groupId
            is SenderKeyRequest -> payload.groupId
            is GroupKey -> payload.groupId
            else -> null
        }

        /**
         * Null gives false. Several kinds here still carry a groupId (GroupTyping,
         * GroupChangeNotice, SenderKeyRequest, GroupLinkJoin), so a non-null groupOf does not rule
         * a payload out of this set.
         */
        fun isOneToOneOnly(payload: ChatPayload?): Boolean =
            payload is WalletRequest || payload is WalletReply || payload is Story ||
                payload is Interest || payload is Meetup || payload is FounderHello ||
                payload is GroupChangeNotice || payload is SenderKeyRequest ||
                payload is GroupTyping || payload is LiveLocationUpdate ||
                payload is Presence || payload is GroupLinkJoin || payload is DraftSync

        /**
         * The first call triggers the lazy build of ALL_STICKERS.
         */
        fun isKnownSticker(id: String): Boolean = id in ALL_STICKERS

        /** The starter stickers plus every sticker in the packs unlocked at [tier]. */
        fun stickersFor(tier: Int): List<String> =
            (STARTER_STICKERS + EMOJI_PACKS.filter { it.key <= tier }.values
                .flatMap { it.second }
                .filter { it.startsWith("ms:") }
                .map { it.removePrefix("ms:") }).distinct()

        /** Null for anything malformed, unknown or invalid. */
        fun decode(bytes: ByteArray): ChatPayload? {
            // Each failure below throws JSONException (bad syntax, missing key, wrong JSON type)
            // or IllegalArgumentException (require, UUID.fromString, Base64 decoding, enum
            // lookup); both are caught at the end and turned into null.
            try {
                // Java replaces malformed UTF-8 with replacement characters rather than failing,
                // so only the JSON parse can reject the bytes at this step.
                val json = JSONObject(String(bytes, Charsets.UTF_8))
                // A missing or non-integer v throws; a different version returns null before
                // anything else is read.
                if (json.getInt("v") != VERSION) return null
                val sentAt = json.getLong("sentAt")
                // A missing or empty groupId means no group; any other string must parse as a UUID
                // or the whole frame fails.
                val groupId = json.optString("groupId").takeIf { it.isNotEmpty() }?.let(UUID::fromString)
                // exp is checked for every kind, including kinds that ignore it, so "exp": 10 on a
                // typing frame still makes it null.
                val expires = if (json.has("exp")) {
                    json.getInt("exp").also { require(it in TIMER_CHOICES) }
                } else null

                // An integral number, or null when the key is absent.
                fun whole(key: String): Long? {
                    // whole reads an optional integral field strictly: only values org.json parsed
                    // as Int or Long pass, so 5.5, 5.0 or "5" throw IllegalArgumentException named
                    // after the key.
                    if (!json.has(key)) return null
                    val value = json.get(key).takeIf { it is Int || it is Long }
                    return (value as? Number)?.toLong() ?: throw IllegalArgumentException(key)
                }

                // coord rejects non-numbers, NaN and infinities, then passes the value through
                // MeetupSpots.round5 before the Meetup range checks see it.
                fun coord(key: String): Double? {
                    if (!json.has(key)) return null
                    val value = json.get(key)
                    require(value is Number)
                    val degrees = value.toDouble()
                    require(degrees.isFinite())
                    return MeetupSpots.round5(degrees)
                }

                // A missing kind throws; an unrecognised kind reaches else and returns null.
                return when (json.getString("kind")) {
                    "text" -> {
                        // Over-long text is cut to MAX_TEXT rather than rejected, and the preview
                        // is later checked against the cut text.
                        val text = json.getString("text").take(MAX_TEXT)
                        // In a group frame any seal key is ignored rather than rejected, so the
                        // Text init's group rule is never hit from here.
                        val seal = if (groupId == null) MidnightLetters.fromWire(json.opt("seal"), sentAt) else null
                        val once = ViewOnceText.fromWire(json.opt("once"), groupId != null, seal != null)
                        // The quote author must be a valid account id and the snippet is cut to
                        // MAX_SNIPPET; the update flag counts only when it is the literal true.
                        val quote = json.optJSONObject("quote")?.let { q ->
                            Quote(
                                AccountId.requireValid(q.getString("author")),
                                q.getLong("sentAt"),
                                q.getString("snippet").take(MAX_SNIPPET),
                                q.opt("update") == true,
                            )
                        }
                        // More than 50 mentions, or any invalid account id among them, rejects the
                        // frame.
                        val mentions = json.optJSONArray("mentions")?.let { array ->
                            require(array.length() <= 50)
                            (0 until array.length()).map { AccountId.requireValid(array.getString(it)) }
                        } ?: emptyList()
                        // A read-once message never keeps a preview, matching the Text init rule.
                        val preview = LinkPreviews.fromJson(json.optJSONObject("preview"), text)
                            ?.takeUnless { once }
                        Text(
                            text, sentAt, groupId, expires, quote, mentions, preview,
                            automatic = json.opt("automatic") == true,
                            effect = MessageEffect.fromId(json.opt("effect") as? String),
                            ai = AiAuthorship.from(json.opt("ai")),
                            seal = seal,
                            translated = TranslationMark.fromJson(json.opt("tr")),
                            adminNote = groupId != null && json.opt("note") == "group_admin",
                            forwarded = json.opt("fwd") == true,
                            once = once,
                        )
                    }
                    "profile" -> {
                        // Profile decoding trims or drops bad optional fields instead of failing:
                        // pronouns are cut to 32 characters, bio to 280, an oversized avatar or
                        // invalid username becomes null and sealedGroups counts when it is 1 or
                        // true. A missing displayName or an avatar that is not valid base64 still
                        // rejects the frame.
                        val sealed: Any?
                        Profile(
                            json.getString("displayName").take(MAX_DISPLAY_NAME),
                            json.optString("pronouns").takeIf { it.isNotEmpty() }?.take(32),
                            json.optString("bio").takeIf { it.isNotEmpty() }?.take(280),
                            json.optBoolean("business"),
                            json.optString("avatarJpeg").takeIf { it.isNotEmpty() }?.let { unb64(it) }
                                ?.takeIf { it.size <= MAX_INLINE_JPEG },
                            sentAt,
                            json.optJSONObject("details")?.let { ProfileDetails.fromJson(it) }
                                ?.takeUnless { it.isEmpty() },
                            json.optBoolean("aiHost"),
                            json.optString("username").takeIf { USERNAME_CLAIM.matches(it) },
                            runCatching {
                                // Bad base64 here is caught by runCatching, and a key that is not
                                // 32 bytes becomes null, so a faulty profile key never makes the
                                // profile unreadable.
                                json.optString("profileKey").takeIf { it.isNotEmpty() }?.let { unb64(it) }
                            }.getOrNull()?.takeIf { it.size == 32 },
                            json.opt("sealedGroups").let { sealed = it; sealed == 1 || sealed == true },
                        )
                    }
                    "image" -> unb64(json.getString("jpeg")).takeIf { it.size <= MAX_INLINE_JPEG }?.let { jpeg ->
                        Image(
                            jpeg,
                            json.optString("caption").takeIf { it.isNotEmpty() }?.take(500),
                            sentAt, groupId, expires,
                            json.optBoolean("once"),
                        )
                    }
                    "attachment" -> {
                        // The MIME decides everything else: whether the frame is a file, whether a
                        // name is read and whether a duration is kept.
                        val mime = json.getString("mime")
                        val fileMime = FileMessages.isFileMime(mime)
                        require(mime in ALLOWED_MIME || fileMime) { "unsupported attachment type" }
                        // Rejected here rather than left to the Attachment init, though both apply
                        // the same rule.
                        require(!(fileMime && json.optBoolean("once"))) { "a file is never view once" }
                        Attachment(
                            id = json.getString("id").also { require(Regex("^[A-Za-z0-9_-]{22}$").matches(it)) },
                            key = unb64(json.getString("key")).also { require(it.size == 32) },
                            digest = unb64(json.getString("digest")).also { require(it.size == 32) },
                            mime = mime,
                            size = json.getLong("size").also { require(it in 1..MAX_ATTACHMENT_BYTES) },
                            caption = json.optString("caption").takeIf { it.isNotEmpty() }?.take(500),
                            thumbnailJpeg = json.optString("thumbnail").takeIf { it.isNotEmpty() }
                                ?.let { unb64(it) }?.takeIf { it.size <= MAX_INLINE_JPEG },
                            durationMs = if (json.has("durationMs") && !fileMime) {
                                // Duration must lie in 0..MAX_DURATION_MS; for a file any duration
                                // is ignored.
                                json.getLong("durationMs").also { require(it in 0..MAX_DURATION_MS) }
                            } else null,
                            sentAt = sentAt,
                            groupId = groupId,
                            expires = expires,
                            once = json.optBoolean("once"),
                            forwarded = json.opt("fwd") == true && !json.optBoolean("once"),
                            name = if (fileMime) FileMessages.cleanName(json.opt("name") as? String) else null,
                        )
                    }
                    "sticker" -> {
                        // A known sticker returns straight out of decode.
                        val id = json.getString("id")
                        if (id in ALL_STICKERS) return Sticker(id, sentAt, groupId, expires)
                        val alt = json.optString("alt")
                        // A carrier sticker this build lacks falls back to its alt text.
                        if (CarrierStickers.isWireId(id) && CarrierStickers.isAlt(alt)) {
                            // The alt text becomes a plain Text with the same sentAt, group and
                            // timer, so the recipient sees the words in place of the sticker.
                            return Text(alt, sentAt, groupId, expires)
                        }
                        // An id that is neither known nor a carrier sticker with valid alt text
                        // rejects the frame.
                        throw IllegalArgumentException("unknown sticker")
                    }
                    "call" -> {
                        // The fields are read first and the cross-field rules below run on the
                        // built Call, so each rule can see every field at once.
                        val call = Call(
                            callId = json.getString("callId").also {
                                // A call id is "call-" followed by 22 URL-safe characters.
                                require(Regex("^call-[A-Za-z0-9_-]{22}$").matches(it))
                            },
                            action = CallAction.valueOf(json.getString("action")),
                            video = json.optBoolean("video"),
                            mediaKey = json.optString("key").takeIf { it.isNotEmpty() }?.let { unb64(it) }
                                ?.also { require(it.size == 32) },
                            sentAt = sentAt,
                            groupId = groupId,
                            epoch = json.optInt("epoch", 0).also { require(it >= 0) },
                            reason = json.optString("reason").takeIf { it == "busy" || it == "failed" },
                            emoji = json.optString("emoji").takeIf { it.isNotEmpty() },
                            sdp = json.optString("sdp").takeIf { it.isNotEmpty() }
                                ?.also { require(it.length <= MAX_CALL_SDP) },
                            media = json.optJSONArray("media")?.takeIf { json.optString("sdp").isNotEmpty() }
                                ?.let { array ->
                                    DirectCallMedia.normalize(
                                        (0 until minOf(array.length(), 8)).map { array.optString(it) },
                                    )
                                },
                            region = CallRegions.normalize(
                                json.optString("region").takeIf { json.optString("action") == "OFFER" },
                            ),
                            caps = json.optJSONArray("caps")?.takeIf {
                                // The raw action string is tested rather than the parsed enum,
                                // since the enum is not yet available while the constructor
                                // arguments are being evaluated.
                                json.optString("action") == "OFFER" || json.optString("action") == "ACCEPT"
                            }?.let { array ->
                                CallCaps.normalize(
                                    (0 until minOf(array.length(), 16)).mapNotNull { array.opt(it) as? String },
                                )
                            },
                            watch = if (json.has("watch")) {
                                // A watch value that is not a string throws; its length and the
                                // action are checked after construction.
                                json.get("watch") as? String ?: throw IllegalArgumentException("watch")
                            } else null,
                            reaction = CallReactionSet.read(
                                json.optString("reaction").takeIf { json.optString("action") == "REACT" },
                            ),
                        )
                        // SDP rides only on a 1:1 offer or accept.
                        require(call.sdp == null || (call.groupId == null &&
                            (call.action == CallAction.OFFER || call.action == CallAction.ACCEPT)))
                        // A group frame may only be an OFFER or an END.
                        require(groupId == null || call.action == CallAction.OFFER || call.action == CallAction.END)
                        // A REACT needs either an allowed emoji or a reaction and never a media
                        // key; every other action must carry no emoji.
                        if (call.action == CallAction.REACT) {
                            require((call.emoji == null || call.emoji in CallReactions.ALLOWED) &&
                                (call.emoji != null || call.reaction != null) && call.mediaKey == null)
                        } else require(call.emoji == null)
                        // RINGING is one-to-one and carries no media key.
                        require(call.action != CallAction.RINGING ||
                            (call.mediaKey == null && call.groupId == null))
                        // Video switching is one-to-one and carries neither a key nor an SDP.
                        require(call.action !in VIDEO_SWITCH ||
                            (call.mediaKey == null && call.groupId == null && call.sdp == null))
                        // A WATCH frame must carry a non-empty slice of at most MAX_CALL_WATCH
                        // characters and nothing else of the optional media fields; any other
                        // action must carry no watch.
                        if (call.action == CallAction.WATCH) {
                            require(!call.watch.isNullOrEmpty() && call.watch.length <= MAX_CALL_WATCH &&
                                call.mediaKey == null && call.groupId == null && call.sdp == null &&
                                call.emoji == null)
                        } else require(call.watch == null)
                        // Reached only when every rule above held.
                        call
                    }
                    "receipt" -> {
                        val array = json.getJSONArray("sentAts")
                        // Between 1 and 500 entries; an empty array or a 501-entry array rejects
                        // the frame.
                        require(array.length() in 1..500)
                        Receipt(
                            (0 until array.length()).map { array.getLong(it) },
                            sentAt,
                            json.optBoolean("read"),
                        )
                    }
                    "draft_sync" -> {
                        // has() rejects even "groupId": "", which the top-level parse would read
                        // as no group.
                        require(!json.has("groupId")) { "a draft goes one to one, to your own devices" }
                        val reply = if (json.has("reply")) {
                            // The reply must be a JSON object; decoding its author and time below
                            // then requires both keys.
                            json.get("reply") as? JSONObject ?: throw IllegalArgumentException("reply")
                        } else null
                        val cursor = whole("cursor")?.let {
                            // The range check uses MAX_TEXT before the text is read; the DraftSync
                            // init then checks the cursor against the actual text length.
                            require(it in 0..MAX_TEXT.toLong())
                            it.toInt()
                        }
                        // chat and text must already be JSON strings; numbers are not coerced, and
                        // a missing key throws JSONException.
                        val chat = json.get("chat") as? String ?: throw IllegalArgumentException("chat")
                        val text = json.get("text") as? String ?: throw IllegalArgumentException("text")
                        val replyAuthor = reply?.let {
                            it.get("author") as? String ?: throw IllegalArgumentException("reply author")
                        }
                        // The reply time follows the same strict integral rule as whole.
                        val replyAt = reply?.let {
                            (it.get("at").takeIf { at -> at is Int || at is Long } as? Number)?.toLong()
                                ?: throw IllegalArgumentException("reply at")
                        }
                        // edited and device are required; their ranges are then checked by the
                        // DraftSync init, with device also bounded here before toInt.
                        val edited = whole("edited") ?: throw IllegalArgumentException("edited")
                        val device = (whole("device") ?: throw IllegalArgumentException("device"))
                            .also { require(it in 1..DraftSync.MAX_DEVICE_ID.toLong()) }.toInt()
                        // The init applies validChat, the length rule and the reply consistency
                        // checks.
                        DraftSync(chat, text, cursor, replyAuthor, replyAt, edited, device, sentAt)
                    }
                    "typing" -> Typing(json.getBoolean("started"), sentAt)
                    "group_typing" -> {
                        // The group comes from the top-level groupId, so a group typing frame
                        // without one fails.
                        val group = groupId ?: throw IllegalArgumentException("group typing names its group")
                        // started must be a JSON boolean; a string "true" throws.
                        val started = json.get("started") as? Boolean ?: throw IllegalArgumentException("started")
                        GroupTyping(group, started, sentAt)
                    }
                    "presence" -> {
                        // Presence is one-to-one: any groupId key, even an empty one, rejects the
                        // frame.
                        require(!json.has("groupId")) { "presence is one to one" }
                        // online must be a JSON boolean.
                        val online = json.get("online") as? Boolean ?: throw IllegalArgumentException("online")
                        Presence(online, sentAt)
                    }
                    "location" -> {
                        // Live location is one-to-one only.
                        require(groupId == null)
                        // stop and bg, when present, must be the literal true; false or any other
                        // value rejects the frame.
                        val stop = json.opt("stop")?.let { require(it == true) { "stop" }; true } ?: false
                        val background = json.opt("bg")?.let { require(it == true) { "bg" }; true } ?: false
                        // until must be integral when present; its range is checked by the
                        // LiveLocationUpdate init.
                        val until = whole("until")
                        val share = json.get("share") as? String ?: throw IllegalArgumentException("share")
                        // spotFrom reads the nested object; a spot key holding anything other than
                        // an object rejects the frame below.
                        val spot = json.optJSONObject("spot")?.let { LiveLocation.spotFrom(it) }
                        if (spot != null) {
                            // A stop never carries a spot.
                            require(!stop)
                        } else if (json.has("spot")) {
                            throw IllegalArgumentException("spot")
                        }
                        // The init adds the share id, until and background rules.
                        LiveLocationUpdate(share, spot, until, background, stop, sentAt)
                    }
                    "reaction" -> Reaction(
                        AccountId.requireValid(json.getString("author")),
                        json.getLong("target"),
                        json.optString("emoji").takeIf { it.isNotEmpty() }?.also { require(it in REACTIONS) },
                        sentAt,
                        groupId,
                    )
                    "delete" -> Delete(
                        AccountId.requireValid(json.getString("author")),
                        json.getLong("target"),
                        sentAt,
                        groupId,
                    )
                    "edit" -> Edit(
                        json.getLong("target"),
                        json.getString("text").take(MAX_TEXT).also { require(it.isNotBlank()) },
                        sentAt,
                        groupId,
                    )
                    "pin" -> {
                        // The author is validated before the group check, so either failure ends
                        // in null.
                        val author = AccountId.requireValid(json.getString("author"))
                        val target = json.getLong("target")
                        val pin = json.getBoolean("pin")
                        // Pins exist only inside a group; a frame without groupId fails.
                        val group = groupId ?: throw IllegalArgumentException("pins are for groups")
                        Pin(author, target, pin, sentAt, group)
                    }
                    "screenshot" -> {
                        // A screenshot notice is one-to-one only.
                        require(groupId == null)
                        Screenshot(
                            if (json.has("target")) json.getLong("target") else null,
                            json.opt("recording") == true,
                            sentAt,
                        )
                    }
                    "report" -> {
                        // The top-level groupId must be present.
                        val group = groupId ?: throw IllegalArgumentException("reports are for communities")
                        Report(
                            group,
                            AccountId.requireValid(json.getString("author")),
                            json.getLong("target"),
                            json.optString("reason").takeIf { it.isNotEmpty() }?.take(280),
                            sentAt,
                        )
                    }
                    "member_reveal" -> {
                        // The community comes from the top-level groupId.
                        val group = groupId ?: throw IllegalArgumentException("a reveal names its community")
                        val username = if (json.has("username")) {
                            // username, when present, must be a JSON string.
                            json.get("username") as? String ?: throw IllegalArgumentException("username")
                        } else null
                        val roll = if (json.has("roll")) {
                            // roll must be a value org.json parsed as Int; a string or a number
                            // beyond Int range rejects the frame.
                            json.get("roll") as? Int ?: throw IllegalArgumentException("roll")
                        } else 0
                        MemberReveal(group, username, sentAt, roll)
                    }
                    "group_photo" -> {
                        // The group comes from the top-level groupId.
                        val group = groupId ?: throw IllegalArgumentException("a group photo names its group")
                        val jpeg = if (json.has("jpeg")) {
                            // A present jpeg must be a valid base64 string; absence means removal,
                            // and size and format are checked by the GroupPhoto init.
                            unb64(json.get("jpeg") as? String ?: throw IllegalArgumentException("jpeg"))
                        } else null
                        GroupPhoto(group, jpeg, sentAt)
                    }
                    "mute" -> {
                        // The muted member's id must be valid.
                        val target = AccountId.requireValid(json.getString("target"))
                        val mute = json.getBoolean("mute")
                        // Muting is only for a named group.
                        val group = groupId ?: throw IllegalArgumentException("mutes are for communities")
                        Mute(target, mute, sentAt, group)
                    }
                    "timer" -> Timer(
                        json.getInt("seconds").also { require(it in TIMER_CHOICES) },
                        sentAt,
                        groupId,
                    )
                    "host_settings" -> {
                        // joins must be a JSON boolean.
                        val joins = json.get("joins") as? Boolean ?: throw IllegalArgumentException("joins")
                        // Host settings need the top-level groupId.
                        val group = groupId ?: throw IllegalArgumentException("host settings are for communities")
                        HostSettings(joins, sentAt, group)
                    }
                    "community_join" -> JoinRequest(
                        UUID.fromString(json.getString("groupId")),
                        json.optString("note").takeIf { it.isNotEmpty() }?.take(280),
                        sentAt,
                        json.optString("answer").takeIf { it.isNotEmpty() }?.take(280),
                        json.optString("code").takeIf { it.isNotEmpty() }?.take(32),
                        json.optBoolean("age"),
                        json.optBoolean("area"),
                    )
                    "group_link_join" -> GroupLinkJoin(
                        // Only the canonical form of the id is accepted.
                        UUID.fromString(json.getString("groupId")).also {
                            // UUID.fromString also accepts upper case and shortened segments, so
                            // comparing with toString rejects any form other than the lowercase,
                            // fully padded one.
                            require(it.toString() == json.getString("groupId"))
                        },
                        json.getString("invite"),
                        json.getString("token"),
                        sentAt,
                    )
                    "group_leave" -> Leave(UUID.fromString(json.getString("groupId")), sentAt)
                    "group_change" -> GroupChangeNotice(
                        UUID.fromString(json.getString("groupId")),
                        SignedGroupChange.fromJson(json.getJSONObject("admin"))
                            ?: throw IllegalArgumentException("unreadable record"),
                        sentAt,
                    )
                    "sent" -> {
                        // A copy names its group only through the inner payload, so any outer
                        // groupId key rejects the frame.
                        require(!json.has("groupId"))
                        // The inner payload goes through decode again, so it faces every rule of
                        // its own kind; a null result rejects the copy.
                        val payload = decode(json.getJSONObject("payload").toString().toByteArray(Charsets.UTF_8))
                            ?: throw IllegalArgumentException("bad copy")
                        // An empty or missing "to" reads as null; the Sent init then checks it
                        // against the inner payload's group.
                        Sent(payload, json.optString("to").takeIf { it.isNotEmpty() }, sentAt)
                    }
                    "sender_key_request" -> SenderKeyRequest(
                        json.optString("distributionId").takeIf { it.isNotEmpty() }?.let(UUID::fromString),
                        groupId,
                        sentAt,
                    )
                    "group_key" -> {
                        // Every roster entry must be a valid account id.
                        val members = json.getJSONArray("members").let { array ->
                            (0 until array.length()).map { AccountId.requireValid(array.getString(it)) }
                        }
                        // Card text is cut rather than rejected (handle 32, description 500),
                        // while the owner and every admin id must be valid and there may be at
                        // most 50 admins.
                        val community = json.optJSONObject("community")?.let { card ->
                            CommunityCard(
                                card.getString("handle").take(32),
                                card.getString("description").take(500),
                                AccountId.requireValid(card.getString("owner")),
                                card.optJSONArray("admins")?.let { admins ->
                                    require(admins.length() <= 50)
                                    (0 until admins.length()).map { AccountId.requireValid(admins.getString(it)) }
                                } ?: emptyList(),
                                card.optBoolean("broadcast"),
                                if (card.has("count")) {
                                    // A member count, when given, must be 1 to 1500.
                                    card.getInt("count").also { require(it in 1..1500) }
                                } else null,
                            )
                        }
                        // Runs before GroupKey is built, with the member count, the broadcast flag
                        // and whether a community card is present. A community's roster may hold its
                        // owner alone, as a community starts and as its last removed member is told.
                        if (members != listOf(community?.ownerAccountId)) GroupMessaging.requireGroupSize(
                            members.size,
                            community?.broadcast == true,
                            community != null,
                        )
                        // The group id is read again from the frame with getString, so a group_key
                        // frame without groupId fails here; the name is cut to 64 characters.
                        GroupKey(
                            UUID.fromString(json.getString("groupId")),
                            json.getString("groupName").take(64),
                            members,
                            unb64(json.getString("distribution")),
                            sentAt,
                            community,
                            json.optInt("epoch", 0).also { require(it >= 0) },
                            community?.let { json.optJSONObject("admission") }
                                ?.let { CommunityAdmission.fromJson(it) },
                            if (community == null) SignedGroupChange.fromJson(json.optJSONObject("admin")) else null,
                            json.optInt("gv", 0).coerceIn(0, 1000),
                        )
                    }
                    "pay_request" -> {
                        // The asset is read first, because it decides which key holds the address.
                        val asset = PayAsset.read(json)
                        // Throws unless the address sits under the key its asset form requires.
                        val address = payAddress(json, asset)
                        // An empty or missing amount is allowed; otherwise it must match AMOUNT.
                        val amount = json.optString("amount").takeIf { it.isNotEmpty() }
                            ?.also { require(AMOUNT.matches(it)) }
                        // The init re-checks that the address fits a token asset's privacy.
                        PaymentRequest(address, amount, sentAt, expires, asset)
                    }
                    "pay_ask" -> {
                        // An ask may not name a recipient under either key.
                        require(!json.has("to") && !json.has("address")) { "an ask has no address" }
                        val amount = json.optString("amount").takeIf { it.isNotEmpty() }
                            ?.also { require(AMOUNT.matches(it)) }
                        // Read after the amount, so the init's rule against an amount with an
                        // asset applies.
                        val asset = PayAsset.read(json)
                        PaymentAsk(amount, sentAt, expires, asset)
                    }
                    "pay_sent" -> {
                        // A payment sent follows the same address rules as a request.
                        val asset = PayAsset.read(json)
                        val address = payAddress(json, asset)
                        // Unlike a request, amount and tx are both required.
                        PaymentSent(
                            address,
                            json.getString("amount").also { require(AMOUNT.matches(it)) },
                            json.getString("tx").also { require(TRANSACTION.matches(it)) },
                            if (json.has("req")) json.getLong("req") else null,
                            sentAt,
                            expires,
                            asset,
                        )
                    }
                    "wallet_request" -> {
                        // Wallet exchanges are one-to-one; any groupId key, even empty, rejects
                        // the frame.
                        require(!json.has("groupId")) { "one-to-one only" }
                        WalletRequest(json.getString("chain"), json.getString("network"), sentAt)
                    }
                    "wallet_reply" -> {
                        // Same one-to-one rule; the init checks the chain, network and address.
                        require(!json.has("groupId")) { "one-to-one only" }
                        WalletReply(
                            json.getString("chain"),
                            json.getString("network"),
                            json.getString("address"),
                            sentAt,
                        )
                    }
                    "story" -> Stories.decode(json, sentAt)
                    "interest" -> {
                        // Interest is one-to-one only.
                        require(groupId == null)
                        val on = json.get("on")
                        // on must be a JSON boolean.
                        require(on is Boolean)
                        Interest(on, sentAt)
                    }
                    "meetup" -> {
                        // A meetup is one-to-one only.
                        require(groupId == null)
                        // label, when present, must be a JSON string; the init checks its length
                        // and content.
                        val label = if (json.has("label")) {
                            json.get("label").let { require(it is String); it }
                        } else null
                        // until is required; coord rounds the coordinates before the init checks
                        // them.
                        Meetup(label, coord("lat"), coord("lon"), json.getLong("until"), sentAt)
                    }
                    "founder_hello" -> {
                        // founder_hello is one-to-one only.
                        require(groupId == null)
                        FounderHello(sentAt)
                    }
                    else -> null
                }
            } catch (e: JSONException) {
                // Malformed JSON, a missing key or a wrong JSON type ends here as null.
                return null
            } catch (e: IllegalArgumentException) {
                // Every require failure and invalid UUID, base64 or enum value ends here as null.
                return null
            }
        }

        /** A plain payment names a test-network address; a token payment names one that fits its asset. */
        private fun payAddress(json: JSONObject, asset: PayAsset?): String {
            // Without an asset only "address" is read, and it must be a test-network address
            // matching TEST_ADDRESS.
            if (asset == null) {
                return json.getString("address").also { require(TEST_ADDRESS.matches(it)) }
            }
            // A token payment names its recipient under "to" only, so an "address" key rejects it.
            require(!json.has("address")) { "a token payment never uses address" }
            // json.get throws for a missing "to".
            val to = json.get("to")
            require(to is String)
            // The recipient must fit the asset's privacy, the same check the payment constructors
            // repeat.
            require(asset.fits(to))
            return to
        }

        /**
         * Standard base64 with padding; unb64 below reads the same alphabet.
         */
        private fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

        /**
         * Invalid base64 throws IllegalArgumentException, which decode turns into null except
         * where a runCatching wraps the call.
         */
        private fun unb64(text: String): ByteArray = Base64.getDecoder().decode(text)
    }
}
