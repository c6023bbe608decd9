/*
 * Draws three badge pictures onto an Android Canvas around its origin. draw maps an id to seal,
 * capsule or laurel and passes half the badge size as the unit s. Every coordinate is a multiple
 * of s, so the caller must already have translated the canvas to the badge centre. Seal edge radii
 * and leaf angle spreads come from RemembranceGeometry. Every transform here is paired with
 * save/restore, so the canvas is handed back unchanged.
 */
package com.renvotro.midnightmessenger.ui

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Canvas drawings behind the special rem-* badges, built from the shapes in
 * RemembranceGeometry and drawn around the canvas origin at a given px size.
 */
object RemembranceArt {
    // Badge palette.
    private const val WAX = 0xFFA8403A.toInt()
    private const val WAX_DEEP = 0xFF6E211C.toInt()
    private const val WAX_INNER = 0xFF93352F.toInt()
    private const val GOLD = 0xFFC9A45C.toInt()
    private const val GOLD_TOP = 0xFFE6CB86.toInt()
    private const val GOLD_DEEP = 0xFF8A6A2C.toInt()
    private const val INK = 0xFF6B6255.toInt()
    private const val PAPER = 0xFFF4EBD8.toInt()
    private const val PAPER_EDGE = 0xFFC9B892.toInt()
    private const val MARK = 0xFFFBF7EE.toInt()

    /**
     * A stroke of 0 or less gives a fill paint. A positive stroke turns it into a round-capped,
     * round-joined outline of that width.
     */
    private fun paint(color: Int, stroke: Float = 0f) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        if (stroke > 0f) {
            style = Paint.Style.STROKE
            strokeWidth = stroke
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
    }

    /** Draw badge [id] into [canvas] filling [size]px. Returns false for ids without art. */
    fun draw(canvas: Canvas, id: String, size: Float): Boolean {
        // Using half the size as the scale makes unit coordinates span the whole badge. For
        // example, size 96 gives 48, so the seal's base radius of 0.92 reaches about 44px.
        val c = size / 2f
        when (id) {
            "rem-seal" -> seal(canvas, c)
            "rem-capsule" -> capsule(canvas, c)
            "rem-laurel" -> laurel(canvas, c)
            else -> return false
        }
        return true
    }

    fun seal(canvas: Canvas, s: Float) {
        // Wobbly wax edge: the path's radius function sampled around (see sealRadius).
        val blob = Path()
        // Sample k lies at angle 2πk/48 at the wobbling radius. The first sample starts the path,
        // the rest extend it, and close joins the last one back to the first.
        repeat(RemembranceGeometry.SEAL_POINTS) { k ->
            val a = 2.0 * PI * k / RemembranceGeometry.SEAL_POINTS
            val rr = RemembranceGeometry.sealRadius(k).toFloat() * s
            val x = cos(a).toFloat() * rr
            val y = rr * sin(a).toFloat()
            if (k == 0) blob.moveTo(x, y) else blob.lineTo(x, y)
        }
        blob.close()
        canvas.drawPath(blob, paint(WAX))
        // The same path is stroked over its fill, so the darker rim follows the wobbly edge
        // exactly.
        canvas.drawPath(blob, paint(WAX_DEEP, s * 0.03f))

        val core = 0.66f * s
        canvas.drawCircle(0f, 0f, core, paint(WAX_INNER))
        canvas.drawCircle(0f, 0f, core, paint(WAX_DEEP, s * 0.025f))
        // Canvas angles run clockwise with y pointing down. Starting at 200° and sweeping 70°
        // therefore places this arc in the upper-left.
        canvas.drawArc(
            RectF(-0.8f * s, -0.8f * s, 0.8f * s, 0.8f * s),
            200f, 70f, false, paint(0x40FFFFFF, s * 0.05f),
        )

        // Each leaf is moved onto a circle of spec.radius·s and turned by deg+90, which lays its
        // long axis along the circle. restore undoes that leaf's transform so transforms do not
        // pile up across leaves.
        fun leaves(spec: RemembranceGeometry.Leaves, len: Float, wid: Float, color: Int, stroke: Int?) {
            RemembranceGeometry.leafAngles(spec.count, spec.from, spec.to).forEach { deg ->
                val a = Math.toRadians(deg.toDouble())
                canvas.save()
                canvas.translate(
                    spec.radius * s * cos(a).toFloat(),
                    spec.radius * s * sin(a).toFloat(),
                )
                canvas.rotate(deg + 90f)
                val leaf = RectF(-len / 2 * s, -wid / 2 * s, len / 2 * s, wid / 2 * s)
                canvas.drawOval(leaf, paint(color))
                if (stroke != null) canvas.drawOval(leaf, paint(stroke, s * 0.015f))
                canvas.restore()
            }
        }
        // Seven leaves per side run from 120° to 235° and from 60° to -55°. For the left side
        // leafAngles steps 115/6 ≈ 19.2° per leaf.
        leaves(RemembranceGeometry.SEAL_LEAVES_LEFT, 0.13f, 0.055f, 0xD9E6CB86.toInt(), null)
        leaves(RemembranceGeometry.SEAL_LEAVES_RIGHT, 0.13f, 0.055f, 0xD9E6CB86.toInt(), null)

        val tf = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        // The y argument is the text baseline, and CENTER alignment centres each line on x = 0.
        canvas.drawText("11\u00B711", 0f, 0.06f * s,
            paint(MARK).also { it.typeface = tf; it.textSize = 0.30f * s; it.textAlign = Paint.Align.CENTER })
        canvas.drawText("1918", 0f, 0.32f * s,
            paint(MARK).also { it.typeface = tf; it.textSize = 0.15f * s; it.textAlign = Paint.Align.CENTER
                it.letterSpacing = 0.12f })
    }

    fun capsule(canvas: Canvas, s: Float) {
        // The tilt applies to every capsule part and is undone by the restore at the end.
        canvas.save()
        canvas.rotate(-18f)
        val tube = RectF(-0.13f * s, -0.88f * s, 0.13f * s, -0.25f * s)
        canvas.drawRect(tube, paint(PAPER))
        canvas.drawRect(tube, paint(PAPER_EDGE, s * 0.02f))
        for (yv in floatArrayOf(-0.75f, -0.62f, -0.49f)) {
            val l = 0.08f * s
            canvas.drawLine(-l, yv * s, l, yv * s, paint(INK, s * 0.02f))
        }
        // This cap is drawn after the tube. It spans -0.93 to -0.83, so it covers the tube's top
        // edge at -0.88.
        canvas.drawOval(RectF(-0.13f * s, -0.93f * s, 0.13f * s, -0.83f * s), paint(PAPER_EDGE))
        // The stem starts at -0.32, above the tube's bottom at -0.25. That overlap makes the paper
        // look inserted into it.
        val stem = RectF(-0.22f * s, -0.32f * s, 0.22f * s, 0.78f * s)
        canvas.drawRoundRect(stem, 0.2f * s, 0.2f * s, paint(GOLD).apply {
            // The gradient runs across the stem's width, with stops at 0, 0.38, 0.7 and 1, so the
            // shading changes from left to right.
            shader = LinearGradient(-0.22f * s, 0f, 0.22f * s, 0f,
                intArrayOf(GOLD_DEEP, GOLD_TOP, GOLD, GOLD_DEEP), floatArrayOf(0f, 0.38f, 0.7f, 1f),
                Shader.TileMode.CLAMP)
        })
        canvas.drawRoundRect(stem, 0.2f * s, 0.2f * s, paint(GOLD_DEEP, s * 0.03f))
        canvas.drawRect(-0.22f * s, -0.20f * s, 0.22f * s, -0.10f * s, paint(0xB38A6A2C.toInt()))
        canvas.drawRect(-0.22f * s, 0.56f * s, 0.22f * s, 0.64f * s, paint(0xB38A6A2C.toInt()))
        // This ring is centred at 0.30 with radius 0.10. It therefore sticks out past the stem's
        // right edge at 0.22.
        canvas.drawCircle(0.30f * s, 0.10f * s, 0.10f * s, paint(GOLD_DEEP, s * 0.04f))
        canvas.drawCircle(0f, 0.24f * s, 0.10f * s, paint(WAX))
        canvas.drawCircle(0f, 0.24f * s, 0.10f * s, paint(WAX_DEEP, s * 0.02f))
        canvas.restore()
    }

    fun laurel(canvas: Canvas, s: Float) {
        // This matches seal's leaf drawer, except the leaf size is fixed at 0.18 by 0.075 and
        // every leaf gets a darker outline.
        fun leaves(spec: RemembranceGeometry.Leaves) {
            RemembranceGeometry.leafAngles(spec.count, spec.from, spec.to).forEach { deg ->
                val a = Math.toRadians(deg.toDouble())
                canvas.save()
                canvas.translate(
                    spec.radius * s * cos(a).toFloat(),
                    spec.radius * s * sin(a).toFloat(),
                )
                canvas.rotate(deg + 90f)
                val leaf = RectF(-0.18f / 2 * s, -0.075f / 2 * s, 0.18f / 2 * s, 0.075f / 2 * s)
                canvas.drawOval(leaf, paint(GOLD))
                canvas.drawOval(leaf, paint(GOLD_DEEP, s * 0.015f))
                canvas.restore()
            }
        }
        leaves(RemembranceGeometry.WREATH_LEFT)
        leaves(RemembranceGeometry.WREATH_RIGHT)
        // The two tails are mirrored about x = 0. Each starts under the knot at y 0.66 and reaches
        // 1.00·s, the edge of the badge.
        val ribbon = Path().apply {
            moveTo(-0.04f * s, 0.66f * s); lineTo(-0.26f * s, 0.96f * s); lineTo(-0.17f * s, 0.92f * s)
            lineTo(-0.13f * s, 1.00f * s); lineTo(0.02f * s, 0.70f * s); close()
            moveTo(0.04f * s, 0.66f * s); lineTo(0.26f * s, 0.96f * s); lineTo(0.17f * s, 0.92f * s)
            lineTo(0.13f * s, 1.00f * s); lineTo(-0.02f * s, 0.70f * s); close()
        }
        canvas.drawPath(ribbon, paint(WAX))
        // The knot is drawn after the ribbon so it covers the point where the two tails meet.
        canvas.drawCircle(0f, 0.64f * s, 0.09f * s, paint(WAX))
        canvas.drawCircle(0f, 0.64f * s, 0.09f * s, paint(WAX_DEEP, s * 0.02f))
    }
}
