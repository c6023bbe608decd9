/*
 * Key operations scoped to one PersonaId: create an identity, sign bytes and destroy; every call
 * suspends and returns a Result.
 */
package com.renvotro.midnightmessenger.identity

import kotlin.Result

interface PersonaKeyVault {
    suspend fun createIsolatedIdentity(personaId: PersonaId): Result<String>
    suspend fun sign(personaId: PersonaId, payload: ByteArray): Result<ByteArray>
    suspend fun destroy(personaId: PersonaId): Result<Unit>
}
