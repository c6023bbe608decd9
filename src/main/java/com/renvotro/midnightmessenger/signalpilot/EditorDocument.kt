/*
 * Holds the editing state for one photo or video (overlay layers, freehand strokes, filter, crop,
 * rotation, trim, mute, cover frame and blur regions) as an immutable value whose init block
 * rejects out-of-range values. Editing methods return modified copies, and return the same
 * document when a cap is reached or an id is not found. toJson writes a short-keyed version-1
 * object. fromJson reads that object back, clamping numbers and dropping malformed or duplicate
 * entries, so received data reaches the constructor inside the ranges the init block demands.
 */
package com.renvotro.midnightmessenger.signalpilot

import org.json.JSONArray
import org.json.JSONObject

/**
 * The editable state of one piece of media. Immutable: every operation returns a new document.
 *
 * Stacking order is the list order: index 0 is bottom-most, the last entry renders on top.
 */
data class EditorDocument(
    val layers: List<EditorLayer> = emptyList(),
    val strokes: List<Stroke> = emptyList(),
    /** An [EditorFilters] id, "none" for untouched. */
    val filter: String = "none",
    /** Crop window in unit coordinates. Defaults to the whole photo. */
    val crop: CropRect = CropRect.FULL,
    /** Quarter turns, 0..3. */
    val quarterTurns: Int = 0,
    // ─── Video ───────────────────────────────────────────────────────────────────────────
    /** Where the kept span starts, in ms. */
    val trimStartMs: Long = 0L,
    /** Where it ends, in ms; `null` keeps to the end of the clip. */
    val trimEndMs: Long? = null,
    // ─── Filter strength ──────────────────────────────────────────────────────────────────
    /** How much of the filter to apply, 0..1. */
    val filterStrength: Float = 1.0f,
    // ─── Mute ─────────────────────────────────────────────────────────────────────────────
    /** Whether the audio is muted. */
    val muted: Boolean = false,
    // ─── Cover frame ──────────────────────────────────────────────────────────────────────
    /** The cover frame position in ms; `null` uses the start of the kept span. */
    val coverMs: Long? = null,
    // ─── Blurs ────────────────────────────────────────────────────────────────────────────
    /** Privacy blur regions. See [BlurRegion]. */
    val blurs: List<BlurRegion> = emptyList(),
) {
    /**
     * Constructing a document that breaks any rule here throws IllegalArgumentException, so the
     * editing methods check caps and duplicate ids first and return this rather than building an
     * invalid copy.
     */
    init {
        require(quarterTurns in 0..3) { "bad turns" }
        // The end must be strictly after the start: start 500 with end 500 throws, while a null
        // end leaves the span open to the clip's end.
        require(trimStartMs >= 0 && (trimEndMs == null || trimEndMs > trimStartMs)) { "bad trim" }
        require(layers.size <= MAX_LAYERS && strokes.size <= MAX_STROKES) { "too many layers" }
        // Ids must be unique because update, remove, layer, bringToFront and sendBackward all
        // locate layers by id.
        require(layers.map { it.id }.distinct().size == layers.size) { "duplicate layer" }
        require(filterStrength.isFinite() && filterStrength in 0f..1f) { "bad strength" }
        require(coverMs == null || coverMs >= 0) { "bad cover" }
        require(blurs.size <= MAX_BLURS) { "too many blurs" }
    }

    /**
     * A filter at strength 0 does not count as a change because hasFilter is false, and a cover
     * frame alone leaves the document untouched because coverMs is not checked.
     */
    fun isUntouched(): Boolean = layers.isEmpty() && strokes.isEmpty() &&
        !hasFilter && crop.isFull() && quarterTurns == 0 &&
        trimStartMs == 0L && trimEndMs == null && !muted && blurs.isEmpty()

    /**
     * At the cap the same instance comes back unchanged, and identical regions are not merged.
     */
    fun addBlur(region: BlurRegion): EditorDocument {
        if (blurs.size >= MAX_BLURS) return this
        return copy(blurs = blurs + region)
    }

    /**
     * [coverMs] clamped to the kept span, excluding its last millisecond.
     */
    fun coverWithin(durationMs: Long): Long {
        // The span ends at the trim end or the clip duration, whichever is smaller. Example: start
        // 1000, end null, duration 5000 and cover 7000 give the range 1000..4999 and the result
        // 4999. If the duration is below the start, maxOf keeps the upper bound at the start, so
        // the result is the start.
        val end = (trimEndMs ?: durationMs).coerceAtMost(durationMs)
        return (coverMs ?: trimStartMs).coerceIn(trimStartMs, maxOf(trimStartMs, end - 1))
    }

    /** Whether any filter is actually being applied. */
    val hasFilter: Boolean get() = filter != "none" && filterStrength > 0f

    /**
     * One above the highest id, or 1 when there are no layers: ids 3 and 7 give 8. Removing the
     * highest layer lets its id be handed out again.
     */
    fun nextId(): Int = (layers.maxOfOrNull { it.id } ?: 0) + 1

    /**
     * Both checks return this instead of letting the copy fail the init rules on layer count or
     * duplicate ids.
     */
    fun add(layer: EditorLayer): EditorDocument {
        if (layers.size >= MAX_LAYERS) return this
        if (layers.any { it.id == layer.id }) return this
        return copy(layers = layers + layer)
    }

    /**
     * The change must keep the layer's id, or require throws. An unknown id yields an equal copy.
     */
    fun update(id: Int, change: (EditorLayer) -> EditorLayer): EditorDocument =
        copy(layers = layers.map { if (it.id == id) change(it).also { n -> require(n.id == id) } else it })

    /**
     * An unknown id leaves the list as it was.
     */
    fun remove(id: Int): EditorDocument = copy(layers = layers.filter { it.id != id })

    fun layer(id: Int): EditorLayer? = layers.firstOrNull { it.id == id }

    /** Move one layer to the top of the stack. */
    fun bringToFront(id: Int): EditorDocument {
        // The layer is taken out and appended, so it becomes the last entry and renders on top.
        val hit = layer(id) ?: return this
        return copy(layers = layers.filter { it.id != id } + hit)
    }

    /** Move one layer below the layer visually below it. */
    fun sendBackward(id: Int): EditorDocument {
        // Swaps the layer with the entry before it: [A, B, C] with C gives [A, C, B]. Index -1
        // (not found) and 0 (already bottom) return this.
        val i = layers.indexOfFirst { it.id == id }
        if (i <= 0) return this
        val copy = layers.toMutableList()
        val below = copy[i - 1]
        copy[i - 1] = copy[i]
        copy[i] = below
        return this.copy(layers = copy)
    }

    /**
     * A full stroke list returns this. The point list is cut to its first 4000 values before the
     * stroke is stored.
     */
    fun addStroke(stroke: Stroke): EditorDocument {
        if (strokes.size >= MAX_STROKES) return this
        // Cap the point list so a malformed gesture cannot balloon the payload.
        val capped = stroke.points.take(4000)
        return copy(strokes = strokes + stroke.copy(points = capped))
    }

    /**
     * Removes only the most recently added stroke.
     */
    fun undoStroke(): EditorDocument = if (strokes.isEmpty()) this else copy(strokes = strokes.dropLast(1))

    /**
     * The layer visually on top at the given point, for tap-to-select. Each layer's half-size comes
     * from [halfSize].
     */
    fun topmostAt(
        px: Float,
        py: Float,
        canvasW: Float,
        canvasH: Float,
        slop: Float,
        halfSize: (EditorLayer) -> Pair<Float, Float>,
    ): EditorLayer? = layers.asReversed().firstOrNull { layer ->
        val (hw, hh) = halfSize(layer)
        // The list is walked from the last entry down, so the first hit is the layer drawn on top.
        // Slop widens the hit area, using the half-size the caller supplies for each layer.
        layer.transform.hit(px, py, canvasW, canvasH, hw, hh, slop)
    }

    /** Whether anything in the document would actually move. */
    fun isAnimated(): Boolean = layers.any { layer ->
        when (layer) {
            is EditorLayer.Gif -> true
            is EditorLayer.Sticker -> layer.stickerId in MediaStickers.ANIMATED ||
                layer.stickerId in CarrierStickers.ANIMATED
            else -> false
        }
    }

    /**
     * Serialise to a compact, short-keyed JSON object.
     */
    fun toJson(): JSONObject {
        // fromJson rejects any object whose "v" is not 1.
        val o = JSONObject().put("v", 1)

        val arr = JSONArray()
        for (l in layers) {
            val t = l.transform
            // Every layer shares the keys id, x, y, s and r. The kind tag "k" and the
            // kind-specific keys follow below.
            val e = JSONObject()
                .put("id", l.id)
                .put("x", t.cx.toDouble()).put("y", t.cy.toDouble())
                .put("s", t.scale.toDouble()).put("r", t.rotation.toDouble())
            // Each "k" string written here is one that parseLayer matches on when reading.
            when (l) {
                is EditorLayer.Text -> e.put("k", "text").put("text", l.text)
                    .put("font", l.font).put("color", l.color).put("bd", l.backdrop.name)
                is EditorLayer.Mention -> e.put("k", "mention").put("user", l.username)
                is EditorLayer.Emoji -> e.put("k", "emoji").put("emoji", l.emoji)
                is EditorLayer.Sticker -> e.put("k", "sticker").put("sticker", l.stickerId)
                is EditorLayer.Gif -> e.put("k", "gif").put("gif", l.gifId)
                    .put("aspect", l.aspect.toDouble())
                is EditorLayer.Place -> e.put("k", "place").put("label", l.label)
                is EditorLayer.Clock -> e.put("k", "clock").put("label", l.label)
            }
            arr.put(e)
        }
        o.put("layers", arr)

        val str = JSONArray()
        for (s in strokes) {
            val pts = JSONArray()
            for (p in s.points) pts.put(p.toDouble())
            // Points are written as one flat array of numbers under "p", alongside the colour "c"
            // and width "w".
            str.put(JSONObject().put("c", s.color).put("w", s.width.toDouble()).put("p", pts))
        }
        o.put("strokes", str)

        o.put("filter", filter)
        o.put("turns", quarterTurns)
        // Written as a fixed four-element array (left, top, right, bottom) that fromJson reads
        // back by index.
        o.put("crop", JSONArray()
            .put(crop.left.toDouble()).put(crop.top.toDouble())
            .put(crop.right.toDouble()).put(crop.bottom.toDouble()))

        // Unset optional values are left out by putOpt.
        o.put("trim0", trimStartMs)
        // fromJson uses has() on these keys to restore null when they are absent.
        o.putOpt("trim1", trimEndMs)
        o.put("fs", filterStrength.toDouble())
        o.put("mute", muted)
        o.putOpt("cover", coverMs)

        // Each blur becomes a four-element array of cx, cy, rx, ry.
        o.put("blurs", JSONArray().apply {
            for (b in blurs) put(JSONArray().put(b.cx.toDouble()).put(b.cy.toDouble())
                .put(b.rx.toDouble()).put(b.ry.toDouble()))
        })
        return o
    }

    /**
     * These caps are shared by the init checks, the editing methods and fromJson.
     */
    companion object {
        const val MAX_LAYERS = 60
        const val MAX_STROKES = 300
        const val MAX_POINTS = 2000
        const val MAX_TEXT = 300
        const val MAX_BLURS = 40

        /**
         * Parse a document out of received JSON. Values are range-checked and malformed or unknown
         * entries are skipped rather than failing the whole document.
         */
        fun fromJson(json: JSONObject): EditorDocument {
            // optInt yields 0 for a missing key, so a missing version throws as well.
            if (json.optInt("v") != 1) throw IllegalArgumentException("unknown editor document")

            val layers = ArrayList<EditorLayer>()
            val seen = LinkedHashSet<Int>()
            val arr = json.optJSONArray("layers")
            // Reads no more than MAX_LAYERS entries, even if some are skipped. 70 entries with 5
            // bad ones among the first 60 give 55 layers.
            if (arr != null) for (i in 0 until minOf(arr.length(), MAX_LAYERS)) {
                val e = runCatching { arr.getJSONObject(i) }.getOrNull() ?: continue
                val layer = runCatching { parseLayer(e) }.getOrNull() ?: continue
                // For a repeated id the first layer wins, which keeps the init uniqueness rule.
                if (seen.add(layer.id)) layers += layer
            }

            val strokes = ArrayList<Stroke>()
            val str = json.optJSONArray("strokes")
            if (str != null) for (i in 0 until minOf(str.length(), MAX_STROKES)) {
                val s = runCatching { str.getJSONObject(i) }.getOrNull() ?: continue
                // Any missing key or wrong type inside this block drops just this stroke.
                runCatching {
                    // The value count is cut to 4000 and rounded down to even, so 7 values keep 6
                    // and 5000 keep 4000.
                    val pts = s.getJSONArray("p")
                    val color = s.getInt("c")
                    val width = s.getDouble("w").toFloat().coerceIn(0.002f, 0.2f)
                    // An even number of values, clamped to the allowed coordinate range.
                    val points = (0 until minOf(pts.length(), 4000) / 2 * 2)
                        .map { pts.getDouble(it).toFloat().coerceIn(-1f, 2f) }
                    strokes += Stroke(
                        color = color,
                        width = width,
                        points = points,
                    )
                }
            }

            // A missing array trips the !! and falls back to the full crop, as does any failure
            // while reading or building the rectangle.
            val crop = runCatching {
                val c = json.optJSONArray("crop")!!
                CropRect(c.getDouble(0).toFloat(), c.getDouble(1).toFloat(), c.getDouble(2).toFloat(), c.getDouble(3).toFloat())
            }.getOrDefault(CropRect.FULL)

            // A missing key reads as 0, and a negative start is raised to 0.
            val trim0 = json.optLong("trim0").coerceAtLeast(0)
            // A value not after the start, or one that cannot be read (giving -1), becomes null.
            // With start 2000, an end of 1500 leaves the clip open to its end.
            val trim1 = if (json.has("trim1")) json.optLong("trim1", -1).takeIf { it > trim0 } else null

            val blurs = ArrayList<BlurRegion>()
            val bl = json.optJSONArray("blurs")
            if (bl != null) for (i in 0 until minOf(bl.length(), MAX_BLURS)) {
                // A malformed entry is skipped. The radii are floored at 0.005 so no region
                // collapses to nothing.
                runCatching {
                    val a = bl.getJSONArray(i)
                    blurs += BlurRegion(
                        cx = a.getDouble(0).toFloat().coerceIn(-0.5f, 1.5f),
                        cy = a.getDouble(1).toFloat().coerceIn(-0.5f, 1.5f),
                        rx = a.getDouble(2).toFloat().coerceIn(0.005f, 1f),
                        ry = a.getDouble(3).toFloat().coerceIn(0.005f, 1f),
                    )
                }
            }

            // Unknown filter ids fall back to "none", turns are clamped to 0..3, a non-finite
            // strength becomes 1, and a negative or unreadable cover becomes null.
            return EditorDocument(
                layers = layers,
                strokes = strokes,
                filter = json.optString("filter").takeIf { it in EditorFilters.IDS } ?: "none",
                crop = crop,
                quarterTurns = json.optInt("turns").coerceIn(0, 3),
                trimStartMs = trim0,
                trimEndMs = trim1,
                filterStrength = json.optDouble("fs", 1.0).toFloat().takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 1f,
                muted = json.optBoolean("mute", false),
                coverMs = if (json.has("cover")) json.optLong("cover", -1).takeIf { it >= 0 } else null,
                blurs = blurs,
            )
        }

        /**
         * Allows 2 to 32 letters, digits, underscores or dots and nothing else.
         */
        private val USERNAME = Regex("^[A-Za-z0-9_.]{2,32}$")

        /**
         * A missing x, y, s, r, id or k throws here, and fromJson's runCatching turns that into a
         * skipped entry. Invalid content returns null instead.
         */
        private fun parseLayer(e: JSONObject): EditorLayer? {
            val tr = LayerTransform(
                cx = e.getDouble("x").toFloat().coerceIn(-0.2f, 1.2f),
                cy = e.getDouble("y").toFloat().coerceIn(-0.2f, 1.2f),
                scale = e.getDouble("s").toFloat().coerceIn(0.2f, 10f),
                rotation = LayerTransform.normalize(e.getDouble("r").toFloat()),
            )
            // The id is not range-checked here; fromJson drops duplicates.
            val id = e.getInt("id")
            // A `return null` inside a constructor argument leaves parseLayer at once, so no layer
            // is built.
            return when (e.getString("k")) {
                "text" -> EditorLayer.Text(
                    id = id,
                    transform = tr,
                    text = e.getString("text").take(MAX_TEXT).takeIf { it.isNotBlank() } ?: return null,
                    font = e.optString("font").takeIf { it in EditorFonts.ALL } ?: "sans",
                    color = e.optInt("color", 0xFFFFFFFF.toInt()),
                    backdrop = e.optString("bd").let { name ->
                        TextBackdrop.entries.firstOrNull { it.name == name } ?: TextBackdrop.NONE
                    },
                )
                "mention" -> {
                    // One leading @ is removed before the name is matched.
                    val u = e.getString("user").removePrefix("@")
                    if (!USERNAME.matches(u)) return null
                    EditorLayer.Mention(id, tr, u)
                }
                "emoji" -> EditorLayer.Emoji(
                    id = id,
                    transform = tr,
                    emoji = e.getString("emoji").takeIf { it.isNotEmpty() && it.length <= 16 } ?: return null,
                )
                "sticker" -> EditorLayer.Sticker(
                    id = id,
                    transform = tr,
                    stickerId = e.getString("sticker").takeIf { it in MediaStickers.EDITOR } ?: return null,
                )
                "gif" -> {
                    // The id must match RelayGifSearch.ID, and the aspect must lie in 0.1..10, or
                    // the layer is dropped.
                    val gifId = e.getString("gif")
                    // Validate the id shape on receive.
                    if (!RelayGifSearch.ID.matches(gifId)) return null
                    val aspect = e.getDouble("aspect").toFloat()
                    if (aspect !in 0.1f..10f) return null
                    EditorLayer.Gif(id, tr, gifId, aspect)
                }
                "place" -> {
                    // Sanitize again on receive.
                    val label = PlaceLabels.sanitize(e.getString("label")) ?: return null
                    // Reached only when PlaceLabels.sanitize returned a non-null label.
                    EditorLayer.Place(id, tr, label)
                }
                "clock" -> EditorLayer.Clock(
                    id, tr,
                    label = e.getString("label").take(40).takeIf { it.isNotBlank() } ?: return null,
                )
                else -> null // Unknown kinds are ignored.
            }
        }
    }
}
