/*
 * Holds one persona's profile; only the id, names and type must be given, since discovery, phone
 * binding and avatar all have defaults.
 */
package com.renvotro.midnightmessenger.identity

import com.renvotro.midnightmessenger.discovery.DiscoveryPreferences

data class Persona(
    val id: PersonaId,
    val displayName: String,
    val username: String,
    val type: PersonaType,
    val discovery: DiscoveryPreferences = DiscoveryPreferences(),
    val phoneBinding: PhoneBinding = PhoneBinding.None,
    val avatarReference: String? = null,
)
