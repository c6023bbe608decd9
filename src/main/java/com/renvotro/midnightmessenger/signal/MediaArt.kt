/*
 * Renders a photo edit. drawBase maps the source bitmap through a rotate, crop and scale matrix,
 * applies the colour filter and pixelates blur regions. drawOverlay then paints freehand strokes
 * and each layer on top. flattenPhoto runs these steps in that order onto a black bitmap, fixing
 * animations at STILL_FRAME_MS, and findFaces reuses the same matrix to turn face detections into
 * blur regions. Stickers are tried against carrier packs, drawable icons from shieldDrawable,
 * RemembranceArt and then built-in vector shapes animated on a 1600 ms loop. The text layout cache
 * and the shared label paint are changed while drawing, so halfSize and drawLayer hold the
 * object's lock.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.media.FaceDetector
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.LruCache

import androidx.core.content.ContextCompat

import com.renvotro.midnightmessenger.signalpilot.BlurRegion
import com.renvotro.midnightmessenger.signalpilot.CropRect
import com.renvotro.midnightmessenger.signalpilot.EditorDocument
import com.renvotro.midnightmessenger.signalpilot.EditorFilters
import com.renvotro.midnightmessenger.signalpilot.EditorGeometry
import com.renvotro.midnightmessenger.signalpilot.EditorLayer
import com.renvotro.midnightmessenger.signalpilot.Stroke
import com.renvotro.midnightmessenger.signalpilot.TextBackdrop
import com.renvotro.midnightmessenger.ui.RemembranceArt

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws the photo editor's layers and stickers and renders the flattened image.
 *
 * Layers are drawn in a centred coordinate space scaled by the canvas width,
 * so a layer looks the same at any resolution.
 */
object MediaArt {
    /**
     * Maps a font name to a typeface, and any name not listed falls back to bold sans-serif. Every
     * family is bold except "rounded", which uses medium sans-serif at normal weight.
     */
    fun typeface(font: String): Typeface = when (font) {
        "serif" -> Typeface.create(Typeface.SERIF, Typeface.BOLD)
        "script" -> Typeface.create("cursive", Typeface.BOLD)
        "mono" -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        "rounded" -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
        "condensed" -> Typeface.create("sans-serif-condensed", Typeface.BOLD)
        else -> Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    }

    /**
     * Returns null when no colour change is needed, so callers can assign the result straight to
     * Paint.colorFilter. The colour matrix values come from EditorFilters for the given name and
     * strength.
     */
    fun colorFilter(filter: String, strength: Float = 1f): ColorMatrixColorFilter? =
        if (filter == "none" || strength <= 0f) {
            null
        } else {
            ColorMatrixColorFilter(ColorMatrix(EditorFilters.matrix(filter, strength)))
        }

    /** Text size as a fraction of canvas width. */
    private const val TEXT_SIZE = 0.075f

    /** Emoji and sticker sizes as fractions of canvas width. */
    private const val EMOJI_SIZE = 0.2f
    /**
     * Side of the square box a sticker is drawn into, as a fraction of canvas width, so a sticker
     * box is 320 px on a 1000 px canvas.
     */
    private const val STICKER_SIZE = 0.32f

    /**
     * Label text height as a fraction of canvas width. The pill's padding and pin slot in halfSize
     * and drawLabel are multiples of this value.
     */
    private const val LABEL_SIZE = 0.05f

    /**
     * Full width of a GIF card as a fraction of canvas width. Its height follows from the GIF's
     * aspect.
     */
    private const val GIF_SIZE = 0.42f

    /** The animation time used when an edit is flattened to a still. */
    const val STILL_FRAME_MS = 400L

    /**
     * Widest a text layer may lay out before wrapping, as a fraction of canvas width: 860 px on a
     * 1000 px canvas.
     */
    private const val TEXT_MAX_WIDTH = 0.86f

    /**
     * Holds up to 48 built layouts keyed by font, colour, integer canvas width and text, so
     * halfSize can run every frame without rebuilding. A change to any of those four values
     * creates a new entry.
     */
    private val layoutCache = LruCache<String, StaticLayout>(48)

    /**
     * Shared paint whose text size and colour are reassigned before every use in halfSize and
     * drawLabel. Both run under the object's lock.
     */
    private val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    }

    /**
     * Centre-aligned, so an emoji drawn at x 0 sits on the current origin. Its text size is reset
     * on every drawEmoji call.
     */
    private val emojiPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
    }

    /**
     * Builds or fetches a centred StaticLayout. Its text size is 7.5% of canvas width, and its
     * wrap width is the widest explicit line, clamped between 1 px and TEXT_MAX_WIDTH. On a 1000
     * px canvas the text is 75 px; a single line measuring 400 px gives width 400, while one
     * measuring 1200 px wraps at 860.
     */
    private fun textLayout(text: String, font: String, color: Int, canvasW: Float): StaticLayout {
        val key = "$font|$color|${canvasW.toInt()}|$text"
        layoutCache.get(key)?.let { return it }

        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = MediaArt.typeface(font)
            textSize = canvasW * TEXT_SIZE
            this.color = color
        }
        // Measures each newline-separated line on its own, so the layout is only as wide as its
        // longest line and short text doesn't stretch to the maximum.
        val natural = text.split('\n').fold(0f) { widest, line ->
            maxOf(widest, paint.measureText(line))
        }
        // ceil rounds up so the integer width is never less than the measured line, which would
        // force that line to wrap.
        val width = ceil(natural.coerceIn(1f, canvasW * TEXT_MAX_WIDTH)).toInt().coerceAtLeast(1)

        // Uses a 1.05 line-spacing multiplier and no extra font padding, so the layout's own
        // height is what halfSize and drawText pad around.
        val built = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setIncludePad(false)
            .setLineSpacing(0f, 1.05f)
            .build()
        layoutCache.put(key, built)
        return built
    }

    /**
     * The string shown in a label pill, or null for layer kinds that have none. A mention gets an
     * @ prefix.
     */
    private fun labelText(layer: EditorLayer): String? = when (layer) {
        is EditorLayer.Place -> layer.label
        is EditorLayer.Clock -> layer.label
        is EditorLayer.Mention -> "@${layer.username}"
        else -> null
    }

    /**
     * Half the layer's bounding size, in its own unscaled space. Cheap enough
     * to call per frame once the layout is cached.
     */
    @Synchronized
    fun halfSize(layer: EditorLayer, canvasW: Float): Pair<Float, Float> = when (layer) {
        is EditorLayer.Text -> {
            // Uses the layer colour, while drawText may use a contrast colour for a solid
            // backdrop. Colour doesn't change measurement, so both cache entries have the same
            // size.
            val layout = textLayout(layer.text, layer.font, layer.color, canvasW)
            // Same padding drawText adds around its backdrop, so the bounds cover the rounded box
            // as well as the glyphs.
            val pad = pad(canvasW)
            (layout.width / 2f + pad) to (layout.height / 2f + pad)
        }
        is EditorLayer.Emoji -> canvasW * EMOJI_SIZE / 2 to canvasW * EMOJI_SIZE / 2
        is EditorLayer.Sticker -> canvasW * STICKER_SIZE / 2 to canvasW * STICKER_SIZE / 2
        // A card: height from the GIF's own aspect ratio, never stretched.
        is EditorLayer.Gif -> {
            val w = canvasW * GIF_SIZE / 2
            // Half-height is half-width divided by aspect: on a 1000 px canvas with aspect 1.5
            // this gives 210 by 140.
            w to w / layer.aspect
        }
        else -> {
            // For label pills on a 1000 px canvas, h is 50. A 200 px label gives a half-width of
            // 100 + 35 = 135, and a place adds a 60 px pin slot for 165. The half-height is 47.5,
            // so the pill is 95 px tall.
            val h = canvasW * LABEL_SIZE
            labelPaint.textSize = h
            val textW = labelPaint.measureText(labelText(layer) ?: "")
            val icon = if (layer is EditorLayer.Place) h * 1.2f else 0f
            // The pill hugs its label.
            val w = (textW + icon) / 2 + h * 0.7f
            w to h * 0.95f
        }
    }

    /**
     * Draw one layer in canvas pixels. `canvasW` is the width of the surface
     * the overlay is drawn onto, so text keeps the same proportion to the image.
     */
    @Synchronized
    fun drawLayer(
        context: Context,
        canvas: Canvas,
        layer: EditorLayer,
        canvasW: Float,
        canvasH: Float,
        timeMs: Long,
    ) {
        // The transform centre is normalised to the canvas, so cx 0.5, cy 0.5 on a 1080 by 1920
        // canvas puts the origin at 540, 960. Rotation is in degrees and scale is uniform.
        val t = layer.transform
        // Saved before translate, rotate and scale, so the restore below returns the caller's
        // canvas to its prior state whatever the layer draws.
        canvas.save()
        canvas.translate(t.cx * canvasW, t.cy * canvasH)
        canvas.rotate(t.rotation)
        canvas.scale(t.scale, t.scale)

        // Every branch draws centred on the moved origin, in the same unscaled space halfSize
        // measures.
        when (layer) {
            is EditorLayer.Text -> drawText(canvas, layer, canvasW)
            is EditorLayer.Emoji -> drawEmoji(canvas, layer.emoji, canvasW * EMOJI_SIZE)
            is EditorLayer.Sticker -> drawSticker(
                context,
                canvas,
                layer.stickerId,
                canvasW * STICKER_SIZE,
                timeMs,
            )
            is EditorLayer.Gif -> drawGif(canvas, layer, canvasW * GIF_SIZE, timeMs)
            else -> drawLabel(canvas, layer, canvasW)
        }
        canvas.restore()
    }

    /**
     * One frame of a GIF card at `timeMs`. If no frame is available the card
     * is a translucent panel.
     */
    private fun drawGif(canvas: Canvas, layer: EditorLayer.Gif, w: Float, timeMs: Long) {
        // Same card rectangle as halfSize's Gif branch, centred on the origin.
        val h = w / layer.aspect
        val rect = RectF(-w / 2, -h / 2, w / 2, h / 2)
        // GifFrames supplies the frame for this time. A recycled bitmap can't be drawn, so it is
        // handled like a missing frame.
        val frame = GifFrames.frame(layer.gifId, timeMs)
        if (frame != null && !frame.isRecycled) {
            canvas.drawBitmap(frame, null, rect, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            return
        }
        val radius = w * 0.04f
        val panel = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x66FFFFFF }
        canvas.drawRoundRect(rect, radius, radius, panel)
    }

    /**
     * On a plain or shadowed backdrop the text keeps the layer colour. With a solid backdrop, the
     * layer colour fills the box and the text switches to the dark or white colour from
     * contrastOn.
     */
    private fun drawText(canvas: Canvas, layer: EditorLayer.Text, canvasW: Float) {
        val solidBg = layer.backdrop == TextBackdrop.SOLID
        val textColor = if (solidBg) contrastOn(layer.color) else layer.color
        val layout = textLayout(layer.text, layer.font, textColor, canvasW)
        val pad = pad(canvasW)

        // Any backdrop other than NONE draws a rounded box one pad larger than the layout on every
        // side. Without a backdrop, the text gets a drop shadow instead.
        if (layer.backdrop != TextBackdrop.NONE) {
            val rect = RectF(
                -layout.width / 2f - pad,
                -layout.height / 2f - pad,
                layout.width / 2f + pad,
                layout.height / 2f + pad,
            )
            val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (solidBg) layer.color else 0x73000000
            }
            canvas.drawRoundRect(rect, pad * 1.4f, pad * 1.4f, bg)
        } else {
            // The shadow is set on the cached layout's own paint. It must be cleared after
            // drawing, or later draws of that cached layout, including ones with a backdrop, would
            // carry it.
            layout.paint.setShadowLayer(canvasW * 0.006f, 0f, canvasW * 0.002f, 0x99000000.toInt())
        }

        canvas.save()
        // StaticLayout draws from its top-left corner, so shifting by half its size centres it on
        // the layer origin.
        canvas.translate(-layout.width / 2f, -layout.height / 2f)
        layout.draw(canvas)
        canvas.restore()
        layout.paint.clearShadowLayer()
    }

    fun drawEmoji(canvas: Canvas, emoji: String, size: Float) {
        // The glyph is 82% of the box. The baseline is lowered by minus half of ascent plus
        // descent to centre it vertically: with ascent -80 and descent 20, the baseline lands at y
        // 30.
        emojiPaint.textSize = size * 0.82f
        val metrics = emojiPaint.fontMetrics
        canvas.drawText(emoji, 0f, -(metrics.ascent + metrics.descent) / 2f, emojiPaint)
    }

    private fun drawLabel(canvas: Canvas, layer: EditorLayer, canvasW: Float) {
        // Layer kinds without label text draw nothing.
        val text = labelText(layer) ?: return
        // Reuses halfSize, so the drawn pill has exactly the bounds halfSize reports. The lock is
        // already held by drawLayer and is re-entered here.
        val (halfW, halfH) = halfSize(layer, canvasW)

        val pill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
        // A corner radius equal to the half-height makes both ends fully round.
        canvas.drawRoundRect(RectF(-halfW, -halfH, halfW, halfH), halfH, halfH, pill)

        val textSize = canvasW * LABEL_SIZE
        labelPaint.textSize = textSize
        labelPaint.color = if (layer is EditorLayer.Mention) 0xFF3B4FD8.toInt() else 0xFF0B1630.toInt()
        val metrics = labelPaint.fontMetrics
        // Text starts after the same 0.7 × textSize left padding that halfSize adds on each side.
        var x = -halfW + textSize * 0.7f

        // For a place, a dashed ring of radius 0.42 × textSize is drawn in the 1.2 × textSize slot
        // that halfSize reserved, and the text starts past it.
        if (layer is EditorLayer.Place) {
            val pin = textSize * 0.42f
            val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = pin * 0.35f
                color = 0xFF3B4FD8.toInt()
                pathEffect = DashPathEffect(floatArrayOf(pin * 0.5f, pin * 0.35f), 0f)
            }
            canvas.drawCircle(x + pin, 0f, pin, ring)
            x += textSize * 1.2f
        }

        canvas.drawText(
            text,
            x,
            -(metrics.ascent + metrics.descent) / 2f,
            labelPaint,
        )
    }

    /**
     * Freehand strokes as smoothed paths; a stroke with a single point is
     * drawn as a dot.
     */
    fun drawStrokes(canvas: Canvas, strokes: List<Stroke>, canvasW: Float, canvasH: Float) {
        // One paint serves every stroke. Colour and width are set per stroke, and width is a
        // fraction of canvas width.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        // Points are a flat list of normalised x, y pairs, scaled by canvas width and height
        // respectively.
        strokes.forEach { stroke ->
            val p = stroke.points
            // Fewer than two values isn't a whole point, so the stroke is skipped.
            if (p.size < 2) return@forEach
            paint.color = stroke.color
            paint.strokeWidth = stroke.width * canvasW
            if (p.size == 2) {
                // A single tap: a dot, since a path with one point draws nothing.
                paint.style = Paint.Style.FILL
                canvas.drawCircle(p[0] * canvasW, p[1] * canvasH, stroke.width * canvasW / 2, paint)
                paint.style = Paint.Style.STROKE
                return@forEach
            }
            val path = Path().apply { moveTo(p[0] * canvasW, p[1] * canvasH) }
            var i = 2
            // Each step curves from the previous end to the midpoint of the previous and current
            // points, with the previous point as control, so segments join smoothly. With three
            // points the path is moveTo p0, quadTo p0 to mid(p0,p1), quadTo p1 to mid(p1,p2), then
            // lineTo p2.
            while (i + 1 < p.size) {
                // Midpoint smoothing.
                val mx = (p[i - 2] + p[i]) / 2f * canvasW
                val my = (p[i - 1] + p[i + 1]) / 2f * canvasH
                path.quadTo(p[i - 2] * canvasW, p[i - 1] * canvasH, mx, my)
                i += 2
            }
            // A final straight segment reaches the last recorded point, which the midpoint curves
            // stop short of.
            path.lineTo(p[p.size - 2] * canvasW, p[p.size - 1] * canvasH)
            canvas.drawPath(path, paint)
        }
    }

    /**
     * All the draw-on content except the photo itself: strokes beneath the
     * layers.
     */
    fun drawOverlay(context: Context, canvas: Canvas, doc: EditorDocument, canvasW: Float, canvasH: Float, timeMs: Long) {
        // Strokes are drawn first so every layer covers them. Layers draw in list order, so later
        // ones sit on top.
        drawStrokes(canvas, doc.strokes, canvasW, canvasH)
        doc.layers.forEach { drawLayer(context, canvas, it, canvasW, canvasH, timeMs) }
    }

    /**
     * The matrix that maps the source bitmap onto the output bitmap: rotate,
     * then offset by the crop and scale to the output size.
     */
    fun sourceMatrix(srcW: Int, srcH: Int, quarterTurns: Int, crop: CropRect, outW: Float, outH: Float): Matrix {
        // Each operation is post-applied, so they act on a source point in the written order.
        val (turnedW, turnedH) = EditorGeometry.turned(srcW, srcH, quarterTurns)
        val m = Matrix()
        // Rotating about the origin swings the image into negative coordinates, and each
        // translation below moves it back. A 90° turn maps x, y to -y, x, so the image spans
        // -srcH..0 horizontally and is shifted right by srcH.
        m.postRotate(quarterTurns * 90f)
        when (quarterTurns) {
            1 -> m.postTranslate(srcH.toFloat(), 0f)
            2 -> m.postTranslate(srcW.toFloat(), srcH.toFloat())
            3 -> m.postTranslate(0f, srcW.toFloat())
        }
        // Crop is expressed in turned (displayed) coordinates.
        m.postTranslate(-crop.left * turnedW, -crop.top * turnedH)
        // Scales the cropped span to the output. If the turned width is 4000 and the crop runs
        // from 0.25 to 0.75, 2000 pixels map onto outW, so an outW of 1000 scales by 0.5.
        m.postScale(outW / ((crop.right - crop.left) * turnedW), outH / ((crop.bottom - crop.top) * turnedH))
        return m
    }

    /**
     * Rotate, crop, filter, then pixelate the blur regions.
     */
    fun drawBase(canvas: Canvas, source: Bitmap, doc: EditorDocument, outW: Float, outH: Float) {
        // The same filtered paint is handed to drawBlurs, so the pixelated regions show the filter
        // too.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            colorFilter = MediaArt.colorFilter(doc.filter, doc.filterStrength)
        }
        canvas.save()
        // Clipped so nothing drawn here, including the blur blocks, lands outside the output
        // rectangle. The restore removes the clip before the overlay is drawn.
        canvas.clipRect(0f, 0f, outW, outH)
        val matrix = sourceMatrix(source.width, source.height, doc.quarterTurns, doc.crop, outW, outH)
        canvas.drawBitmap(source, matrix, paint)
        // flattenPhoto draws the overlay after this call, so strokes and layers are never
        // pixelated.
        drawBlurs(canvas, source, matrix, doc, outW, outH, paint)
        canvas.restore()
    }

    /**
     * Each blurred region is the photograph behind it redrawn tiny and then
     * stretched back up with filtering off, so the blocks stay hard-edged.
     */
    private fun drawBlurs(canvas: Canvas, source: Bitmap, matrix: Matrix, doc: EditorDocument, outW: Float, outH: Float, paint: Paint) {
        if (doc.blurs.isEmpty()) return
        val cheapPaint = Paint().apply {
            isFilterBitmap = false
            isAntiAlias = false
        }
        // One Path, reused for every region.
        val clip = Path()
        // Region centre and radii are normalised, and here they become a pixel bounding box in
        // output space.
        doc.blurs.forEach { region ->
            val rx = (region.cx - region.rx) * outW
            val ry = (region.cy - region.ry) * outH
            val right = (region.cx + region.rx) * outW
            val bottom = (region.cy + region.ry) * outH
            val rw = right - rx
            val rh = bottom - ry
            // Regions under one pixel across in either direction are skipped.
            if (rw < 1f || rh < 1f) return@forEach

            // One cell per block, with at least 1 and at most 64 cells per axis. A 300 px region
            // with 20 px blocks gets 15 cells; a 3000 px region is capped at 64 cells, so its
            // blocks grow to about 47 px.
            val block = region.blockPx(outW, outH)
            val cellsX = (rw / block).toInt().coerceIn(1, 64)
            val cellsY = (rh / block).toInt().coerceIn(1, 64)
            val cells = Bitmap.createBitmap(cellsX, cellsY, Bitmap.Config.ARGB_8888)
            val cellCanvas = Canvas(cells)
            // Scaling then translating maps the region's output rectangle onto the small bitmap.
            // Drawing the source with the same matrix therefore samples only the photo behind the
            // region, downscaled with filtering.
            cellCanvas.scale(cellsX / rw, cellsY / rh)
            cellCanvas.translate(-rx, -ry)
            // Samples the source, not the canvas, so where regions overlap the later one draws
            // fresh blocks from the photo instead of re-pixelating the earlier blocks.
            cellCanvas.drawBitmap(source, matrix, paint)

            canvas.save()
            clip.reset()
            // The oval clip makes the blur elliptical, cutting away the corners of the block
            // rectangle.
            clip.addOval(rx, ry, right, bottom, Path.Direction.CW)
            canvas.clipPath(clip)
            canvas.drawBitmap(cells, null, RectF(rx, ry, right, bottom), cheapPaint)
            canvas.restore()
            // Each region allocates its own small bitmap, which is recycled as soon as it has been
            // drawn.
            cells.recycle()
        }
    }

    /**
     * Faces found in the rotated and cropped image, as blur regions in
     * normalized output coordinates. Uses the platform's [FaceDetector].
     */
    fun findFaces(source: Bitmap, doc: EditorDocument): List<BlurRegion> {
        // Detection runs on the same rotated and cropped view the output shows, sized by
        // EditorGeometry.outputSize with 900 as its last argument. Dividing by w and h later turns
        // pixel positions into normalised output coordinates.
        val (detectW, detectH) = EditorGeometry.outputSize(source.width, source.height, doc.crop, doc.quarterTurns, 900)
        // Width must be even for the platform detector.
        val w = (detectW - detectW % 2).coerceAtLeast(2)
        val h = detectH.coerceAtLeast(2)

        // RGB_565 is the bitmap format the platform FaceDetector requires.
        val upright = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
        try {
            val canvas = Canvas(upright)
            canvas.drawBitmap(
                source,
                sourceMatrix(source.width, source.height, doc.quarterTurns, doc.crop, w.toFloat(), h.toFloat()),
                Paint(Paint.FILTER_BITMAP_FLAG),
            )

            // At most 16 faces. The array fills from the start, and found tells how many entries
            // are set.
            val maxFaces = 16
            val faces = arrayOfNulls<FaceDetector.Face>(maxFaces)
            val found = FaceDetector(w, h, maxFaces).findFaces(upright, faces)
            val midpoint = PointF()
            // Detections below 0.3 confidence are dropped.
            return faces.take(found).filterNotNull().filter { it.confidence() >= 0.3f }.map { face ->
                face.getMidPoint(midpoint)
                // The box is sized from the eye distance: eye 40 px gives a box 88 px wide and 112
                // px tall, centred 14 px below the eye midpoint. Its edges are divided by w and h.
                val eye = face.eyesDistance()
                // The detector reports the point between the eyes; the box is
                // shifted down from it and sized from the eye distance.
                val cx = midpoint.x
                val cy = midpoint.y + eye * 0.35f
                BlurRegion.around(
                    (cx - eye * 1.1f) / w,
                    (cy - eye * 1.4f) / h,
                    (cx + eye * 1.1f) / w,
                    (cy + eye * 1.4f) / h,
                )
            }
        } catch (e: Exception) {
            // Any detector or drawing failure yields no faces instead of an error.
            return emptyList()
        } finally {
            // Recycled even when the detector throws.
            upright.recycle()
        }
    }

    /**
     * The whole edit as one static bitmap.
     */
    fun flattenPhoto(context: Context, source: Bitmap, doc: EditorDocument, maxSide: Int): Bitmap {
        // The output pixel size comes from EditorGeometry.outputSize, using the source size, crop,
        // quarter turns and maxSide.
        val (w, h) = EditorGeometry.outputSize(source.width, source.height, doc.crop, doc.quarterTurns, maxSide)
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // Opaque black behind the image.
        canvas.drawColor(Color.BLACK)
        drawBase(canvas, source, doc, w.toFloat(), h.toFloat())
        // Animated stickers and GIFs are frozen at STILL_FRAME_MS, the same 400 ms that
        // stickerBitmap uses by default; for built-in animations that is phase 0.25.
        drawOverlay(context, canvas, doc, w.toFloat(), h.toFloat(), STILL_FRAME_MS)
        return out
    }

    /**
     * Draw one sticker into a square of width [size], centred at the current
     * canvas origin. [still] is passed on to the carrier packs.
     */
    fun drawSticker(context: Context, canvas: Canvas, id: String, size: Float, timeMs: Long, still: Boolean = false) {
        // The first source that claims the id draws it and the rest are skipped, in this order:
        // carrier packs, shieldDrawable icons, RemembranceArt, then the built-in ids below.
        if (CarrierStickerDraw.isCarrier(id)) {
            CarrierStickerDraw.draw(canvas, id, size, timeMs, still)
            return
        }
        val half = size / 2
        val icon = shieldDrawable(id)
        if (icon != null) {
            // The drawable is bounded to the size square centred on the origin, matching where the
            // vector stickers draw.
            ContextCompat.getDrawable(context, icon)?.mutate()?.let { d ->
                d.setBounds(-half.toInt(), -half.toInt(), half.toInt(), half.toInt())
                d.draw(canvas)
            }
            return
        }
        if (RemembranceArt.draw(canvas, id, size)) return

        // Every built-in animation loops every 1600 ms with phase running 0 to 1, so 400 ms gives
        // 0.25, and 2000 ms wraps to 0.25 as well.
        val phase = (timeMs % 1600L).toFloat() / 1600f

        when (id) {
            // --- A full moon rising over a band of hills --------------------
            "art-moonrise" -> moonrise(canvas, size)

            "art-goodnight" -> badge(canvas, size, 0xFF1B2B6B.toInt(), 0xFF6FA8FF.toInt(), "Good night") { s ->
                crescent(canvas, 0f, -s * 0.12f, s * 0.2f, 0xFFFFE08A.toInt(), 0.0f)
            }

            // --- A speech bubble --------------------------------------------
            "art-shh" -> bubble(canvas, size, "Shh\u2026")

            // --- A sun over the word ----------------------------------------
            "art-gm" -> badge(canvas, size, 0xFFF59E0B.toInt(), 0xFFFFF3C4.toInt(), "GM") { s ->
                sun(canvas, 0f, -s * 0.12f, s * 0.16f, 0f)
            }

            "art-private" -> badge(canvas, size, 0xFF0B1630.toInt(), 0xFF4ADE80.toInt(), "PRIVATE") { s ->
                lock(canvas, 0f, -s * 0.12f, s * 0.22f)
            }

            "art-wow" -> burst(canvas, size, "WOW!", 0f)

            "anim-stars" -> {
                // Five stars on a ring of radius 0.3 × size, 72° apart. Each twinkle is offset by
                // a fifth of the loop so the stars peak at different times. Twinkle runs 0.35 to 1
                // and sets both alpha and radius, from 0.07 to 0.11 of size.
                for (i in 0 until 5) {
                    val a = i * 2 * Math.PI / 5
                    val twinkle = 0.35f + 0.65f * ((sin((phase + i / 5f) * 2 * PI) + 1) / 2).toFloat()
                    star(
                        canvas,
                        (cos(a) * size * 0.3).toFloat(),
                        (sin(a) * size * 0.3).toFloat(),
                        size * (0.07f + 0.04f * twinkle),
                        0xFFFFE08A.toInt(),
                        twinkle,
                    )
                }
            }

            // --- A beating heart --------------------------------------------
            "anim-heart" -> {
                // pulse is 0..1, so the heart scales from 1 to 1.14. At phase 0.25 pulse is 0 and
                // the heart is at rest size.
                val beat = 1f + 0.14f * pulse(phase)
                canvas.save()
                canvas.scale(beat, beat)
                heart(canvas, size * 0.8f, 0xFFFF4D6D.toInt())
                canvas.restore()
            }

            // --- A flame, two tongues ---------------------------------------
            "anim-flame" -> flame(canvas, size, phase)

            "anim-sparkle" -> {
                // Three sparkles staggered by a third of the loop. Each grows from 0.1 to 0.24 of
                // size and back while turning 90°. Size is equal at t 0 and 1 and the four-point
                // shape looks the same after 90°, so the wrap is seamless.
                for (i in 0 until 3) {
                    val t = (phase + i / 3f) % 1f
                    val s = size * (0.1f + 0.14f * sin(t * PI).toFloat())
                    val (ox, oy) = listOf(
                        -0.22f to -0.20f,
                        0.24f to -0.05f,
                        -0.05f to 0.24f,
                    )[i]
                    canvas.save()
                    canvas.translate(size * ox, size * oy)
                    canvas.rotate(t * 90f)
                    sparkle(canvas, s, if (i == 1) 0xFF6FA8FF.toInt() else 0xFFFFFFFF.toInt())
                    canvas.restore()
                }
            }

            // --- A swinging crescent ----------------------------------------
            "anim-moon" -> {
                // swing is -1..1, so the crescent rocks ±14°. At phase 0.25 it sits at 14° and the
                // star's alpha is 1.
                val swing = sin(phase * 2 * PI).toFloat()
                canvas.save()
                canvas.rotate(swing * 14f)
                crescent(canvas, 0f, 0f, size * 0.36f, 0xFFFFE08A.toInt(), 0f)
                canvas.restore()
                // A star beside it that fades in and out with the swing.
                star(canvas, size * 0.3f, -size * 0.28f, size * 0.07f, 0xFFFFFFFF.toInt(), 0.5f + 0.5f * sin(phase * 2 * PI).toFloat())
            }

            // --- A waving hand ----------------------------------------------
            "anim-wave" -> {
                val tilt = sin(phase * 2 * PI).toFloat()
                canvas.save()
                // The pivot sits 0.3 × size below centre, so the hand rocks ±22° about a point
                // near its base.
                canvas.rotate(tilt * 22f, 0f, size * 0.3f)
                drawEmoji(canvas, "\uD83D\uDC4B", size * 0.9f)
                canvas.restore()
            }

            // --- Unknown ids fall back to a star emoji ----------------------
            else -> drawEmoji(canvas, "\u2B50", size)
        }
    }

    /** A 0..1 throb in the first half of the loop, resting in the second. */
    private fun pulse(phase: Float): Float {
        // Sine at twice the loop rate with negatives clipped: phase 0.125 gives 1, and 0.375 gives
        // 0 because the sine is -1 there. Any phase from 0.5 on returns 0.
        val beat = sin(phase * 2 * PI * 2).toFloat().coerceAtLeast(0f)
        return if (phase < 0.5f) beat else 0f
    }

    /** A rounded badge with an icon over a word. */
    private fun badge(
        canvas: Canvas,
        size: Float,
        bg: Int,
        fg: Int,
        label: String,
        icon: (Float) -> Unit,
    ) {
        // The badge body is 0.92 by 0.8 of size, filled in bg and then outlined in fg.
        val rect = RectF(-size * 0.46f, -size * 0.4f, size * 0.46f, size * 0.4f)
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bg }
        canvas.drawRoundRect(rect, size * 0.16f, size * 0.16f, fill)
        val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = size * 0.025f
            color = fg
        }
        canvas.drawRoundRect(rect, size * 0.16f, size * 0.16f, rim)
        // The icon lambda receives size and draws after the body, so it sits on top, and before
        // the label.
        icon(size)
        val text = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = fg
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            // Labels over six characters shrink from 0.16 to 0.12 of size, so GM gets the larger
            // text while PRIVATE and Good night get the smaller.
            textSize = size * (if (label.length > 6) 0.12f else 0.16f)
        }
        canvas.drawText(label, 0f, size * 0.27f, text)
    }

    /** A crescent moon: a circle with an offset circle cut out of it. */
    private fun crescent(canvas: Canvas, cx: Float, cy: Float, r: Float, color: Int, tilt: Float) {
        val a = Path().apply { addCircle(cx, cy, r, Path.Direction.CW) }
        val bite = Path().apply { addCircle(cx + r * 0.45f, cy - r * 0.25f, r * 0.85f, Path.Direction.CW) }
        // Subtracting the larger bite, offset right and up, leaves the crescent on the left and
        // lower side of the circle.
        a.op(bite, Path.Op.DIFFERENCE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        canvas.drawPath(a, paint)
    }

    /**
     * A padlock made of a body, an arc for the shackle and a round keyhole.
     */
    private fun lock(canvas: Canvas, cx: Float, cy: Float, s: Float) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF4ADE80.toInt() }
        canvas.drawRoundRect(
            RectF(cx - s * 0.6f, cy - s * 0.1f, cx + s * 0.6f, cy + s * 0.7f),
            s * 0.15f,
            s * 0.15f,
            paint,
        )
        val shackle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = s * 0.18f
            color = 0xFF4ADE80.toInt()
        }
        // Starting at 180° with a 180° sweep draws the top half of the oval, because angles
        // increase clockwise on screen.
        canvas.drawArc(RectF(cx - s * 0.38f, cy - s * 0.65f, cx + s * 0.38f, cy + s * 0.1f), 180f, 180f, false, shackle)
        val hole = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF0B1630.toInt() }
        canvas.drawCircle(cx, cy + s * 0.28f, s * 0.11f, hole)
    }

    private fun sun(canvas: Canvas, cx: Float, cy: Float, r: Float, spin: Float) {
        // The style stays FILL, so drawCircle fills the disc, while drawLine still uses this
        // stroke width and the round cap for the rays.
        val core = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFF3C4.toInt()
            strokeWidth = r * 0.22f
            strokeCap = Paint.Cap.ROUND
        }
        canvas.drawCircle(cx, cy, r, core)
        // Eight rays 45° apart run from 1.35r to 1.8r, and spin rotates all of them in radians.
        for (i in 0 until 8) {
            val a = i * 2 * PI / 8 + spin
            canvas.drawLine(
                (cx + cos(a) * r * 1.35).toFloat(),
                (cy + sin(a) * r * 1.35).toFloat(),
                (cx + cos(a) * r * 1.8).toFloat(),
                (cy + sin(a) * r * 1.8).toFloat(),
                core,
            )
        }
    }

    private fun bubble(canvas: Canvas, size: Float, label: String) {
        val body = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF6FA8FF.toInt() }
        val rect = RectF(-size * 0.44f, -size * 0.3f, size * 0.44f, size * 0.2f)
        canvas.drawRoundRect(rect, size * 0.2f, size * 0.2f, body)
        // The tail triangle overlaps the body's lower edge, so the two fills join.
        val tail = Path().apply {
            moveTo(-size * 0.2f, size * 0.15f)
            lineTo(-size * 0.3f, size * 0.38f)
            lineTo(-size * 0.02f, size * 0.18f)
            close()
        }
        canvas.drawPath(tail, body)
        val text = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF0B1630.toInt()
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC)
            textSize = size * 0.2f
        }
        canvas.drawText(label, 0f, size * 0.02f, text)
    }

    private fun moonrise(canvas: Canvas, size: Float) {
        // Everything in the scene is clipped to a circle of radius 0.45 × size, so the moon and
        // hills are cut to the disc.
        val clip = Path().apply { addCircle(0f, 0f, size * 0.45f, Path.Direction.CW) }
        canvas.save()
        canvas.clipPath(clip)
        canvas.drawColor(0xFF0B1630.toInt())
        val moon = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFE08A.toInt() }
        canvas.drawCircle(0f, size * 0.12f, size * 0.22f, moon)
        val ground = Path().apply {
            moveTo(-size * 0.5f, size * 0.2f)
            quadTo(-size * 0.15f, size * 0.02f, size * 0.1f, size * 0.22f)
            quadTo(size * 0.3f, size * 0.12f, size * 0.5f, size * 0.2f)
            lineTo(size * 0.5f, size * 0.5f)
            lineTo(-size * 0.5f, size * 0.5f)
            close()
        }
        val hill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF1B2B6B.toInt() }
        canvas.drawPath(ground, hill)
        star(canvas, -size * 0.22f, -size * 0.22f, size * 0.04f, 0xFFFFFFFF.toInt(), 1f)
        star(canvas, size * 0.2f, -size * 0.28f, size * 0.03f, 0xFFFFFFFF.toInt(), 1f)
        canvas.restore()
        // The ring is drawn after restore, so the clip doesn't cut away the outer half of its
        // stroke.
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = size * 0.025f
            color = 0xFF6FA8FF.toInt()
        }
        canvas.drawCircle(0f, 0f, size * 0.45f, ring)
    }

    private fun burst(canvas: Canvas, size: Float, label: String, spin: Float) {
        val points = 14
        val star = Path()
        // 28 vertices alternating between 0.46 and 0.34 of size make a 14-point burst, with vertex
        // i at i × 180/14 degrees plus spin.
        for (i in 0 until points * 2) {
            val a = i * PI / points + spin
            val r = if (i % 2 == 0) size * 0.46f else size * 0.34f
            if (i == 0) {
                star.moveTo((cos(a) * r).toFloat(), (sin(a) * r).toFloat())
            } else {
                star.lineTo((cos(a) * r).toFloat(), (sin(a) * r).toFloat())
            }
        }
        star.close()
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFF4D6D.toInt() }
        canvas.drawPath(star, fill)
        val text = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC)
            textSize = size * 0.19f
        }
        canvas.drawText(label, 0f, size * 0.07f, text)
    }

    private fun heart(canvas: Canvas, size: Float, color: Int) {
        val r = size / 2
        // Two mirrored cubics run from the bottom tip up to the notch at -0.38r and back down.
        val path = Path().apply {
            moveTo(0f, r * 0.75f)
            cubicTo(-r * 1.15f, -r * 0.05f, -r * 0.55f, -r * 0.95f, 0f, -r * 0.38f)
            cubicTo(r * 0.55f, -r * 0.95f, r * 1.15f, -r * 0.05f, 0f, r * 0.75f)
            close()
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        canvas.drawPath(path, paint)
        // A small translucent highlight.
        val lit = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = 0x66FFFFFF }
        canvas.drawCircle(-r * 0.32f, -r * 0.32f, r * 0.1f, lit)
    }

    private fun star(canvas: Canvas, cx: Float, cy: Float, r: Float, color: Int, alpha: Float) {
        val path = Path()
        // Starting at -π/2 puts the first outer point straight up. The 10 vertices alternate
        // between outer radius r and inner radius 0.45r.
        for (i in 0 until 10) {
            val a = i * PI / 5 - PI / 2
            val rr = if (i % 2 == 0) r else r * 0.45f
            val x = cx + (cos(a) * rr).toFloat()
            val y = cy + (sin(a) * rr).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            // Set after color, so it replaces the colour's own alpha. The value is clamped first,
            // so 1.2 becomes 255.
            this.alpha = (alpha.coerceIn(0f, 1f) * 255).toInt()
        }
        canvas.drawPath(path, paint)
    }

    private fun sparkle(canvas: Canvas, s: Float, color: Int) {
        // A four-pointed star: each quad runs from one tip to the next through a control point
        // near the centre, pinching the sides inward.
        val path = Path().apply {
            moveTo(0f, -s)
            quadTo(s * 0.12f, -s * 0.12f, s, 0f)
            quadTo(s * 0.12f, s * 0.12f, 0f, s)
            quadTo(-s * 0.12f, s * 0.12f, -s, 0f)
            quadTo(-s * 0.12f, -s * 0.12f, 0f, -s)
            close()
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        canvas.drawPath(path, paint)
    }

    private fun flame(canvas: Canvas, size: Float, phase: Float) {
        // flicker moves the tip sideways once per loop, and stutter, at three times that rate,
        // bobs its height.
        val flicker = sin(phase * 2 * PI).toFloat()
        val stutter = sin(phase * 2 * PI * 3).toFloat()
        flameTongue(size, flicker, canvas, stutter, 1f, 0xFFFF6B1A.toInt())
        // The inner tongue is 62% of the outer's size, shifted down a tenth of size, and drawn
        // over it with the same flicker.
        canvas.save()
        canvas.translate(0f, size * 0.10f)
        flameTongue(size, flicker, canvas, stutter, 0.62f, 0xFFFFC94A.toInt())
        canvas.restore()
    }

    private fun flameTongue(size: Float, flicker: Float, canvas: Canvas, stutter: Float, scale: Float, color: Int) {
        val w = size * 0.42f * scale
        // The tip's x is flicker × 0.25w - 0.05w and its y is -w(0.95 + 0.06 × stutter). At phase
        // 0 both waves are 0, giving a tip at (-0.05w, -0.95w).
        val path = Path().apply {
            moveTo(0f, w * 0.8f)
            cubicTo(-w * 0.8f, w * 0.6f, -w * 0.7f, -w * 0.1f, flicker * w * 0.25f - w * 0.05f, -w * (stutter * 0.06f + 0.95f))
            cubicTo(w * 0.15f, -w * 0.35f, w * 0.75f, -w * 0.05f, w * 0.55f, w * 0.45f)
            cubicTo(w * 0.45f, w * 0.75f, w * 0.2f, w * 0.82f, 0f, w * 0.8f)
            close()
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        canvas.drawPath(path, paint)
    }

    /**
     * Render a sticker to a square bitmap of [px] pixels.
     *
     * [timeMs] is the point in the animation that is drawn.
     */
    fun stickerBitmap(context: Context, id: String, px: Int, timeMs: Long = 400L): Bitmap {
        val out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // drawSticker draws around the origin, so moving the origin to the centre fits the sticker
        // in the px square.
        canvas.translate(px / 2f, px / 2f)
        drawSticker(context, canvas, id, px.toFloat(), timeMs)
        return out
    }

    /**
     * Picks dark or white text for a background colour using weighted luminance on a 0..255 scale.
     * Yellow, with r and g at 255, scores about 226 and gets dark text; pure blue scores about 29
     * and gets white.
     */
    private fun contrastOn(argb: Int): Int {
        val r = (argb shr 16) and 0xFF
        val g = (argb shr 8) and 0xFF
        val b = argb and 0xFF
        val luminance = 0.299 * r + 0.587 * g + 0.114 * b
        return if (luminance > 150) 0xFF111111.toInt() else 0xFFFFFFFF.toInt()
    }

    /**
     * Backdrop padding of 2% of width, 20 px on a 1000 px canvas. halfSize uses it too, so the
     * measured bounds match the drawn box.
     */
    private fun pad(canvasW: Float): Float = canvasW * 0.02f
}
