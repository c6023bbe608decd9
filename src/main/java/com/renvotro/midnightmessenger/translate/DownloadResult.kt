/*
 * The possible outcomes of a model download, as a closed set of singleton cases that a
 * when-expression can match exhaustively.
 */
package com.renvotro.midnightmessenger.translate

sealed interface DownloadResult {
    data object Done : DownloadResult
    data object NoNetwork : DownloadResult
    data object NoSpace : DownloadResult
    data object ChecksumMismatch : DownloadResult
    data object Failed : DownloadResult
    data object NeedsWifi : DownloadResult
}
