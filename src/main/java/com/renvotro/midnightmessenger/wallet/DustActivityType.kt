/*
 * Kinds of dust event that a DustActivity entry can record.
 */
package com.renvotro.midnightmessenger.wallet

enum class DustActivityType {
    CONSUMED,
    REGENERATED,
    NIGHT_REGISTERED,
}
