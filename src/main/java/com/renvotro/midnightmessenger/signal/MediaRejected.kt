/*
 * Defines an exception that adds nothing beyond the message it passes to Exception.
 */
package com.renvotro.midnightmessenger.signal

class MediaRejected(message: String) : Exception(message)
