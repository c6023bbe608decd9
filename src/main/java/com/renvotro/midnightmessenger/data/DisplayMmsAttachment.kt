/*
 * Holds one MMS attachment's display state: media metadata, preview and processed payload
 * references, processing progress and the carrier size budget.
 */
package com.renvotro.midnightmessenger.data

import com.renvotro.midnightmessenger.messaging.MediaQuality

/**
 * Data class equality and copy mean updates produce new instances; state defaults to STAGED when
 * omitted.
 */
data class DisplayMmsAttachment(
    val id: String,
    val name: String,
    val mimeType: String,
    val bytes: Long,
    val quality: MediaQuality,
    val previewPayloadId: String?,
    val width: Int?,
    val height: Int?,
    val durationMillis: Long?,
    val estimatedOutputBytes: Long?,
    val processedPayloadId: String?,
    val actualOutputBytes: Long?,
    val processingState: String,
    val processingError: String?,
    val processingProgress: Int,
    val subscriptionId: Int?,
    val carrierMaximumBytes: Int,
    val usableMediaBytes: Int,
    val budgetSource: String,
    val state: String = "STAGED",
)
