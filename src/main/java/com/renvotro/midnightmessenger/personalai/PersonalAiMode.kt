/*
 * Lists the two personal AI modes, ASSIST and COWRITE.
 */
package com.renvotro.midnightmessenger.personalai

enum class PersonalAiMode {
    ASSIST,

    COWRITE
}
