package com.renvotro.midnightmessenger.ui

/** Display size steps with their scale factor. */
enum class UiSize(val factor: Float) {
    /**
     * SMALLER is unscaled, so DEFAULT already enlarges by 10%.
     */
    SMALLER(1.0f),
    DEFAULT(1.1f),
    LARGER(1.18f),
    LARGEST(1.26f),
}
