package com.renvotro.midnightmessenger.signal

/** One page of directory search results plus whether another page exists. */
data class DirectoryPage(
    val results: List<DirectoryCommunity>,
    val page: Int,
    val more: Boolean,
)
