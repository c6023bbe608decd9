/*
 * Closed set of download outcomes, so a when expression can cover each one without an else branch.
 */
package com.renvotro.midnightmessenger.personalai

sealed interface ModelDownloadResult {
    data object Done : ModelDownloadResult
    data object NeedsWifi : ModelDownloadResult
    data object NoSpace : ModelDownloadResult
    data object ChecksumMismatch : ModelDownloadResult
    data object NoNetwork : ModelDownloadResult
    data object Failed : ModelDownloadResult
}
