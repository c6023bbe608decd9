package com.renvotro.midnightmessenger.signal

/** A chat sky paired with its dim level. */
data class SkyChoice(val sky: ChatSky, val dim: Int = DEFAULT_DIM) {
    init {
        // The constructor rejects out-of-range dims; use [of] to clamp instead, e.g. of(sky, 90)
        // gives dim 70 and of(sky, -5) gives 0.
        require(dim in MIN_DIM..MAX_DIM)
    }

    companion object {
        const val MIN_DIM = 0
        const val MAX_DIM = 70
        const val DEFAULT_DIM = 30

        /** The default: [ChatSky.PLAIN] at [DEFAULT_DIM]. */
        val PLAIN = SkyChoice(ChatSky.PLAIN)

        /** Out-of-range dims clamp. */
        fun of(sky: ChatSky, dim: Int) = SkyChoice(sky, dim.coerceIn(MIN_DIM, MAX_DIM))
    }
}
