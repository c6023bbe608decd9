/*
 * A persona either has no phone binding or a binding known only by an opaque id string.
 */
package com.renvotro.midnightmessenger.identity

sealed interface PhoneBinding {
    data object None : PhoneBinding
    data class Private(val opaqueBindingId: String) : PhoneBinding
}
