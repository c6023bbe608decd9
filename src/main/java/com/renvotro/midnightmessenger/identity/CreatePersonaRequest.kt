/*
 * Input to PersonaVault.create; unlike the Persona that create returns, it carries no id.
 */
package com.renvotro.midnightmessenger.identity

data class CreatePersonaRequest(
    val displayName: String,
    val username: String,
    val type: PersonaType,
)
