/*
 * Declares JNI calls into the midnight_sskr library, which is loaded when the object is first
 * initialized.
 */
package com.renvotro.midnightmessenger.signalpilot

import kotlin.jvm.JvmStatic

object SskrNative {
    init { System.loadLibrary("midnight_sskr") }

    @JvmStatic
    external fun generate(secret: ByteArray, threshold: Int, count: Int, randomPool: ByteArray): ByteArray

    @JvmStatic
    external fun combine(shards: Array<ByteArray>): ByteArray
}
