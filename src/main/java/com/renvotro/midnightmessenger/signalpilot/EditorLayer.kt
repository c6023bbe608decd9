/*
 * Immutable layers for an editor canvas form a closed set of subtypes, each carrying an id and a
 * LayerTransform. Moving or resizing a layer never mutates it: placed returns a copy of the same
 * subtype with only the transform swapped, so callers replace the old value by id. Gif checks its
 * aspect when it is constructed.
 */
package com.renvotro.midnightmessenger.signalpilot

sealed class EditorLayer {
    abstract val id: Int
    abstract val transform: LayerTransform
    /**
     * Each subtype returns its own type here, so a caller's when over the subtypes still matches
     * after repositioning.
     */
    abstract fun placed(t: LayerTransform): EditorLayer

    data class Text(
        override val id: Int,
        override val transform: LayerTransform,
        val text: String,
        val font: String = "sans",
        val color: Int = WHITE,
        val backdrop: TextBackdrop = TextBackdrop.NONE,
    ) : EditorLayer() {
        /**
         * copy keeps text, font, color and backdrop; only the transform changes.
         */
        override fun placed(t: LayerTransform) = copy(transform = t)
    }

    data class Clock(
        override val id: Int,
        override val transform: LayerTransform,
        val label: String,
    ) : EditorLayer() {
        override fun placed(t: LayerTransform) = copy(transform = t)
    }

    data class Place(
        override val id: Int,
        override val transform: LayerTransform,
        val label: String,
    ) : EditorLayer() {
        override fun placed(t: LayerTransform) = copy(transform = t)
    }

    data class Emoji(
        override val id: Int,
        override val transform: LayerTransform,
        val emoji: String,
    ) : EditorLayer() {
        override fun placed(t: LayerTransform) = copy(transform = t)
    }

    data class Sticker(
        override val id: Int,
        override val transform: LayerTransform,
        val stickerId: String,
    ) : EditorLayer() {
        override fun placed(t: LayerTransform) = copy(transform = t)
    }

    data class Mention(
        override val id: Int,
        override val transform: LayerTransform,
        val username: String,
    ) : EditorLayer() {
        override fun placed(t: LayerTransform) = copy(transform = t)
    }

    data class Gif(
        override val id: Int,
        override val transform: LayerTransform,
        val gifId: String,
        // intrinsic w/h as an aspect ratio
        val aspect: Float,
    ) : EditorLayer() {
        init {
            // The aspect must be finite and within 0.1 to 10 inclusive, so NaN, infinity, 0 or 20
            // throw IllegalArgumentException. Because copy runs this constructor, placed checks it
            // again.
            require(aspect.isFinite() && aspect in 0.1f..10f) { "bad aspect" }
        }
        override fun placed(t: LayerTransform) = copy(transform = t)
    }

    /**
     * 0xFFFFFFFF is a Long literal; toInt keeps its low 32 bits, giving the Int -1 with every bit
     * set.
     */
    companion object { const val WHITE = 0xFFFFFFFF.toInt() }
}
