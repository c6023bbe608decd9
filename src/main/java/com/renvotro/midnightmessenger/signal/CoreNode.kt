package com.renvotro.midnightmessenger.signal

// Cell signal core

// WHAT THIS IS: model for one node of the Cell Signal Core readout.
class CoreNode(
    val key: String,
    val label: String,
    val sub: String,
    val tone: CoreTone,
    val rate: Float,
    val cellId: String? = null,
)
