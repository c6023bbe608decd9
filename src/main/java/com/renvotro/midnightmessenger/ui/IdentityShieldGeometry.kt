/*
 * Holds three path-command strings, named OUTLINE, CHAT and CHECK, built from move, line, curve
 * and close steps.
 */
package com.renvotro.midnightmessenger.ui

object IdentityShieldGeometry {
    const val OUTLINE = "M50 16 L76 26 L76 46 C76 64 65 76 50 84 C44 81 38 77 34 72 L23 77 L26 63 C23 57 24 51 24 46 L24 26 Z"
    const val CHAT = "M40 35 L60 35 Q66 35 66 41 L66 49 Q66 55 60 55 L50 55 L41 62 L41 55 L40 55 Q34 55 34 49 L34 41 Q34 35 40 35 Z"
    const val CHECK = "M70 77 L75 82 L84 71"
}
