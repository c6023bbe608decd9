/*
 * Lists six purposes that a permission request can be tied to.
 */
package com.renvotro.midnightmessenger.privacy

enum class PermissionPurpose {
    SMS_MMS,
    CONTACT_MATCHING,
    CAMERA_QR,
    MICROPHONE,
    LOCATION,
    NOTIFICATIONS,
}
