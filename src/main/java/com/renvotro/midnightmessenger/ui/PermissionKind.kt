package com.renvotro.midnightmessenger.ui

/**
 * The distinct permission "asks" the app makes; [key] names each one in the
 * stored prompt state.
 */
enum class PermissionKind(val key: String) {
    /**
     * Keys are part of persisted preference names. Renaming one forgets its stored prompt state.
     */
    NOTIFICATIONS("notifications"),
    CAMERA_MIC("camera_mic"),
    CALL_MIC("call_mic"),
    CALL_VIDEO("call_video"),
    CONTACTS("contacts"),
    LOCATION("location"),
}
