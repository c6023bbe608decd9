/*
 * Holds one model file's download details; its size bounds each fetch and marks it complete.
 */
package com.renvotro.midnightmessenger.translate

data class ModelFile(val type: String, val name: String, val url: String, val size: Long, val sha256: String)
