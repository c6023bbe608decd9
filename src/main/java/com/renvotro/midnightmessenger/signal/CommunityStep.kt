/*
 * Holds one step's title and text both as literal strings and as resource ids.
 */
package com.renvotro.midnightmessenger.signal

class CommunityStep(val title: String, val text: String, val titleRes: Int, val textRes: Int)
