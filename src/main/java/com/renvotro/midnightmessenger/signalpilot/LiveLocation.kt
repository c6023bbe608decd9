package com.renvotro.midnightmessenger.signalpilot

import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Live locations. Every coordinate is reduced to a level of precision on the sender's own
 * phone before it is sent, so the peer sees an area or a place name and nothing more.
 */
object LiveLocation {

    /** How close the peer sees you. [cellMeters] is the square grid cell the coordinates are
     *  snapped to (null = a place name, or the exact fix). */
    enum class Precision(val id: String, val cellMeters: Int?, val named: Boolean) {
        OFF("off", null, named = false),
        COUNTRY("country", null, named = true),
        REGION("region", null, named = true),
        CITY("city", null, named = true),
        AREA_8KM("area8000", 8000, named = false),
        AREA_1600M("area1600", 1600, named = false),
        AREA_100M("area100", 100, named = false),
        EXACT("exact", null, named = false);

        val sendable: Boolean get() = this != OFF

        companion object {
            /** Every level, in declaration order. */
            val CHOICES: List<Precision> = entries.toList()
            fun of(id: String?) = entries.firstOrNull { it.id == id }
        }
    }

    /** Relationships, each with its own level. Anyone not placed in a circle is a stranger. */
    enum class Circle(val id: String) {
        FAMILY("family"), FRIENDS("friends"), STRANGERS("strangers");

        companion object { fun of(id: String?) = entries.firstOrNull { it.id == id } }
    }

    /** Measurement shown for distances inside received shares. */
    enum class Units(val id: String) {
        METRIC("metric"), US("us");

        companion object {
            fun of(id: String?) = entries.firstOrNull { it.id == id }
            private val MILES = setOf(
                "US", "GB", "LR", "MM", "PR", "VI", "GU", "AS", "MP",
                "UM", "KY", "VG", "BS", "BZ", "AI", "MS", "TC", "FK",
            )
            /** Follows the locale region — a default, not a fact about the user. */
            fun defaultFor(regionCode: String?) =
                if (regionCode?.uppercase(java.util.Locale.ROOT) in MILES) US else METRIC
        }
    }

    data class Settings(
        val family: Precision = Precision.AREA_1600M,
        val friends: Precision = Precision.CITY,
        val strangers: Precision = Precision.OFF,
        /** peerId -> circle. Anyone absent is a stranger. */
        val circles: Map<String, Circle> = emptyMap(),
        val units: Units? = null,
    ) {
        fun circleOf(peer: String): Circle = circles[peer] ?: Circle.STRANGERS
        fun precisionOf(circle: Circle): Precision = when (circle) {
            Circle.FAMILY -> family
            Circle.FRIENDS -> friends
            Circle.STRANGERS -> strangers
        }
        fun precisionFor(peer: String): Precision = precisionOf(circleOf(peer))

        fun withPrecision(circle: Circle, precision: Precision): Settings = when (circle) {
            Circle.FAMILY -> copy(family = precision)
            Circle.FRIENDS -> copy(friends = precision)
            Circle.STRANGERS -> copy(strangers = precision)
        }

        /**
         * Stranger is stored as absence, the same form fromJson reads back.
         */
        fun withCircle(peer: String, circle: Circle): Settings =
            copy(circles = if (circle == Circle.STRANGERS) circles - peer else circles + (peer to circle))

        /**
         * Sorted so the list order does not depend on the map's iteration order.
         */
        fun members(circle: Circle): List<String> =
            circles.filterValues { it == circle }.keys.sorted()

        fun toJson(): JSONObject = JSONObject()
            .put("family", family.id)
            .put("friends", friends.id)
            .put("strangers", strangers.id)
            .put("circles", JSONObject().also { obj -> circles.forEach { (p, c) -> obj.put(p, c.id) } })
            .putOpt("units", units?.id)

        companion object {
            /** Unknown levels fall back to the defaults. */
            fun fromJson(json: JSONObject?): Settings {
                if (json == null) return Settings()
                val circles = mutableMapOf<String, Circle>()
                json.optJSONObject("circles")?.let { c ->
                    // Bounded so a damaged file cannot grow the map without limit.
                    val keys = c.keys()
                    // Reading stops at 2000 accepted entries, and any keys after that are ignored.
                    // Stranger entries are dropped because absence already means stranger.
                    while (keys.hasNext() && circles.size < 2000) {
                        val peer = keys.next()
                        val circle = Circle.of(c.optString(peer))
                        if (AccountId.isValid(peer) && circle != null && circle != Circle.STRANGERS) {
                            circles[peer] = circle
                        }
                    }
                }
                // Missing or unknown level ids fall back to these defaults one field at a time.
                val d = Settings()
                return Settings(
                    family = Precision.of(json.optString("family")) ?: d.family,
                    friends = Precision.of(json.optString("friends")) ?: d.friends,
                    strangers = Precision.of(json.optString("strangers")) ?: d.strangers,
                    circles = circles,
                    units = Units.of(json.optString("units").ifEmpty { null }),
                )
            }
        }
    }

    /** Reverse-geocoded names. `countryCode` is an ISO-3166 alpha-2 code when known. */
    data class PlaceNames(
        val city: String?,
        val region: String?,
        val country: String?,
        val countryCode: String?,
    )

    /** The name shown for a named level. Null when the level's own name is unknown: the
     *  sender must try again later, never guess. */
    fun placeName(precision: Precision, names: PlaceNames): String? {
        /**
         * A name containing control characters is discarded, not stripped, so its level yields no
         * place.
         */
        fun clean(s: String?) = s?.trim()?.ifEmpty { null }
            ?.takeIf { raw -> raw.none(Char::isISOControl) }
        val city = clean(names.city)
        val region = clean(names.region)
        val country = clean(names.country)
        val parts = when (precision) {
            Precision.CITY -> if (city == null) return null
                else listOfNotNull(city, region.takeIf { it != null && it != city }, country)
            Precision.REGION -> if (region == null) return null
                else listOfNotNull(region, country)
            Precision.COUNTRY -> if (country == null) return null else listOf(country)
            else -> return null
        }
        /**
         * Cutting at MAX_PLACE can leave a trailing space. The trim keeps the result acceptable to
         * isPlace, which rejects untrimmed text.
         */
        return parts.joinToString(", ").take(MAX_PLACE).trim()
    }

    /** What one level actually shares. */
    data class Spot(
        val precision: Precision,
        /** Only for named levels. */
        val place: String? = null,
        /** ISO-3166 alpha-2 of the area shown for named levels, or null when unknown. */
        val countryCode: String? = null,
        /** Coordinates are always a circle: for area levels the grid cell's centre with the
         *  radius that covers the cell, for exact the accuracy the sender's phone reported. */
        val lat: Double? = null,
        val lon: Double? = null,
        val radiusMeters: Int? = null,
    ) {
        /** This is also built from what a peer sends, so every field is checked. */
        init {
            require(precision.sendable) { "off is never sent" }
            if (precision.named) {
                require(place != null && isPlace(place)) { "a named level carries a place" }
                require(lat == null && lon == null && radiusMeters == null) { "a named level never carries coordinates" }
            } else {
                require(place == null) { "only named levels carry a place" }
                require(lat != null && lon != null && lat.isFinite() && lon.isFinite() &&
                    abs(lat) <= 90.0 && abs(lon) <= 180.0) { "coordinates" }
                require(radiusMeters != null) { "radius" }
                if (precision == Precision.EXACT) {
                    // Exact accuracy is limited to 1..MAX_ACCURACY_METERS.
                    require(radiusMeters in 1..MAX_ACCURACY_METERS) { "accuracy" }
                } else {
                    // An area spot must carry exactly radiusFor(level), for example 1132 for
                    // AREA_1600M.
                    require(radiusMeters == radiusFor(precision)) { "radius must match the level" }
                    // Area coordinates must be a snapped cell centre, as [coarsen] produces.
                    val cellMeters = requireNotNull(precision.cellMeters)
                    val snapped = snap(lat, lon, cellMeters)
                    // The receiver re-snaps the claimed centre. Rounding to five decimals moves it
                    // by at most 5e-6 degrees, far less than half a cell, so a genuine centre
                    // snaps back to itself within 1e-4.
                    require(abs(snapped.first - lat) < 1e-4 && abs(snapped.second - lon) < 1e-4) {
                        "an area level carries a grid cell's centre"
                    }
                }
            }
            require(countryCode == null || COUNTRY_CODE.matches(countryCode)) { "country code" }
        }
    }

    /** Turn a coordinate into what one level shares. Null means nothing may be shared:
     *  the level is off, the position is invalid, or a named level has no name. */
    fun coarsen(
        precision: Precision,
        lat: Double,
        lon: Double,
        accuracyMeters: Double,
        names: PlaceNames?,
    ): Spot? {
        // Reject non-finite or out-of-range coordinates.
        if (!lat.isFinite() || !lon.isFinite() || abs(lat) > 90.0 || abs(lon) > 180.0) return null
        if (precision == Precision.OFF) return null
        if (precision.named) {
            if (names == null) return null
            val text = placeName(precision, names) ?: return null
            // A lower-case code is accepted after upper-casing. Anything that is not two letters
            // is dropped rather than failing the spot.
            val cc = names.countryCode?.uppercase()?.takeIf { COUNTRY_CODE.matches(it) }
            return Spot(precision, place = text, countryCode = cc)
        }
        if (precision == Precision.EXACT) {
            // Send the fix and the accuracy the phone reported for it.
            return Spot(
                precision,
                lat = round5(lat),
                lon = round5(lon),
                radiusMeters = accuracyMeters.let { if (it.isFinite()) it else MAX_ACCURACY_METERS.toDouble() }
                    .toInt().coerceIn(1, MAX_ACCURACY_METERS),
            )
        }
        val cell = requireNotNull(precision.cellMeters)
        val snapped = snap(lat, lon, cell)
        // The radius is fixed by the level, never derived from the phone's accuracy.
        return Spot(precision, lat = snapped.first, lon = snapped.second, radiusMeters = radiusFor(precision))
    }

    /** Half the cell's diagonal, so the circle covers the whole cell. A receiver recomputes
     *  it to validate, so both sides must use this one function. */
    fun radiusFor(precision: Precision): Int? =
        precision.cellMeters?.let { ceil(it * sqrt(2.0) / 2.0).toInt() }

    /**
     * Rounds halves upward: 51.123456 becomes 51.12346, and -0.000005 becomes 0.0.
     */
    fun round5(v: Double) = floor(v * 1e5 + 0.5) / 1e5

    /** Centre of the grid cell containing (lat, lon), rounded to five decimals. */
    fun snap(lat: Double, lon: Double, cellMeters: Int): Pair<Double, Double> {
        val cellDeg = cellMeters / METERS_PER_DEGREE
        // Row rather than latitude: the cell height is constant in metres, the width is not.
        val rows = floor(180.0 / cellDeg)
        // The coerce keeps latitude 90 in the top row instead of a row past the end. The rows
        // don't divide 180 degrees exactly, so the top row also takes the leftover. For a 1600 m
        // cell, cellDeg is about 0.014373 and 180 / cellDeg is 12523.5, so there are 12523 rows.
        val row = floor((lat.coerceIn(-90.0, 90.0) + 90.0) / cellDeg).coerceIn(0.0, rows - 1)
        val centreLat = (row + 0.5) * cellDeg - 90.0
        // The east-west extent of a cell shrinks with latitude; without this the corners stick
        // out of the receiver's circle near the poles.
        val cellLon = min(cellMeters / (METERS_PER_DEGREE * cos(Math.toRadians(centreLat)).coerceAtLeast(0.01)), 360.0)
        // There is always at least one column, even when a cell spans all 360 degrees.
        val columns = max(floor(360.0 / cellLon), 1.0)
        // Longitude 180 would land one column past the end, so the coerce keeps it in the last
        // column. That column also absorbs the leftover when 360 is not a multiple of cellLon.
        val column = floor((lon.coerceIn(-180.0, 180.0) + 180.0) / cellLon).coerceIn(0.0, columns - 1)
        val centreLon = (column + 0.5) * cellLon - 180.0
        return round5(centreLat) to round5(centreLon)
    }

    const val GEOCODE_CELL_METERS = 1600

    /** Length of one degree of latitude. */
    private const val METERS_PER_DEGREE = 111_320.0

    /** A place name fit to show: not blank, not too long, trimmed, no control characters. */
    fun isPlace(text: String) =
        text.isNotBlank() && text.length <= MAX_PLACE && text.none(Char::isISOControl) && text == text.trim()

    fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val p1 = Math.toRadians(lat1)
        val p2 = Math.toRadians(lat2)
        val dp = p2 - p1
        val dl = Math.toRadians(lon2 - lon1)
        val a = sin(dp / 2) * sin(dp / 2) + cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2)
        // Haversine on a 6371 km sphere. The coerce stops rounding from pushing the value just
        // past 1, which would make asin return NaN.
        return 6_371_000.0 * 2 * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }

    /** Resend at least this often. */
    const val HEARTBEAT_MS = 15L * 60 * 1000

    /** How far a sender's clock may run ahead of the receiving one. */
    const val CLOCK_SKEW_MS = 5L * 60 * 1000

    /** How far an exact position must move before it is sent again. */
    const val EXACT_MOVE_METERS = 25.0

    fun minIntervalMs(precision: Precision): Long = when (precision) {
        Precision.EXACT -> 30_000L
        Precision.AREA_100M -> 60_000L
        Precision.AREA_1600M -> 300_000L
        else -> 600_000L
    }

    /** Whether the next update should reach the peer, given the last one sent and when. */
    fun shouldSend(last: Spot?, lastAt: Long?, next: Spot, now: Long): Boolean {
        if (last == null || lastAt == null) return true
        // A clock that went backwards always sends.
        val elapsed = now - lastAt
        // A negative elapsed time would otherwise hold back updates until the clock caught up.
        if (elapsed < 0) return true
        // Re-assert the share at least once per heartbeat.
        if (elapsed >= HEARTBEAT_MS) return true
        if (last.precision != next.precision) return true
        val moved = when {
            next.precision == Precision.EXACT && last.lat != null && last.lon != null &&
                next.lat != null && next.lon != null ->
                // Exact positions count movement by distance, not by a change in accuracy.
                distanceMeters(last.lat, last.lon, next.lat, next.lon) >= EXACT_MOVE_METERS
            // Otherwise any change except the exact accuracy counts as movement.
            else -> last.copy(radiusMeters = if (next.precision == Precision.EXACT) next.radiusMeters else last.radiusMeters) != next
        }
        if (!moved) return false
        // An update that moves too soon is not queued. A later call sends it once the level's
        // interval has passed, or when the heartbeat is due.
        return elapsed >= minIntervalMs(next.precision)
    }

    /**
     * Hold the previous cell while the position is still within three quarters of a cell of
     * its centre, so a position on a boundary does not alternate between two cells.
     */
    fun sticky(last: Spot?, next: Spot, lat: Double, lon: Double): Spot {
        // Named and exact levels have no cell, so there is nothing to hold.
        val cell = next.precision.cellMeters ?: return next
        if (last == null || last.precision != next.precision) return next
        val la = last.lat ?: return next
        val lo = last.lon ?: return next
        // For a 1600 m cell the previous centre is kept while the position stays within 1200 m of
        // it.
        if (distanceMeters(lat, lon, la, lo) <= cell * 0.75) return last
        return next
    }

    /** After this long without an update a share is shown as stale. */
    const val STALE_MS = 30L * 60 * 1000

    /** The longest place name. */
    const val MAX_PLACE = 120
    val SHARE_ID = Regex("^[0-9a-f]{32}$")
    val COUNTRY_CODE = Regex("^[A-Z]{2}$")
    const val MAX_ACCURACY_METERS = 5_000

    const val MAX_SHARES = 200
    const val MAX_INCOMING = 200

    /** The longest timed share. */
    const val MAX_TIMED_MS = 8L * 60 * 60 * 1000
    /** An incoming share not updated for this long is dropped. */
    const val SILENT_DROP_MS = 7L * 24 * 60 * 60 * 1000

    /** Apply an update from [peer]. A stop clears the share only when its id matches and it
     *  is not older; an update is ignored when expired, too long, from too far in the future,
     *  or older than what is shown. */
    fun receive(
        existing: Incoming?,
        peer: String,
        update: ChatPayload.LiveLocationUpdate,
        now: Long,
    ): Incoming? = if (update.stop) {
        // A stop carrying another share's id, or one older than the share shown, leaves the share
        // in place.
        if (existing != null && update.shareId == existing.id && update.sentAt >= existing.sentAt) null
        else existing
    } else {
        val spot = update.spot
        // && binds tighter than ||. An update is ignored when it has no spot, when its end time
        // has already passed, when it asks for more than MAX_TIMED_MS plus the skew (8 h 5 min),
        // when it is dated over 5 minutes ahead, or when it is older than the share shown. An
        // equal sentAt replaces the share.
        if (spot == null || update.until != null && (
                update.until <= now || update.until - update.sentAt > MAX_TIMED_MS + CLOCK_SKEW_MS
            ) || update.sentAt > now + CLOCK_SKEW_MS || existing != null && update.sentAt < existing.sentAt
        ) existing
        else Incoming(peer, update.shareId, spot, update.sentAt, update.until, update.background)
    }

    /**
     * A share received from a peer. [sentAt] is the time the peer put inside the message.
     */
    data class Incoming(
        val peer: String,
        val id: String,
        val spot: Spot,
        val sentAt: Long,
        /** null while the sender is sharing indefinitely. */
        val until: Long?,
        val background: Boolean,
    ) {
        /**
         * Read as (until reached) || (over SILENT_DROP_MS since the last update). An open-ended
         * share is therefore dropped only after 7 days of silence.
         */
        fun isGone(now: Long) = until != null && now >= until || now - sentAt > SILENT_DROP_MS
        fun isStale(now: Long) = now - sentAt > STALE_MS

        fun toJson(): JSONObject = JSONObject()
            .put("peer", peer).put("id", id).put("spot", spotJson(spot))
            .put("at", sentAt).putOpt("until", until).apply {
                // Only written when true.
                if (background) put("bg", true)
            }

        companion object {
            fun fromJson(o: JSONObject): Incoming? = runCatching {
                val peer = o.getString("peer").also { require(AccountId.isValid(it)) }
                val id = o.getString("id").also { require(SHARE_ID.matches(it)) }
                val spot = spotFrom(o.getJSONObject("spot"))
                val sentAt = o.getLong("at")
                // until and lastAt are written with putOpt, so null values are absent in the JSON
                // rather than stored.
                val until = if (o.has("until")) o.getLong("until") else null
                Incoming(peer, id, spot, sentAt, until, background = o.optBoolean("bg"))
            }.getOrNull()
        }
    }

    /** One share per peer. The id decides whether an update belongs to the share on screen. */
    data class Share(
        val peer: String,
        val id: String,
        val startedAt: Long,
        /** null while sharing indefinitely. */
        val until: Long?,
        val background: Boolean,
        val lastSent: Spot? = null,
        val lastSentAt: Long? = null,
    ) {
        fun isOver(now: Long) = until != null && now >= until

        fun toJson(): JSONObject = JSONObject()
            .put("peer", peer).put("id", id).put("at", startedAt)
            .putOpt("until", until).apply { if (background) put("bg", true) }
            .putOpt("last", lastSent?.let { spotJson(it) }).putOpt("lastAt", lastSentAt)

        companion object {
            fun fromJson(o: JSONObject): Share? = runCatching {
                Share(
                    peer = o.getString("peer").also { require(AccountId.isValid(it)) },
                    id = o.getString("id").also { require(SHARE_ID.matches(it)) },
                    startedAt = o.getLong("at"),
                    until = if (o.has("until")) o.getLong("until") else null,
                    background = o.optBoolean("bg"),
                    lastSent = o.optJSONObject("last")?.let { runCatching { spotFrom(it) }.getOrNull() },
                    lastSentAt = if (o.has("lastAt")) o.getLong("lastAt") else null,
                )
            }.getOrNull()
        }
    }

    /** Begin a share with [peer] lasting [duration]. */
    fun start(peer: String, id: String, duration: Duration, now: Long): Share {
        require(SHARE_ID.matches(id)) { "share id" }
        // A duration without ms leaves until null, which means the share runs until stopped.
        val until = duration.ms?.let { it + now }
        return Share(peer, id, now, until, duration.background)
    }

    enum class Duration(val id: String, val ms: Long?, val background: Boolean) {
        MIN_15("15m", 15 * 60 * 1000L, background = false),
        HOUR_1("1h", 60 * 60 * 1000L, background = false),
        HOURS_8("8h", 8 * 60 * 60 * 1000L, background = false),
        UNTIL_STOPPED("open", null, background = false),
        ALWAYS("always", null, background = true);

        companion object {
            val DEFAULT = HOUR_1
            fun of(id: String?) = entries.firstOrNull { it.id == id }
        }
    }

    fun spotJson(spot: Spot): JSONObject = JSONObject()
        .put("level", spot.precision.id)
        .putOpt("place", spot.place)
        .putOpt("cc", spot.countryCode)
        .putOpt("lat", spot.lat)
        .putOpt("lon", spot.lon)
        .putOpt("radius", spot.radiusMeters)

    /** Parses a spot; a field of the wrong type or a fractional radius throws. */
    fun spotFrom(o: JSONObject): Spot {
        fun text(key: String): String? =
            if (!o.has(key)) null else o.get(key) as? String ?: throw IllegalArgumentException(key)
        fun number(key: String): Double? =
            if (!o.has(key)) null else (o.get(key) as? Number ?: throw IllegalArgumentException(key)).toDouble()

        // "off" is refused here as well, because Spot's init would reject it.
        val precision = Precision.of(o.getString("level"))?.takeIf { it.sendable }
            ?: throw IllegalArgumentException("level")
        val radius = number("radius")?.let {
            // A whole number such as 1132.0 is accepted, while 1131.5 throws.
            require(it == floor(it)) { "radius" }
            it.toInt()
        }
        val place = text("place")
        val cc = text("cc")
        // Incoming coordinates are re-rounded to five decimals before the grid check in Spot's
        // init.
        val lat = number("lat")?.let { round5(it) }
        val lon = number("lon")?.let { round5(it) }
        return Spot(precision, place, cc, lat, lon, radius)
    }
}
