package io.livekit.android.e2ee

// Part of the LiveKit stand-in (see io/livekit/android/LiveKit.kt).

class E2EEOptions(val keyProvider: BaseKeyProvider = BaseKeyProvider())

/** Holds the room's shared media key; a subscriber decrypts a track only with the publisher's key. */
open class BaseKeyProvider {
    @Volatile
    internal var sharedKey: String? = null

    fun setSharedKey(key: String, keyIndex: Int? = null): Boolean {
        sharedKey = key
        return true
    }
}

/** A subscribed track's end-to-end state, as the room reports it. */
enum class E2EEState { OK, MISSING_KEY, DECRYPTION_FAILED }
