/*
 * ProfileDetails holds optional profile data and converts it to and from a JSONObject. toJson
 * writes only fields that are set, and fromJson reads each field on its own, so a field that is
 * missing, mistyped, out of bounds or duplicated comes back empty while the rest of the profile
 * survives. visibleTo builds a reduced copy for one audience level. statusAt decides whether the
 * status has expired. sanitized runs toJson and then fromJson, so the result holds only what
 * fromJson accepts. The companion object holds the size bounds, the allowed word lists and the
 * isSafeUrl, isEmail, isPhone and isText checks that fromJson relies on.
 */
package com.renvotro.midnightmessenger.signalpilot

import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.util.Base64

/**
 * Optional profile details: age, occupation, languages, interests, relationship
 * status and more. Every field is optional.
 */
data class ProfileDetails(
    val photos: List<ProfilePhotoRef> = emptyList(),

    // basics
    val age: Int? = null,
    val location: String? = null,
    val work: String? = null,
    val company: String? = null,
    val education: String? = null,
    val heightCm: Int? = null,
    val languages: List<String> = emptyList(),

    // story
    val interests: List<String> = emptyList(),
    val lookingFor: List<String> = emptyList(),
    val relationship: String? = null,

    // habits & life
    val drinks: String? = null,
    val smokes: String? = null,
    val kids: String? = null,
    val pets: String? = null,

    // prompts (icebreakers)
    val prompts: List<ProfilePrompt> = emptyList(),

    // links & contact
    val website: String? = null,
    val links: List<ProfileLink> = emptyList(),
    val email: String? = null,
    val phone: String? = null,

    // wallets
    val wallets: List<ProfileWallet> = emptyList(),

    // where
    val area: AreaCircle? = null,
    val neighborhood: String? = null,

    // v2 additions
    val weightKg: Int? = null,
    val interestIds: List<String> = emptyList(),
    val status: String? = null,
    val statusUntil: Long? = null,
    val videos: List<ProfileVideoRef> = emptyList(),
    val highlights: List<ProfileHighlight> = emptyList(),

    // self-asserted credentials, see [VerifiedFacts]
    val verifiedFacts: List<VerifiedFacts.Statement> = emptyList()
) {
    /** The status still showing at [now]: a set `statusUntil` at or before [now]
     *  means it has expired. Null = no status / lapsed. */
    fun statusAt(now: Long): String? {
        val s = status ?: return null
        val until = statusUntil
        // The bound is inclusive: with statusUntil = 1000, now = 999 still shows the status, and
        // now = 1000 or later returns null. A null statusUntil means the status never lapses.
        if (until != null && now >= until) return null
        return s
    }

    /**
     * Works from the serialized form, so it is true exactly when toJson writes no key. A profile
     * whose only set field is statusUntil counts as empty, because toJson writes the timer only
     * alongside a status.
     */
    fun isEmpty(): Boolean = toJson().length() == 0

    /**
     * The copy a peer at [level] can see: fields whose [ProfileField] this
     * audience isn't allowed are reset to their empty values.
     */
    fun visibleTo(level: Audience, audiences: ProfileAudiences): ProfileDetails {
        // Returns the field's value when audiences.allows(field, level) is true and the given
        // empty value otherwise; the one generic helper covers nullable scalars and lists alike.
        fun <T> keep(field: ProfileField, value: T, empty: T): T =
            if (audiences.allows(field, level)) value else empty

        // verifiedFacts is not passed, so the copy carries the constructor default, an empty list,
        // whatever the audience.
        return ProfileDetails(
            photos = keep(ProfileField.PHOTOS, photos, emptyList()),

            age = keep(ProfileField.AGE, age, null),
            location = keep(ProfileField.LOCATION, location, null),
            work = keep(ProfileField.WORK, work, null),
            company = keep(ProfileField.COMPANY, company, null),
            education = keep(ProfileField.EDUCATION, education, null),
            heightCm = keep(ProfileField.HEIGHT, heightCm, null),
            languages = keep(ProfileField.LANGUAGES, languages, emptyList()),

            interests = keep(ProfileField.INTERESTS, interests, emptyList()),
            lookingFor = keep(ProfileField.LOOKING_FOR, lookingFor, emptyList()),
            relationship = keep(ProfileField.RELATIONSHIP, relationship, null),

            drinks = keep(ProfileField.DRINKS, drinks, null),
            smokes = keep(ProfileField.SMOKES, smokes, null),
            kids = keep(ProfileField.KIDS, kids, null),
            pets = keep(ProfileField.PETS, pets, null),

            prompts = keep(ProfileField.PROMPTS, prompts, emptyList()),

            website = keep(ProfileField.WEBSITE, website, null),
            links = keep(ProfileField.LINKS, links, emptyList()),
            email = keep(ProfileField.EMAIL, email, null),
            phone = keep(ProfileField.PHONE, phone, null),

            wallets = keep(ProfileField.WALLETS, wallets, emptyList()),

            area = keep(ProfileField.AREA, area, null),
            neighborhood = keep(ProfileField.NEIGHBORHOOD, neighborhood, null),

            // v2 fields: weight follows weight, interest ids follow interests,
            // status follows the bio audience, and videos follow photos
            weightKg = keep(ProfileField.WEIGHT, weightKg, null),
            interestIds = keep(ProfileField.INTERESTS, interestIds, emptyList()),
            status = keep(ProfileField.BIO, status, null),
            statusUntil = keep(ProfileField.BIO, statusUntil, null),
            videos = keep(ProfileField.PHOTOS, videos, emptyList()),
            // highlights pass through unfiltered
            highlights = highlights,
        )
    }

    /**
     * putOpt skips null values and the isNotEmpty checks skip empty lists. fromJson treats an
     * absent key and an empty array the same way, so leaving these out changes nothing on the way
     * back.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        if (photos.isNotEmpty()) put("photos", JSONArray(photos.map { photoJson(it) }))
        putOpt("age", age)
        putOpt("location", location)
        putOpt("work", work)
        putOpt("company", company)
        putOpt("education", education)
        putOpt("heightCm", heightCm)
        if (languages.isNotEmpty()) put("languages", JSONArray(languages))
        if (interests.isNotEmpty()) put("interests", JSONArray(interests))
        if (lookingFor.isNotEmpty()) put("lookingFor", JSONArray(lookingFor))
        putOpt("relationship", relationship)
        putOpt("drinks", drinks)
        putOpt("smokes", smokes)
        putOpt("kids", kids)
        putOpt("pets", pets)
        if (prompts.isNotEmpty()) {
            // q holds the prompt id, a key of PROMPTS, and not the question text; fromJson rejects
            // any other q.
            put("prompts", JSONArray(prompts.map { JSONObject().put("q", it.q).put("a", it.a) }))
        }
        putOpt("website", website)
        if (links.isNotEmpty()) {
            put("links", JSONArray(links.map { JSONObject().put("label", it.label).put("url", it.url) }))
        }
        putOpt("email", email)
        putOpt("phone", phone)
        if (wallets.isNotEmpty()) {
            put("wallets", JSONArray(wallets.map {
                // label goes through putOpt, so a wallet without a label has no label key at all.
                JSONObject().put("chain", it.chain).put("network", it.network)
                    .put("address", it.address).putOpt("label", it.label)
            }))
        }
        if (area != null) put("area", JSONObject().put("lat", area.lat).put("lon", area.lon))
        putOpt("neighborhood", neighborhood)
        putOpt("weightKg", weightKg)
        if (interestIds.isNotEmpty()) put("interestIds", JSONArray(interestIds))
        putOpt("status", status)
        // the timer is only written alongside a status
        if (status != null) putOpt("statusUntil", statusUntil)
        if (videos.isNotEmpty()) {
            // Keys and digests are written in standard Base64 with padding, the form unb64
            // decodes; a 32-byte key becomes 44 characters. A null poster is left out.
            put("videos", JSONArray(videos.map { v ->
                JSONObject().put("id", v.id).put("key", b64(v.key)).put("digest", b64(v.digest))
                    .put("mime", v.mime).put("size", v.size).put("durationMs", v.durationMs)
                    .apply { v.poster?.let { put("poster", photoJson(it)) } }
            }))
        }
        if (highlights.isNotEmpty()) put("highlights", JSONArray(highlights.map { it.toJson() }))
        if (verifiedFacts.isNotEmpty()) {
            // Only the first 6 statements are written, so sanitized also keeps at most 6.
            put("verifiedFacts", JSONArray(
                verifiedFacts.take(6).map { it.toJson() }
            ))
        }
    }

    /**
     * Round-trips through [toJson] and [fromJson], dropping anything [fromJson]
     * would reject.
     */
    fun sanitized(): ProfileDetails = fromJson(toJson())

    /**
     * fromJson and the validators share these bounds. toJson enforces none of them apart from the
     * cap of 6 on verifiedFacts. A list over its limit, for example 7 photos, survives toJson, but
     * fromJson drops it whole, and so does sanitized.
     */
    companion object {
        // size bounds for every field
        const val MAX_PHOTOS = 6
        const val MAX_PROMPTS = 3
        const val MAX_INTERESTS = 12
        const val MAX_LANGUAGES = 8
        const val MAX_WALLETS = 4
        const val MAX_LINKS = 5
        const val MAX_LINK_LABEL = 24
        const val MAX_URL = 200
        const val MAX_EMAIL = 100
        const val MAX_PHONE = 20
        const val MAX_ANSWER = 200
        // Per-element length for the strings in languages and interests.
        const val MAX_ITEM = 24
        const val MAX_STATUS = 80
        const val MAX_WALLET_LABEL = 32
        const val MAX_PETS = 32
        const val MAX_NEIGHBORHOOD = 48
        const val MAX_ADDRESS = 200
        // Bounds location, work, company and education.
        const val MAX_SHORT = 64

        // Inclusive ranges for fromJsonInt, so an age of 17 or 121 reads as absent.
        val AGES = 18..120
        val HEIGHTS_CM = 100..250
        // Closed word lists; a value outside them, including a different case such as "Single", is
        // rejected.
        val LOOKING_FOR = listOf("friends", "dating", "relationship", "networking", "community", "not_sure")
        val RELATIONSHIP = listOf("single", "in_relationship", "married", "complicated", "prefer_not")
        // HABITS serves both drinks and smokes.
        val HABITS = listOf("never", "sometimes", "often", "prefer_not")
        val KIDS = listOf("have", "want", "dont_want", "open", "prefer_not")

        // A wallet must name one chain and one network from these lists, and each is checked
        // separately.
        val CHAINS = listOf("midnight", "cardano")
        val NETWORKS = listOf("preprod", "preview", "mainnet")

        // id → default English question, in display order
        val PROMPTS: Map<String, String> = linkedMapOf(
            "perfect_day" to "My perfect day…",
            "green_flag" to "A green flag I look for…",
            "try_this" to "Ask me about…",
            "two_truths" to "Two truths and a lie…",
            "weekend" to "This weekend I'll be…",
            "proud_of" to "Something I'm proud of…",
            "simple_pleasure" to "My simple pleasure…",
            "love_language" to "My love language…",
        )

        // Exactly 22 letters, digits, underscores or hyphens; checked for photo, poster and video
        // ids.
        private val ATTACHMENT_ID = Regex("^[A-Za-z0-9_-]{22}$")
        // A plus sign followed by 6 to 19 digits, 7 to 20 characters in all, with no spaces or
        // separators.
        private val PHONE = Regex("^\\+[0-9]{6,19}$")

        fun fromJson(json: JSONObject): ProfileDetails {
            // A field that is missing, wrong-typed or invalid reads as absent
            // instead of failing the whole profile.
            fun <T> fromJsonField(key: String, read: () -> T?): T? {
                // A missing key returns null without running read. runCatching turns any throw
                // inside read into null, whether a ClassCastException from a wrong type, an
                // IllegalArgumentException from require or a JSONException.
                if (!json.has(key)) return null
                return runCatching { read() }.getOrNull()
            }
            // validated-string reader: a wrong-typed value is skipped like an
            // invalid one, never thrown
            fun fromJsonText(key: String, max: Int): String? = fromJsonField(key) {
                // A JSON null arrives as JSONObject.NULL, which is not a String, so the cast fails
                // and the field reads as absent.
                val s = json.get(key) as String
                require(isText(s, max))
                s
            }
            // same shape for ints: Int OR Long from the JSON parser, anything
            // else (a string "1970" for age) is absent, never thrown
            fun fromJsonInt(key: String, range: IntRange): Int? = fromJsonField(key) {
                val raw = json.get(key)
                // The parser gives Int or Long for whole numbers, so a Double such as 25.0 or a
                // quoted number fails here. The range check runs on the Long before toInt, so
                // 4294967314, which would wrap to 18, is rejected.
                require(raw is Int || raw is Long)
                (raw as Number).toLong().also { require(it in range) }.toInt()
            }
            // enum reader: a wrong-typed value (not a String) is skipped like an
            // invalid one — same contract as fromJsonText/fromJsonInt
            fun fromJsonChoice(key: String, allowed: List<String>): String? = fromJsonField(key) {
                val s = json.get(key) as String
                require(s in allowed)
                s
            }
            // list reader: 1..max elements, and one bad element drops the
            // whole list
            fun <T> fromJsonList(key: String, max: Int, item: (Any) -> T): List<T> =
                fromJsonField(key) {
                    val array = json.get(key) as JSONArray
                    // An empty array and one longer than max both yield an empty list, the same as
                    // a missing key; a throw from item on any element does too.
                    require(array.length() in 1..max)
                    (0 until array.length()).map { item(array.get(it)) }
                } ?: emptyList()

            // word: the element must be a string that passes isText
            fun fromJsonWord(max: Int, newlines: Boolean = false): (Any) -> String = { any ->
                val value = any as String
                require(isText(value, max, newlines))
                value
            }

            // photoRef validates each entry, and one repeated id drops every photo, not only the
            // duplicate.
            val photos = fromJsonList("photos", MAX_PHOTOS) { photoRef(it as JSONObject) }.let { decoded ->
                if (decoded.map { it.id }.distinct().size != decoded.size) emptyList() else decoded
            }
            val age = fromJsonInt("age", AGES)
            val location = fromJsonText("location", MAX_SHORT)
            val work = fromJsonText("work", MAX_SHORT)
            val company = fromJsonText("company", MAX_SHORT)
            val education = fromJsonText("education", MAX_SHORT)
            val heightCm = fromJsonInt("heightCm", HEIGHTS_CM)
            val languages = fromJsonList("languages", MAX_LANGUAGES, fromJsonWord(MAX_ITEM))
            val interests = fromJsonList("interests", MAX_INTERESTS, fromJsonWord(MAX_ITEM))
            // The maximum is the size of the word list, 6. The distinct check below allows each
            // value only once, so [dating, dating] becomes empty.
            val lookingFor = fromJsonList(
                "lookingFor", LOOKING_FOR.size,
            ) { value ->
                value as String
                require(value in LOOKING_FOR)
                value
            }.let { if (it.distinct().size != it.size) emptyList() else it }
            val relationship = fromJsonChoice("relationship", RELATIONSHIP)
            val drinks = fromJsonChoice("drinks", HABITS)
            val smokes = fromJsonChoice("smokes", HABITS)
            val kids = fromJsonChoice("kids", KIDS)
            val pets = fromJsonText("pets", MAX_PETS)
            // Answers may contain newlines, up to MAX_ANSWER characters. Two prompts with the same
            // id empty the whole list.
            val prompts = fromJsonList("prompts", MAX_PROMPTS) { value ->
                value as JSONObject
                val id = value.get("q") as String
                require(id in PROMPTS)
                ProfilePrompt(id, fromJsonWord(MAX_ANSWER, newlines = true)(value.get("a")))
            }.let { decoded ->
                if (decoded.map { it.q }.distinct().size != decoded.size) emptyList() else decoded
            }
            val website = fromJsonField("website") {
                val url = json.get("website") as String
                require(isSafeUrl(url))
                url
            }
            // Each label must pass isText and each url isSafeUrl; labels and urls are not checked
            // for repeats.
            val links = fromJsonList("links", MAX_LINKS) { value ->
                value as JSONObject
                val label = fromJsonWord(MAX_LINK_LABEL)(value.get("label"))
                val url = value.get("url") as String
                require(isSafeUrl(url))
                ProfileLink(label, url)
            }

            val email = fromJsonField("email") {
                val raw = json.get("email") as String
                require(isEmail(raw))
                raw
            }
            val phone = fromJsonField("phone") {
                val raw = json.get("phone") as String
                require(isPhone(raw))
                raw
            }
            // A bad wallet throws inside the item reader, which empties the whole wallets list;
            // this includes a label that is not a String.
            val wallets = fromJsonList("wallets", MAX_WALLETS) { value ->
                value as JSONObject
                val chain = value.get("chain") as String
                require(chain in CHAINS)
                val network = value.get("network") as String
                require(network in NETWORKS)
                val address = value.get("address") as String
                // The address must be 1 to MAX_ADDRESS printable ASCII characters, with no spaces.
                require(address.isNotEmpty() && address.length <= MAX_ADDRESS && address.all { it.code in 0x21..0x7E })
                // an empty label counts as no label, so "label":"" doesn't
                // skip an otherwise valid wallet
                val label = if (value.has("label") && !value.isNull("label")) {
                    val labelText = value.get("label") as String
                    if (labelText.isEmpty()) null else fromJsonWord(MAX_WALLET_LABEL)(value.get("label"))
                } else null
                ProfileWallet(chain, network, address, label)
            }

            // Anything AreaCircle.of throws for the given lat and lon leaves area null.
            val area = fromJsonField("area") {
                val area = json.get("area") as JSONObject
                AreaCircle.of(area.get("lat"), area.get("lon"))
            }
            val neighborhood = fromJsonText("neighborhood", MAX_NEIGHBORHOOD)

            // v2 fields — every one is skipped rather than thrown when
            // wrong-typed, the same contract as above
            val weightKg = fromJsonInt("weightKg", WEIGHTS_KG)

            // Each id has 2 to 24 lowercase letters, digits, underscores or hyphens. A repeated id
            // empties the list.
            val interestIds = fromJsonList("interestIds", MAX_INTERESTS) { value ->
                val slug = value as String
                require(INTEREST_ID.matches(slug))
                slug
            }.let { if (it.distinct().size != it.size) emptyList() else it }

            val status = fromJsonText("status", MAX_STATUS)
            // Depends on whether a status key exists, not on whether status passed its checks; if
            // status failed, statusAt still returns null. A value of 0 or -5 fails the check below
            // and reads as no timer.
            val statusUntil = if (json.has("status")) fromJsonField("statusUntil") {
                val raw = json.get("statusUntil")
                require(raw is Int || raw is Long)
                (raw as Number).toLong().also { require(it > 0) }  // 0 / negative = no timer
            } else null

            // The same checks as photos, plus a duration of 1 to MAX_VIDEO_MS ms. The optional
            // poster must pass photoRef, so a bad poster drops every video.
            val videos = fromJsonList("videos", MAX_VIDEOS) { value ->
                value as JSONObject
                val id = value.get("id") as String
                require(ATTACHMENT_ID.matches(id))
                val key = unb64(value.get("key") as String)
                require(key.size == 32)
                val digest = unb64(value.get("digest") as String)
                require(digest.size == 32)
                val mime = value.get("mime") as String
                require(mime in VIDEO_MIME)
                // The Number cast lets a Double through; the type check on the next line is what
                // rejects fractional sizes.
                val size = (value.get("size") as Number).toLong()
                require(value.get("size") is Int || value.get("size") is Long)
                require(size in 1L..MAX_VIDEO_BYTES)
                val durationMs = (value.get("durationMs") as Number).toLong()
                require(value.get("durationMs") is Int || value.get("durationMs") is Long)
                require(durationMs in 1L..MAX_VIDEO_MS)
                val poster = if (value.has("poster")) photoRef(value.get("poster") as JSONObject) else null
                ProfileVideoRef(id, key, digest, mime, size, durationMs, poster)
            }.let { if (it.map { v -> v.id }.distinct().size != it.size) emptyList() else it }

            // At most 12, each parsed by ProfileHighlight.fromJson; a repeated id drops them all.
            val highlights = fromJsonList("highlights", 12) { value ->
                ProfileHighlight.fromJson(value as JSONObject)
            }.let { if (it.map { h -> h.id }.distinct().size != it.size) emptyList() else it }

            // parsed by VerifiedFacts itself rather than through the list reader
            val verifiedFacts = (json.opt("verifiedFacts") as? JSONArray)
                ?.let(VerifiedFacts::fromJsonList)
                ?: emptyList()

            // Every argument is named, so fields of the same type cannot be swapped by position.
            return ProfileDetails(
                photos = photos, age = age, location = location, work = work, company = company,
                education = education, heightCm = heightCm, languages = languages,
                interests = interests, lookingFor = lookingFor, relationship = relationship,
                drinks = drinks, smokes = smokes, kids = kids, pets = pets, prompts = prompts,
                website = website, links = links, email = email, phone = phone,
                wallets = wallets, area = area, neighborhood = neighborhood,
                weightKg = weightKg, interestIds = interestIds, status = status,
                statusUntil = statusUntil, videos = videos, highlights = highlights,
                verifiedFacts = verifiedFacts,
            )
        }

        private val INTEREST_ID = Regex("^[a-z0-9_-]{2,24}$")

        // Throws on any invalid or mistyped entry rather than returning null; the runCatching in
        // fromJsonField turns that into an empty field.
        private fun photoRef(p: JSONObject): ProfilePhotoRef {
            val id = p.get("id") as String
            require(ATTACHMENT_ID.matches(id))
            // Base64.getDecoder throws IllegalArgumentException on malformed text. The size check
            // then rejects valid Base64 of the wrong length.
            val key = unb64(p.get("key") as String)
            require(key.size == 32)
            val digest = unb64(p.get("digest") as String)
            require(digest.size == 32)
            val mime = p.get("mime") as String
            require(mime in PHOTO_MIME)
            val size = (p.get("size") as Number).toLong()
            require(p.get("size") is Int || p.get("size") is Long)
            require(size in 1L..26_213_376L)
            return ProfilePhotoRef(id, key, digest, mime, size)
        }

        // Writes the same five keys that photoRef reads back.
        private fun photoJson(it: ProfilePhotoRef) = JSONObject()
            .put("id", it.id).put("key", b64(it.key)).put("digest", b64(it.digest))
            .put("mime", it.mime).put("size", it.size)

        private fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
        // Decodes the standard alphabet only, so URL-safe text containing - or _ fails.
        private fun unb64(text: String): ByteArray = Base64.getDecoder().decode(text)

        val PHOTO_MIME = setOf("image/jpeg", "image/png", "image/webp")

        /**
         * Allowed: `https`, an explicit host, no credentials in it.
         */
        fun isSafeUrl(url: String): Boolean {
            // The length and printable-ASCII checks run first, so a space or any non-ASCII
            // character rejects the url before parsing.
            if (url.isEmpty() || url.length > MAX_URL || url.any { it.code !in 0x21..0x7E }) return false
            if (!url.startsWith("https://")) return false
            // the authority is everything before the first `/ ? #`; any `@`
            // in it is rejected
            val authorityAt = url.removePrefix("https://").takeWhile { it !in "/?#" }
            if (authorityAt.isEmpty() || '@' in authorityAt) return false
            // an unparseable url is rejected
            val uri = runCatching { URI(url) }.getOrNull() ?: return false
            if (uri.scheme != "https" || uri.host.isNullOrEmpty() || uri.rawUserInfo != null) return false
            return true
        }

        fun isEmail(value: String): Boolean {
            // Spaces, other control characters and DEL are rejected. The split then needs exactly
            // one @ with a non-empty local part.
            if (value.isEmpty() || value.length > MAX_EMAIL || value.any { it.code <= 0x20 || it.code == 0x7F }) return false
            val parts = value.split('@')
            if (parts.size != 2 || parts[0].isEmpty()) return false
            val domain = parts[1]
            // the domain needs a dot somewhere other than its first or last character
            return domain.indices.any { domain[it] == '.' && it != 0 && it != domain.lastIndex }
        }

        // Example: +4930123456 passes; 4930123456 without the plus sign fails, and so does +49 30
        // with a space.
        fun isPhone(value: String): Boolean = value.length <= MAX_PHONE && PHONE.matches(value)

        // Blank or overlong text fails. Otherwise every character must avoid C0 controls, DEL, C1
        // controls and the line and paragraph separators, and '\n' is allowed only when newlines
        // is true. A tab or '\r' always fails, so an answer with CRLF line endings is rejected.
        fun isText(value: String, max: Int, newlines: Boolean = false): Boolean = value.isNotBlank() && value.length <= max && value.none {
            if (newlines && it == '\n') false
            else it.code < 0x20 || it.code == 0x7F
                || it.code in 0x80..0x9F        // C1 controls
                || it.code == 0x2028 || it.code == 0x2029 // line/paragraph separators
        }

        const val MAX_VIDEOS = 3
        // 20 × 1024 × 1024 = 20971520 bytes, the largest size accepted for one video.
        const val MAX_VIDEO_BYTES = 20L * 1024 * 1024
        const val MAX_VIDEO_MS = 15_500L
        val VIDEO_MIME = setOf("video/mp4", "video/quicktime")
        // Inclusive range read by fromJsonInt for weightKg.
        val WEIGHTS_KG = 30..300
    }
}
