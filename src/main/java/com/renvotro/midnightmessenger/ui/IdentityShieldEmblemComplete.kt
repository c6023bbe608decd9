/*
 * Treats the emblem as complete once progress reaches at least 4.99.
 */
package com.renvotro.midnightmessenger.ui

internal suspend fun isEmblemComplete(progress: Float) = progress >= 4.99f
