/*
 * Tells whether a draft has content, is empty, or could not be read.
 */
package com.renvotro.midnightmessenger.data

enum class DraftPresence { EMPTY, PRESENT, UNAVAILABLE }
