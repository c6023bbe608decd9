/*
 * A fact's text and its at stamp, which orders facts newest first.
 */
package com.renvotro.midnightmessenger.cherami

data class CherAmiFact(val text: String, val at: Long)
