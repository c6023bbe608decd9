package com.renvotro.midnightmessenger.signalpilot

/** Thrown when an attachment blob is malformed, does not match its expected digest, or fails
 *  authentication. */
internal class AttachmentIntegrityException(reason: String) : Exception(reason)
