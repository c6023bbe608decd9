package com.renvotro.midnightmessenger.carrier

import com.renvotro.midnightmessenger.vendor.mms.pdu.CharacterSets
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.charset.Charset

/** How stored carrier MMS parts are read back for history. */
object MmsMediaPolicy {
    /** Lowercase type and subtype without parameters; "image/jpg" is read as "image/jpeg". */
    fun normalizedMime(raw: String): String =
        raw.substringBefore(';').trim().lowercase().let { if (it == "image/jpg") "image/jpeg" else it }

    /** Reads the whole stream, failing once it holds more than maximum bytes. */
    fun readBounded(input: InputStream, maximum: Int): ByteArray {
        val output = object : ByteArrayOutputStream() {
            fun wipe() = buf.fill(0)
        }
        val buffer = ByteArray(8192)
        try {
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                require(output.size().toLong() + read <= maximum) { "MMS part is larger than allowed" }
                output.write(buffer, 0, read)
            }
            return output.toByteArray()
        } finally {
            buffer.fill(0)
            output.wipe()
        }
    }

    /** The charset an MMS part's MIBenum names; none or an unknown one reads as UTF-8. */
    fun charset(mibEnum: Int): Charset =
        runCatching { Charset.forName(CharacterSets.getMimeName(mibEnum)) }.getOrDefault(Charsets.UTF_8)

    /**
     * The provider keeps a subject as its raw bytes, one char per byte, with their MIBenum beside
     * it; a subject with no MIBenum is already text. Control characters are dropped and the
     * result is cut to 512 characters.
     */
    fun subject(raw: String, charsetMibEnum: Int): String {
        val text = if (charsetMibEnum == 0) raw else String(raw.toByteArray(Charsets.ISO_8859_1), charset(charsetMibEnum))
        return text.filterNot(Char::isISOControl).trim().take(512)
    }
}
