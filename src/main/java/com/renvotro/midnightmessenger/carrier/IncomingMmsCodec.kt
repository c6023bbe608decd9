/*
 * Parses raw MMS PDUs with the vendor PduParser. notice reads a notification into a Notice with
 * sender, download URL, expiry and size, and decode reads a retrieved message into DecodedMms.
 * Neither returns null on bad input: a failed check throws, mostly as IllegalArgumentException
 * from require. decode finishes by running IncomingDecodedMmsPolicy.validate, so its result meets
 * the same limits as any other decoded MMS.
 */
package com.renvotro.midnightmessenger.carrier

import com.renvotro.midnightmessenger.vendor.mms.pdu.CharacterSets
import com.renvotro.midnightmessenger.vendor.mms.pdu.NotificationInd
import com.renvotro.midnightmessenger.vendor.mms.pdu.PduParser
import com.renvotro.midnightmessenger.vendor.mms.pdu.RetrieveConf
import java.net.URI
import java.nio.charset.Charset

object IncomingMmsCodec {
    const val MAX_PDU = 5_000_000

    fun notice(bytes: ByteArray, nowSeconds: Long): Notice {
        require(bytes.size in 1..64 * 1024)
        val pdu = requireNotNull(PduParser(bytes, true).parse() as? NotificationInd)
        val sender = requireNotNull(SmsRecipient.normalize(pdu.from?.string.orEmpty()))
        // ISO-8859-1 maps each byte to one character, so the location string keeps the exact bytes
        // for the URL checks below.
        val locationText = String(requireNotNull(pdu.contentLocation), Charsets.ISO_8859_1)
        val location = URI(locationText)
        require(locationText.length in 1..2048 &&
            location.scheme in setOf("http", "https") &&
            !location.host.isNullOrBlank() &&
            location.userInfo == null &&
            location.fragment == null
        )
        // Expiry is compared with nowSeconds, so an already expired notification is rejected, and
        // the announced size must fit the bound that decode enforces.
        require(pdu.expiry > nowSeconds && pdu.messageSize in 1..MAX_PDU.toLong())
        return Notice(sender, locationText, pdu.expiry, pdu.messageSize)
    }

    fun decode(bytes: ByteArray): DecodedMms {
        require(bytes.size in 1..MAX_PDU)
        val pdu = requireNotNull(PduParser(bytes, true).parse() as? RetrieveConf)
        require(pdu.retrieveStatus == 0 ||
            pdu.retrieveStatus == 128
        )
        // To and cc recipients together may number at most one; two or more mean a group message
        // and fail here.
        require((pdu.to?.size ?: 0) + (pdu.cc?.size ?: 0) <= 1) {
            "Group MMS is not connected"
        }
        require(pdu.contentType?.let { String(it, Charsets.US_ASCII) } in setOf(
            "application/vnd.wap.multipart.related",
            "application/vnd.wap.multipart.mixed",
            "application/vnd.wap.multipart.alternative",
        ))
        val sender = requireNotNull(SmsRecipient.normalize(pdu.from?.string.orEmpty()))
        val body = requireNotNull(pdu.body)
        require(body.partsNum in 1..32)
        val text = StringBuilder()
        val attachments = mutableListOf<DecodedMmsPart>()
        repeat(body.partsNum) { index ->
            val part = body.getPart(index)
            val contentType = String(requireNotNull(part.contentType), Charsets.US_ASCII)
                .lowercase()
            val bytesValue = part.data ?: ByteArray(0)
            when (contentType) {
                "application/smil" -> Unit
                "text/plain" -> {
                    // If looking up the part's charset throws, the part is read as UTF-8 instead
                    // of failing.
                    val charset = runCatching {
                        Charset.forName(CharacterSets.getMimeName(part.charset))
                    }.getOrDefault(Charsets.UTF_8)
                    if (text.isNotEmpty()) text.append('\n')
                    text.append(String(bytesValue, charset))
                    // The limit is checked after each append, so it bounds the joined text
                    // including the newline separators.
                    require(text.length <= IncomingDecodedMmsPolicy.MAX_TEXT_CHARS)
                }
                else -> {
                    if (contentType !in PlatformMmsPolicy.types) {
                        throw IllegalArgumentException("Unsupported MMS part")
                    }
                    require(bytesValue.isNotEmpty() &&
                        attachments.size < IncomingDecodedMmsPolicy.MAX_ATTACHMENTS
                    )
                    // Names are numbered from one in attachment order, so the second accepted
                    // attachment is named Attachment 2 plus a dot and the type's mapped suffix.
                    attachments += DecodedMmsPart(
                        mimeType = contentType,
                        filename = "Attachment ${attachments.size + 1}." +
                            PlatformMmsPolicy.types.getValue(contentType),
                        bytes = bytesValue,
                    )
                }
            }
        }
        return DecodedMms(sender, pdu.subject?.string, text.toString().takeIf(String::isNotBlank), attachments)
            .also { require(IncomingDecodedMmsPolicy.validate(it).isEmpty()) }
    }

    class Notice(
        val sender: String,
        val location: String,
        val expiry: Long,
        val size: Long,
    ) {
        /**
         * Hides sender and location so that logging a Notice does not print them.
         */
        override fun toString() = "MmsNotice(redacted)"
    }
}
