/*
 * Builds the MMS review data: the size limit for the draft's SIM and any problem the review policy
 * finds with the draft text and its attachments. Any thrown error, including a failed limit read
 * surfaced by getOrThrow, becomes a failed Result.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context

import com.renvotro.midnightmessenger.carrier.AndroidMmsCarrierConfiguration
import com.renvotro.midnightmessenger.carrier.AndroidSmsPlanning
import com.renvotro.midnightmessenger.carrier.MmsDraft
import com.renvotro.midnightmessenger.carrier.MmsReviewPart
import com.renvotro.midnightmessenger.carrier.MmsReviewPolicy
import com.renvotro.midnightmessenger.data.DisplayMmsAttachment

internal suspend fun platformMmsReviewResult(
    context: Context,
    draft: MmsDraft,
    media: List<DisplayMmsAttachment>,
): Result<Pair<Int, String?>> = runCatching {
    val plan = AndroidSmsPlanning.prepare(context, "MMS", draft.subscriptionId)
    // The carrier limit is capped at 5,000,000 bytes, so a carrier value of 8,000,000 becomes
    // 5,000,000.
    val limit = AndroidMmsCarrierConfiguration.readMaximumMessageBytes(
        context,
        plan.subscriptionId,
    ).getOrThrow().coerceAtMost(5_000_000)
    val parts = media.map {
        MmsReviewPart(
            mime = when {
                // Processed media are reported by their output type, JPEG for images and MP4 for
                // videos; unprocessed media keep their own type.
                it.processedPayloadId != null && it.mimeType.startsWith("image/") ->
                    "image/jpeg"
                it.processedPayloadId != null && it.mimeType.startsWith("video/") ->
                    "video/mp4"
                else -> it.mimeType
            },
            bytes = it.actualOutputBytes ?: it.bytes,
            ready = it.processingState == "READY",
            subscriptionId = it.subscriptionId,
        )
    }
    // Text size is counted as UTF-8 bytes, not characters.
    limit to MmsReviewPolicy.problem(
        parts = parts,
        textBytes = draft.text.orEmpty().toByteArray().size,
        subscriptionId = plan.subscriptionId,
        maximum = limit,
    )
}
