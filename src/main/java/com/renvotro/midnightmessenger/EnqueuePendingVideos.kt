/*
 * Runs voice-preview cleanup once, then queues video media work for each attachment the MMS
 * repository still lists as processing.
 */
package com.renvotro.midnightmessenger

import com.renvotro.midnightmessenger.carrier.MmsMediaWorkScheduler
import com.renvotro.midnightmessenger.data.MmsTransactionRepository
import com.renvotro.midnightmessenger.media.VoicePreviewCleanup

internal suspend fun enqueuePendingVideos(
    activity: MainActivity,
    repository: MmsTransactionRepository,
) {
    // runCatching swallows any failure: if cleanup throws, no videos are queued, and the caller is
    // never interrupted.
    runCatching {
        VoicePreviewCleanup.runOnce(activity.applicationContext)
        repository.processingAttachmentIds().forEach { attachmentId ->
            MmsMediaWorkScheduler.enqueueVideo(activity, attachmentId)
        }
    }
}
