/*
 * Builds the encoded bytes of an MMS send request for one recipient. encode validates the input
 * with PlatformMmsPolicy, then fills a PduBody in a fixed order: the SMIL layout, an optional
 * UTF-8 text part, then each media part. It wraps the body in a SendReq with the normalized
 * recipient, a multipart/related content type, the time in seconds and both reports off.
 * PduComposer then composes it, and an empty or oversized result is rejected.
 */
package com.renvotro.midnightmessenger.carrier

import android.content.Context
import com.renvotro.midnightmessenger.vendor.mms.pdu.EncodedStringValue
import com.renvotro.midnightmessenger.vendor.mms.pdu.PduBody
import com.renvotro.midnightmessenger.vendor.mms.pdu.PduComposer
import com.renvotro.midnightmessenger.vendor.mms.pdu.PduPart
import com.renvotro.midnightmessenger.vendor.mms.pdu.SendReq

internal object PlatformMmsPdu {
    fun encode(context: Context, recipient: String, text: String, parts: List<MmsWirePart>, maximum: Int): ByteArray {
        PlatformMmsPolicy.validate(recipient, text, parts, maximum)
        val pduBody = PduBody()

        // Each part uses one name as content location, content id and file name, which is how the
        // SMIL src attributes refer to it. The names given here are all ASCII.
        fun add(mime: String, name: String, data: ByteArray, utf8: Boolean = false) {
            val part = PduPart()
            part.setContentType(mime.toByteArray(Charsets.US_ASCII))
            part.setContentLocation(name.toByteArray(Charsets.US_ASCII))
            part.setContentId(name.toByteArray(Charsets.US_ASCII))
            part.setName(name.toByteArray(Charsets.US_ASCII))
            // 106 is the IANA MIBenum for UTF-8
            if (utf8) part.setCharset(106)
            part.setData(data)
            pduBody.addPart(part)
        }

        // Names are 1-based with the extension from the policy table, so a second audio/amr part
        // becomes part-2.amr. getValue cannot throw because validate already required every mime
        // to be in the table.
        val names = parts.mapIndexed { index, part -> "part-${index + 1}.${PlatformMmsPolicy.types.getValue(part.mime)}" }
        val smil = buildString {
            append("<smil><head><layout><root-layout width=\"320\" height=\"480\"/>")
            append("<region id=\"Image\" left=\"0\" top=\"0\" width=\"320\" height=\"360\"/>")
            append("<region id=\"Text\" left=\"0\" top=\"360\" width=\"320\" height=\"120\"/></layout></head><body>")
            parts.forEachIndexed { index, part ->
                val tag = when { part.mime.startsWith("image/") -> "img"; part.mime.startsWith("audio/") -> "audio"; else -> "video" }
                val dur = if (tag == "img") " dur=\"10000ms\"" else ""
                val region = if (tag == "audio") "" else " region=\"Image\""
                append("<par$dur><$tag src=\"${names[index]}\"$region/>")
                // The text is attached only to the first slide, matching the single text.txt part
                // added below.
                if (index == 0 && text.isNotBlank()) append("<text src=\"text.txt\" region=\"Text\"/>")
                append("</par>")
            }
            append("</body></smil>")
        }.toByteArray(Charsets.UTF_8)
        add("application/smil", "smil.xml", smil, true)
        if (text.isNotBlank()) {
            val value = text.toByteArray(Charsets.UTF_8)
            add("text/plain", "text.txt", value, true)
        }
        parts.forEachIndexed { index, part ->
            add(part.mime, names[index], part.bytes)
        }
        val request = SendReq()
        request.to = arrayOf(EncodedStringValue(SmsRecipient.normalize(recipient)!!))
        request.contentType = "application/vnd.wap.multipart.related".toByteArray(Charsets.US_ASCII)
        request.body = pduBody
        request.date = System.currentTimeMillis() / 1_000
        // 129 is the MMS header value for "no"
        request.deliveryReport = 129
        request.readReport = 129
        val result = requireNotNull(PduComposer(context, request).make())
        // The composed size is checked again because headers and SMIL add bytes beyond the payload
        // total that validate measured.
        require(result.isNotEmpty() && result.size <= maximum)
        return result
    }
}
