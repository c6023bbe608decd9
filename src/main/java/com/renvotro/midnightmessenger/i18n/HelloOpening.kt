package com.renvotro.midnightmessenger.i18n

import android.content.Context
import kotlin.math.floor
import kotlin.math.hypot
import org.json.JSONObject

/**
 * The handwritten opening: loads and validates the stroke script shipped in
 * assets, and derives per-stroke reveal progress and wordmark cycle state from
 * one clock.
 *
 * This is a stateless data loader: hostile or corrupt input yields null, never
 * a crash.
 */
object HelloOpening {
    const val ASSET = "hello-script.json"

    /** Straight segments each cubic is split into when measuring its length. */
    const val PIECES = 32

    /**
     * Hard ceilings: a script larger than these, or a timing value beyond
     * [MAX_MS], is rejected rather than drawn.
     */
    private const val MAX_STROKES = 12
    private const val MAX_COMMANDS = 400
    private const val MAX_MS = 20_000L

    /** A command letter or a decimal number. */
    private val TOKEN = Regex("[A-Za-z]|-?\\d+(?:\\.\\d+)?")

    /** One drawn mark: its path commands and its measured length. */
    data class Stroke(
        val commands: List<Command>,
        /** Arc length of the stroke; the reveal axis unit. */
        val length: Double,
    )

    data class Timing(
        val draw: Long = 2600,
        val sub: Long = 2500,
        val subFade: Long = 900,
        val picker: Long = 3300,
        val pickerFade: Long = 800,
        val cycle: Long = 5200,
        val cycleEvery: Long = 2600,
        val crossFade: Long = 900,
    )

    data class Script(
        val version: Int,
        val text: String,
        val viewBox: List<Float>,
        val strokeWidth: Float,
        val strokes: List<Stroke>,
        val timing: Timing,
    ) {
        val totalLength: Double get() = strokes.sumOf { it.length }
    }

    sealed interface Command {
        data class Move(val x: Float, val y: Float) : Command
        data class Line(val x: Float, val y: Float) : Command
        data class Cubic(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val x: Float, val y: Float) : Command
    }

    /** Load + validate. Never throws; malformed input -> null. */
    fun load(context: Context): Script? = runCatching {
        val json = context.applicationContext.assets.open(ASSET).bufferedReader().use { it.readText() }
        parse(json)
    }.getOrNull()

    /**
     * Validates the whole script. Anything that fails -> null (no partial
     * render).
     */
    fun parse(json: String): Script? {
        // JSONObject throws on malformed text, and that becomes null here.
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return null

        val vbArr = root.optJSONArray("viewBox") ?: return null
        if (vbArr.length() != 4) return null
        val viewBox = (0 until 4).map {
            // This return leaves parse entirely, so one non-numeric entry rejects the whole
            // script.
            val n = vbArr.opt(it) as? Number ?: return null
            n.toFloat()
        }
        if (!viewBox.all { it.isFinite() }) return null
        if (viewBox[2] <= 0f || viewBox[3] <= 0f) return null

        // The width must be finite and in (0, 40]. Otherwise the script is rejected, not
        // defaulted.
        val strokeWidth = (root.opt("strokeWidth") as? Number)?.toFloat()
            ?.takeIf { it.isFinite() && it > 0f && it <= 40f } ?: return null

        val arr = root.optJSONArray("strokes") ?: return null
        if (arr.length() == 0 || arr.length() > MAX_STROKES) return null
        val strokes = ArrayList<Stroke>(arr.length())
        for (i in 0 until arr.length()) {
            val d = arr.opt(i) as? String ?: return null
            val cmds = commands(d) ?: return null
            strokes += Stroke(cmds, length(cmds))
        }
        // A stroke like "M 0 0 L 0 0" measures 0 and would break the per-stroke division in
        // reveal.
        if (strokes.any { it.length <= 0.0 }) return null

        // A missing, blank, or over-60-character text after trimming shows "Cher Ami" instead of
        // rejecting the script.
        val text = (root.opt("text") as? String)?.trim()
            ?.takeIf { it.isNotEmpty() && it.length <= 60 } ?: "Cher Ami"

        return Script(
            version = root.optInt("version", 0),
            text = text,
            viewBox = viewBox,
            strokeWidth = strokeWidth,
            strokes = strokes,
            timing = timing(root.optJSONObject("timing")),
        )
    }

    /**
     * A present but unusable field (not a number, a fraction, below its
     * minimum or above [MAX_MS]) falls back to the declared default for that
     * field, as does an absent timing object. Values are whole milliseconds.
     */
    private fun timing(o: JSONObject?): Timing {
        val declared = Timing()

        fun field(key: String, fallback: Long, least: Long = 0): Long {
            val raw = (o?.opt(key) as? Number)?.toDouble() ?: return fallback
            // Fractions, negative values, values below least and values over MAX_MS all fall back
            // to the default. NaN fails every comparison and falls back too.
            return raw.takeIf { it == floor(it) && it >= least && it <= MAX_MS }?.toLong() ?: fallback
        }

        // The minimum of 500 keeps the cycle index division in at() away from zero.
        val cycleEvery = field("cycleEvery", declared.cycleEvery, least = 500)
        return Timing(
            draw = field("draw", declared.draw),
            sub = field("sub", declared.sub),
            subFade = field("subFade", declared.subFade),
            picker = field("picker", declared.picker),
            pickerFade = field("pickerFade", declared.pickerFade),
            cycle = field("cycle", declared.cycle),
            cycleEvery = cycleEvery,
            // A fade longer than its interval falls back to the default,
            // capped at the interval.
            crossFade = field("crossFade", declared.crossFade)
                .takeIf { it <= cycleEvery } ?: minOf(declared.crossFade, cycleEvery),
        )
    }

    /**
     * Parse an SVG path `d` made of absolute `M`, `L` and `C` commands only,
     * each letter followed by exactly its own parameters. Anything else
     * between tokens than commas and whitespace, any other command, missing or
     * non-finite numbers, a path not starting with `M`, or more than
     * [MAX_COMMANDS] commands -> null.
     */
    internal fun commands(d: String): List<Command>? {
        val leftover = TOKEN.replace(d, "")
        // Characters the token regex cannot match, such as the dot in ".5", a leading "+" or a
        // stray symbol, are left over and reject the path.
        if (leftover.any { it != ',' && !it.isWhitespace() }) return null
        val tokens = TOKEN.findAll(d).map { it.value }.toList()
        val out = ArrayList<Command>()
        var i = 0

        /** Read the next [n] numbers, or null if any is missing or not finite. */
        fun numbers(n: Int): FloatArray? {
            if (i + n > tokens.size) return null
            // A command letter where a number is expected fails toFloatOrNull, so "M 1 L 2 3" is
            // rejected. A digit run too long for a Float becomes infinite and is rejected too.
            return FloatArray(n) { tokens[i + it].toFloatOrNull()?.takeIf(Float::isFinite) ?: return null }
                .also { i += n }
        }

        while (i < tokens.size) {
            val letter = tokens[i++]
            val cmd = when (letter) {
                "M" -> numbers(2)?.let { p -> Command.Move(p[0], p[1]) }
                "L" -> numbers(2)?.let { p -> Command.Line(p[0], p[1]) }
                "C" -> numbers(6)?.let { p -> Command.Cubic(p[0], p[1], p[2], p[3], p[4], p[5]) }
                else -> null
            } ?: return null
            // The first command must place the pen.
            if (out.isEmpty() && cmd !is Command.Move) return null
            out += cmd
            // The check runs after adding, so exactly MAX_COMMANDS commands are accepted and one
            // more is rejected.
            if (out.size > MAX_COMMANDS) return null
        }
        return out.takeIf { it.size >= 2 } // a stroke needs at least start -> end
    }

    /** Drawn length of [commands]; each cubic is measured as [PIECES] straight segments. */
    internal fun length(commands: List<Command>): Double {
        var total = 0.0
        // commands() always puts a Move first, so this starting origin never adds length.
        var x = 0.0
        var y = 0.0
        for (command in commands) {
            when (command) {
                is Command.Move -> {
                    x = command.x.toDouble()
                    y = command.y.toDouble()
                }
                is Command.Line -> {
                    total += hypot(command.x - x, command.y - y)
                    x = command.x.toDouble()
                    y = command.y.toDouble()
                }
                is Command.Cubic -> {
                    var px = x
                    var py = y
                    for (step in 1..PIECES) {
                        val t = step.toDouble() / PIECES
                        val u = 1 - t
                        val b0 = u * u * u
                        // These are the cubic Bernstein weights and they sum to 1. At t = 0.5 they
                        // are 0.125, 0.375, 0.375 and 0.125.
                        val b1 = u * (3 * u) * t
                        val b2 = 3 * u * t * t
                        val b3 = t * t * t
                        val nx = b0 * x + command.x1 * b1 + command.x2 * b2 + command.x * b3
                        val ny = b0 * y + b1 * command.y1 + command.y2 * b2 + b3 * command.y
                        total += hypot(nx - px, ny - py)
                        px = nx
                        py = ny
                    }
                    x = command.x.toDouble()
                    y = command.y.toDouble()
                }
            }
        }
        return total
    }

    /** Clamp to [0,1]. */
    private fun clamp(value: Double): Double = value.coerceIn(0.0, 1.0)

    /**
     * Per-stroke reveal progress in [0,1] for an overall draw progress:
     * strokes fill in writing order, each waiting on the one before.
     */
    fun reveal(script: Script, draw: Double): List<Double> {
        val total = script.totalLength
        val travelled = clamp(draw) * total
        var acc = 0.0
        return script.strokes.map { stroke ->
            clamp((travelled - acc) / stroke.length).also { acc += stroke.length }
        }
    }

    data class Frame(val draw: Double, val sub: Double, val picker: Double, val cycleIndex: Long, val fade: Double)

    /** Everything shown, at rest. */
    val STILL = Frame(1.0, 1.0, 1.0, 0L, 1.0)

    /**
     * Animation state [ms] after the start; [still] returns [STILL]. The cycle
     * index is 0 until [Timing.cycle], then advances every
     * [Timing.cycleEvery], and [Frame.fade] ramps over [Timing.crossFade] from
     * each advance.
     */
    fun at(timing: Timing, ms: Long, still: Boolean): Frame {
        if (still) return STILL
        /**
         * Before the cycle starts the index is 0; after that it counts advances. With the
         * defaults, ms 8000 gives (8000 - 5200) / 2600 + 1 = 2. parse keeps cycleEvery at 500 or
         * more, so this division never sees zero.
         */
        val index = if (ms < timing.cycle) 0L else (ms - timing.cycle) / timing.cycleEvery + 1L
        val fade = if (index == 0L) {
            1.0
        } else {
            // Each fade restarts at its own advance. For index 2 that is 5200 + 2600 = 7800, so at
            // ms 8000 the fade is 200 / 900, about 0.22.
            ratio(ms, timing.cycle + (index - 1L) * timing.cycleEvery, timing.crossFade)
        }
        return Frame(
            ratio(ms, 0L, timing.draw),
            ratio(ms, timing.sub, timing.subFade),
            ratio(ms, timing.picker, timing.pickerFade),
            index,
            fade,
        )
    }

    private fun ratio(elapsed: Long, start: Long, duration: Long): Double {
        // Timing fields may be 0, so a zero duration becomes an instant step at its start instead
        // of a division by zero.
        if (duration <= 0L) return if (elapsed >= start) 1.0 else 0.0
        return clamp((elapsed - start).toDouble() / duration)
    }

    /** Index of the chosen tag's greeting in [ordered], or 0 when it is not there. */
    fun centre(wall: GreetingWall.Wall, ordered: List<GreetingWall.Greeting>, chosenTag: String?): Int {
        // A null tag, or one with no selected greeting, centres on index 0.
        val wanted = chosenTag?.let { GreetingWall.selected(wall, it) } ?: return 0
        val index = ordered.indexOf(wanted)
        return if (index >= 0) index else 0
    }

    /**
     * The wordmark cycle: the greeting matching the wall's lead text first,
     * then the wall's other greetings in order, skipping any text already
     * present (case-insensitive).
     */
    fun cycle(wall: GreetingWall.Wall): List<GreetingWall.Greeting> {
        // When no greeting matches the lead text, one is built from leadSub so the cycle still has
        // a lead.
        val english = wall.greetings.firstOrNull { it.text.equals(wall.leadSub, ignoreCase = true) }
            ?: GreetingWall.Greeting("en", wall.leadSub, "English", "English", false, "en")
        // The lead's text is seeded first, so a later greeting with the same text in another case
        // is skipped.
        val seen = hashSetOf(english.text.lowercase())
        // The list always has at least the lead, so the modulo in cycled never sees a zero size.
        return buildList {
            add(english) // position 0 is always the lead greeting
            wall.greetings.forEach { g ->
                if (g != english && seen.add(g.text.lowercase())) add(g)
            }
        }
    }

    /** The greeting for an absolute cycle index, wrapping around the full cycle. */
    fun cycled(cycle: List<GreetingWall.Greeting>, index: Long): GreetingWall.Greeting =
        cycle[index.mod(cycle.size)]
}
