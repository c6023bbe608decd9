package com.renvotro.midnightmessenger.ui

/**
 * Launches a system permission prompt through the given starter. Callers hand
 * over the permissions they need together so they go out as one request.
 */
class PermissionAsk(private val start: (Array<String>) -> Unit) {
    /** Single permission. */
    fun launch(permission: String) = start(arrayOf(permission))

    /** Several permissions the feature needs as one prompt. */
    fun launch(permissions: Array<String>) = start(permissions)
}
