package com.renvotro.midnightmessenger.signalpilot

import org.json.JSONException
import org.json.JSONObject

/**
 * Pluggable sections the backup dispatches to. Each extra owns a stable [Extra.key],
 * exports its own payload and restores it from a peer's blob.
 */
object BackupExtras {
    /** One plugged-in backup section. */
    interface Extra {
        /** The key this section is stored under in the backup blob. */
        val key: String

        /** This section's payload object. */
        @Throws(JSONException::class)
        fun export(): JSONObject?

        /** Apply a peer's payload. */
        fun restore(json: JSONObject)
    }

    /** Registered extras. Empty until features register them. */
    @Volatile
    var all: List<Extra> = emptyList()
}
