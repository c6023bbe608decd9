/*
 * These are the progress states of loading the map, including a separate slow state.
 */
package com.renvotro.midnightmessenger.location

enum class MapLoadStatus {
    LOADING,
    READY,
    SLOW,
    FAILED,
}
