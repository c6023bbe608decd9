package com.renvotro.midnightmessenger.translate

import java.io.IOException

/**
 * Any exception thrown by open makes that file's download report Failed.
 */
interface ModelFetcher {
    /** Opens [url] at byte [offset]; non-2xx statuses are the caller's to judge. */
    @Throws(IOException::class)
    fun open(url: String, offset: Long): FetchResponse
}
