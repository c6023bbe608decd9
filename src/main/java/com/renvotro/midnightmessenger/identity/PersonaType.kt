/*
 * Fixed set of four persona kinds, stored on each Persona and create request.
 */
package com.renvotro.midnightmessenger.identity

enum class PersonaType {
    PERSONAL,
    BUSINESS,
    DATING,
    ANONYMOUS,
}
