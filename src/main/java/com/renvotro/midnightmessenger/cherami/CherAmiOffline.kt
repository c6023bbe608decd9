/*
 * Answers two kinds of question locally, with no network: unit conversions and the current time in
 * a named city. answer normalizes the text, tries the conversion pattern first and the city-time
 * pattern second, and passes the captured groups to convertLine or timeLine. Either of those can
 * still return null when a unit or city is missing from its table. The units and cities maps are
 * built once, when the object initializes, and are only read afterwards. number formats every
 * numeric result to at most two decimals.
 */
package com.renvotro.midnightmessenger.cherami

import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Answers unit conversions and city-time questions locally, from a table and the clock.
 */
object CherAmiOffline {
    // -- Unit conversion --------------------------------------------------------------------------

    private enum class Kind { LENGTH, MASS, VOLUME, SPEED, TEMP }

    /**
     * One table entry: symbol is the printed name and is also what temperature handling checks,
     * kind decides which units may convert into each other, and factor scales to the kind's base
     * unit.
     */
    private class Unit(val symbol: String, val kind: Kind, val factor: Double)

    // The factor is in metres / grams / litres (speed relative to its first unit), so conversion is
    // one multiply and one divide. Temperatures are handled separately and need no factor.
    private val units: Map<String, Unit> = buildMap {
        /**
         * Stores one shared Unit object under its symbol and under every alias, so each spelling
         * of a unit returns the same instance; that is why the from == to check in convertLine
         * also catches synonyms.
         */
        fun add(symbol: String, kind: Kind, factor: Double, vararg names: String) {
            val u = Unit(symbol, kind, factor)
            put(symbol, u); for (n in names) put(n, u)
        }
        add("", Kind.LENGTH, 1000.0, "kilometer", "kilometers", "kilometre", "kilometres", "");        add("", Kind.LENGTH, 1.0, "meter", "meters", "metre", "metres")
        add("", Kind.LENGTH, 0.01, "centimeter", "centimeters", "centimetre", "centimetres")
        add("mm", Kind.LENGTH, 0.001, "millimeter", "millimeters", "millimetre", "millimetres")
        /**
         * With mile at 1609.344 and yard at 0.9144, converting 1 mile to yards gives 1 × 1609.344
         * / 0.9144 = 1760.
         */
        add("", Kind.LENGTH, 1609.344, "mile", "miles")
        add("", Kind.LENGTH, 0.9144, "yard", "yards")
        add("", Kind.LENGTH, 0.3048, "foot", "feet")
        add("", Kind.LENGTH, 0.0254, "inch", "inches")
        add("", Kind.MASS, 1000.0, "kilo", "kilos", "kilogram", "kilograms")
        add("", Kind.MASS, 1.0, "gram", "grams")
        add("", Kind.MASS, 453.59237, "", "pound", "pounds")
        add("", Kind.MASS, 28.349523125, "ounce", "ounces")
        add("", Kind.VOLUME, 1.0, "liter", "liters", "litre", "litres")
        add("", Kind.VOLUME, 0.001, "milliliter", "milliliters", "millilitre", "millilitres")
        add("", Kind.VOLUME, 3.785411784, "gallon", "gallons")
        add("", Kind.VOLUME, 0.2365882365, "cups")
        add("", Kind.SPEED, 1.0, "", "");  add("", Kind.SPEED, 1.609344)
        /**
         * Temperature factors are zero and never read, because convertLine sends TEMP through
         * offset formulas instead of the multiply-and-divide.
         */
        add("", Kind.TEMP, 0.0, "", "", "celsius")
        add("", Kind.TEMP, 0.0, "", "", "fahrenheit")
        add("", Kind.TEMP, 0.0, "", "kelvin")
    }

    // -- City time zones --------------------------------------------------------------------------

    // Lower-cased city name -> (display name, IANA zone); the zone gives the real offset, DST included.
    val cities: Map<String, Pair<String, String>> = buildMap {
        // Shadows the map's put with a zone-first helper: each name becomes a lower-cased key,
        // while the pair keeps the spelling as registered for display, so both São Paulo spellings
        // resolve to one zone. A repeated key overwrites the earlier pair.
        fun put(zone: String, vararg names: String) { for (n in names) put(n.lowercase(Locale.ROOT), n to zone) }
        put("Asia/Tokyo", "Tokyo")
        put("Europe/London", "London"); put("Europe/Paris", "Paris"); put("Europe/Berlin", "Berlin")
        put("Europe/Madrid", "Madrid"); put("Europe/Rome", "Rome"); put("Europe/Lisbon", "Lisbon")
        put("Europe/Amsterdam", "Amsterdam"); put("Europe/Kyiv", ""); put("Europe/Sofia", "Sofia")
        put("Europe/Moscow", "Moscow"); put("Europe/Istanbul", "Istanbul")
        put("America/New_York", "New York"); put("America/Chicago", "Chicago"); put("America/Denver", "Denver")
        put("America/Los_Angeles", "Los Angeles", "San Francisco", "Seattle"); put("America/Toronto", "Toronto")
        put("America/Mexico_City", "Mexico City"); put("America/Sao_Paulo", "São Paulo", "Sao Paulo")
        put("America/Argentina/Buenos_Aires", "Buenos Aires"); put("America/Bogota", "Bogotá", "Bogota")
        put("America/Lima", "Lima"); put("Pacific/Honolulu", "Honolulu")
        put("Africa/Lagos", "Lagos"); put("Africa/Nairobi", "Nairobi"); put("Africa/Cairo", "Cairo")
        put("Africa/Johannesburg", "Johannesburg")
        put("Asia/Dubai", "Dubai"); put("Asia/Tehran", "Tehran")
        put("Asia/Kolkata", "Delhi", "New Delhi", "Mumbai"); put("Asia/Bangkok", "Bangkok")
        put("Asia/Ho_Chi_Minh", "Hanoi"); put("Asia/Jakarta", "Jakarta"); put("Asia/Singapore", "Singapore")
        put("Asia/Hong_Kong", "Hong Kong"); put("Asia/Shanghai", "Beijing", "Shanghai"); put("Asia/Seoul", "Seoul")
        put("Asia/Manila", "Manila"); put("Australia/Sydney", ""); put("Pacific/Auckland", "Auckland")
        // These are extra spellings for zones already listed; each one displays as registered, so
        // asking about Londres answers with Londres rather than London.
        put("Europe/London", "Londres"); put("America/New_York", "Nueva York", "Nova York"); put("Asia/Tokyo", "Tokio")
    }

    // -- The parser -------------------------------------------------------------------------------

    private val convert = Regex(
        """^(?:convert\s+|convierte\s+|converte\s+|how\s+many\s+\S+\s+(?:is|are)\s+)?""" +
        """(-?\d+(?:[.,]\d+)?)\s*([a-z°/]+)\s+(?:to|in|into|a|en|para|em)\s+([a-z°/]+)$"""
    )
    /**
     * Everything after the lead-in phrase is captured as the city name, and timeLine looks it up
     * exactly, so any trailing words make the lookup miss and the result null.
     */
    private val timeIn = Regex(
        """^(?:what\s+time\s+is\s+it\s+in|what'?s\s+the\s+time\s+in|what\s+is\s+the\s+time\s+in|""" +
        """current\s+time\s+in|time\s+in|local\s+time\s+in|qu[eé]\s+hora\s+es\s+en|hora\s+en|""" +
        """que\s+horas\s+s[aã]o\s+em|horas?\s+em)\s+(.+)$"""
    )

    /** The answer for [text], or null when it is neither a unit conversion nor a city-time question. */
    fun answer(text: String, nowMs: Long): String? {
        // Curly apostrophes become straight ones so that "what's" can match timeIn. Lower-casing
        // with Locale.ROOT keeps the matching independent of the device language.
        val q = text
            .replace('\u2019', '\'')
            .trim()
            .trimStart(*charArrayOf())
            .trimEnd(*charArrayOf())
            .lowercase(Locale.ROOT)
            .replace(Regex(""), " ")

        // The return inside let leaves answer directly, so a text that matches the conversion
        // pattern but is rejected by convertLine yields null without trying the time pattern.
        convert.find(q)?.let { m ->
            return convertLine(m.groupValues[1], m.groupValues[2], m.groupValues[3])
        }
        timeIn.find(q)?.let { m ->
            return timeLine(m.groupValues[1].trim(), nowMs)
        }
        return null
    }

    private fun convertLine(raw: String, fromName: String, toName: String): String? {
        // A comma is read as a decimal point, so "2,5" parses as 2.5; an unparsable amount or an
        // unknown unit name gives null.
        val amount = raw.replace(',', '.').toDoubleOrNull() ?: return null
        val from = units[fromName] ?: return null
        val to = units[toName] ?: return null
        // Mismatched kinds, such as kilometres to grams, give null instead of a meaningless
        // number.
        if (from.kind != to.kind) return null
        if (from == to) return null  // "5 kilometers in kilometres" -- an echo, not an answer

        val result = if (from.kind == Kind.TEMP) {
            val metric = when (from.symbol) { "" -> (amount - 32) * 5 / 9; "" -> amount - 273.15; else -> amount }
            when (to.symbol) { "" -> metric * 9 / 5 + 32; "" -> metric + 273.15; else -> metric }
        } else {
            // Each conversion passes through the base unit: 5 kilometres to miles is 5 × 1000 /
            // 1609.344 ≈ 3.107, which number prints as 3.11.
            amount * from.factor / to.factor
        }
        return "${number(amount)} ${from.symbol}" + "" + "${number(result)} ${to.symbol}"
    }

    private fun timeLine(needle: String, nowMs: Long): String? {
        // A leading "the " is dropped before an exact lookup; a city missing from the table gives
        // null.
        val (place, zone) = cities[needle.removePrefix("the ")] ?: return null
        // The offset is resolved at this particular instant, so daylight saving time is already
        // included.
        val now = Instant.ofEpochMilli(nowMs).atZone(ZoneId.of(zone))
        val offset = now.offset.totalSeconds
        val sign = if (offset < 0) "-" else "+"
        // The offset is split from its absolute value into hours and minutes: Asia/Kolkata's 19800
        // seconds gives h = 5 and m = 30. A zero offset takes the "+" sign.
        val h = abs(offset) / 3600
        val m = abs(offset) % 3600 / 60
        val gmt = "UTC$sign$h" + if (m == 0) "" else "".format(Locale.ROOT, m)
        return (place + "" + gmt + ")").format(Locale.ROOT, now.hour, now.minute)
    }

    /** `1`, `1.5` -- never `1.0`. */
    fun number(value: Double): String {
        // The value is rounded to hundredths first, so 1.5 becomes 150 (whole 1, frac 50) and 2.0
        // becomes 200 (frac 0, printed as "2").
        val scaled = (value * 100).roundToLong()
        val whole = scaled / 100
        // abs is needed because a negative remainder stays negative: -150 % 100 is -50.
        val frac = abs(scaled % 100)
        // Long division truncates toward zero, so -0.25 gives whole 0 and would lose its minus
        // sign; the sign is added back only in that case, since a nonzero negative whole prints
        // its own sign.
        val neg = if (scaled < 0 && whole == 0L) "-" else ""
        return when {
            frac == 0L -> "$neg$whole"
            // A frac of 50 prints as one digit, which gives "1.5" rather than "1.50".
            frac % 10 == 0L -> "$neg$whole.${frac / 10}"
            else -> ("$neg$whole" + "").format(Locale.ROOT, frac)
        }
    }
}
