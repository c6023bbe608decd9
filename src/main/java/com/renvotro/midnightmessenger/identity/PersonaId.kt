/*
 * Keeps persona ids apart from other strings by type; as a value class it usually needs no wrapper
 * object.
 */
package com.renvotro.midnightmessenger.identity

import kotlin.jvm.JvmInline

@JvmInline
value class PersonaId(val value: String)
