package com.renvotro.midnightmessenger.location

internal enum class MapLoadStatus {
    LOADING,
    READY,
    SLOW,
    FAILED,
}
