/*
 * Tells DraftImportPolicy.merge to replace the draft, or to append after a newline when the draft
 * isn't blank.
 */
package com.renvotro.midnightmessenger.carrier

enum class DraftImportMode { REPLACE, APPEND }
