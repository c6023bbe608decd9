/*
 * Maps string MMS states to recovery decisions and status text. It picks which failure state to
 * store, decides whether a download or a save may be retried, and chooses the labels for single
 * messages and whole threads. Download failures come from MmsReceiveResult, and readability of a
 * sending message comes from PlatformMmsPolicy.
 */
package com.renvotro.midnightmessenger.carrier

object MmsRecoveryPolicy {
    const val RECEIVE_DEADLINE_MINUTES = 35L

    val active = setOf("DOWNLOADING", "DOWNLOADED")

    fun failureState(state: String, payload: String?, failure: String? = null): String = when {
        // A downloaded payload that is not yet committed is kept as a save failure, so canSave can
        // retry it. Otherwise the failure is narrowed to a known download failure.
        state == "DOWNLOADED" && !payload.isNullOrBlank() -> "DOWNLOAD_SAVE_FAILED"
        else -> MmsReceiveResult.bounded(failure)
    }

    fun waitForCommit(state: String): Boolean = state == "DOWNLOADING"

    fun outgoingLabel(state: String, createdAt: Long, now: Long): String = when {
        state == "SENT" -> "Sent · MMS"
        state == "SEND_UNCONFIRMED" -> "Send not confirmed · MMS"
        state.startsWith("FAILED") -> "Picture not sent · MMS"
        // A SENDING message that PlatformMmsPolicy.readable rejects shows as unconfirmed before
        // the 90,000 ms wait check runs.
        state == "SENDING" && !PlatformMmsPolicy.readable(createdAt, now, state) -> "Send not confirmed · MMS"
        state == "SENDING" && now - createdAt >= 90_000 -> "Waiting for carrier · MMS"
        state == "SENDING" -> "Sending picture… · MMS"
        else -> "Picture status unavailable"
    }

    fun acceptsFailure(state: String): Boolean = state in active

    /**
     * A retry needs a pending or failed state and a known expiry that is still ahead. An expiry
     * equal to now is already too late.
     */
    fun canDownload(state: String, expiry: Long?, now: Long): Boolean =
        (state == "PENDING_DOWNLOAD" || state in MmsReceiveResult.failures) &&
            expiry != null && now < expiry

    fun canSave(state: String, payload: String?): Boolean =
        state == "DOWNLOAD_SAVE_FAILED" && !payload.isNullOrBlank()

    fun activityLabel(incoming: List<String>, outgoing: String?, createdAt: Long, now: Long): String {
        // For [RECEIVED, PENDING_DOWNLOAD, DOWNLOAD_FAILED], two states remain and one is a
        // failure, so the plural attention label wins.
        val remaining = incoming.filterNot { it == "RECEIVED" }
        val attention = remaining.any { it in MmsReceiveResult.failures || it in setOf("DOWNLOAD_SAVE_FAILED", "DOWNLOAD_UNSUPPORTED") }
        return when {
            attention -> if (remaining.size == 1) "Picture needs attention · MMS" else "Pictures need attention · MMS"
            remaining.isNotEmpty() -> if (remaining.size == 1) "1 incoming picture · MMS" else "${remaining.size} incoming pictures · MMS"
            outgoing != null -> outgoingLabel(outgoing, createdAt, now)
            else -> "Picture activity · MMS"
        }
    }

    fun label(state: String, expiry: Long?, now: Long): String = when {
        state == "RECEIVED" -> "Picture received · MMS"
        state == "DOWNLOAD_SAVE_FAILED" -> "Picture could not be saved on this phone. Try saving again."
        state == "DOWNLOAD_UNSUPPORTED" -> "This format or group message cannot be opened yet."
        state == "DOWNLOADED" -> "Saving picture…"
        state == "DOWNLOADING" -> "Waiting for picture…"
        // Expiry is checked only after the received, saving and in-progress states, so those
        // labels still show once the expiry has passed.
        expiry == null || now >= expiry -> "Download expired. Ask the sender for a new picture."
        state == "DOWNLOAD_FAILED_NETWORK" -> "Picture connection unavailable. Tap Download to try again."
        state == "DOWNLOAD_FAILED_SETUP" -> "Picture settings need attention. Open Picture help."
        state == "DOWNLOAD_FAILED_CARRIER" -> "Picture request failed. Tap Download to try again."
        state == "DOWNLOAD_FAILED_READ" -> "Picture could not be opened. Tap Download to try again."
        state == "DOWNLOAD_FAILED" -> "Picture could not download. Tap Download to try again."
        state == "PENDING_DOWNLOAD" -> "Picture waiting to download"
        else -> "Picture status unavailable"
    }
}
