package com.renvotro.midnightmessenger.signal

// A safety tip: a title string resource, an icon, and the string resources of its points.
private class SafetyTip(
    val title: Int,
    val icon: String,
    val points: List<Int>,
)
