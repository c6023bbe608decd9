/*
 * Connects the given LiveKit room with the URL, token and options, returning true once connect
 * returns.
 */
package com.renvotro.midnightmessenger.signal

import io.livekit.android.ConnectOptions
import io.livekit.android.room.Room

internal suspend fun connectRoom(newRoom: Room, url: String, token: String, options: ConnectOptions): Boolean {
    newRoom.connect(url, token, options)
    return true
}
