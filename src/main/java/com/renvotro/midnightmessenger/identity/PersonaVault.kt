/*
 * Persona storage with an active selection; every call suspends, and all but list return a Result
 * that carries any failure.
 */
package com.renvotro.midnightmessenger.identity

import kotlin.Result

interface PersonaVault {
    suspend fun list(): List<Persona>
    suspend fun create(request: CreatePersonaRequest): Result<Persona>
    suspend fun update(persona: Persona): Result<Persona>
    suspend fun delete(id: PersonaId): Result<Unit>
    suspend fun setActive(id: PersonaId): Result<Unit>
}
