package com.renvotro.midnightmessenger.vendor.mms.pdu

import com.renvotro.midnightmessenger.carrier.IncomingMmsCodec
import com.renvotro.midnightmessenger.carrier.MmsWirePart
import com.renvotro.midnightmessenger.carrier.Phone
import com.renvotro.midnightmessenger.carrier.PlatformMmsPdu
import com.renvotro.midnightmessenger.host.AppRunner
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The MMS codec: what the app composes to send comes back whole through its own parser once an
 *  MMSC has addressed it to the recipient, and a download notice reads as the carrier wrote it. */
@RunWith(AppRunner::class)
class MmsPduTest {
    @Test
    fun sentPictureMessageParsesBackWithTextAndParts() {
        val photo = ByteArray(3000) { (it * 7).toByte() }
        val clip = ByteArray(500) { it.toByte() }
        val pdu = PlatformMmsPdu.encode(Phone.app, "+1 555 123 0401", "Sunset — ☀", listOf(MmsWirePart("image/jpeg", photo), MmsWirePart("audio/amr", clip)), 300_000)
        val received = IncomingMmsCodec.decode(Phone.retrieved(pdu, "+15551230400"))
        assertEquals("+15551230400", received.sender)
        assertEquals("Sunset — ☀", received.text)
        assertEquals(listOf("image/jpeg" to "Attachment 1.jpg", "audio/amr" to "Attachment 2.amr"), received.attachments.map { it.mimeType to it.filename })
        assertArrayEquals(photo, received.attachments[0].bytes)
        assertArrayEquals(clip, received.attachments[1].bytes)
        // The related body starts at its SMIL part, which names the parts it lays out.
        val parsed = PduParser(Phone.retrieved(pdu, "+15551230400"), true).parse() as RetrieveConf
        val smil = String(parsed.body.getPart(0).data)
        assertTrue(smil, "part-1.jpg" in smil && "text.txt" in smil && "<audio src=\"part-2.amr\"" in smil)
        assertEquals("+15551230401", parsed.to.single().string)
    }

    @Test
    fun downloadNoticeGivesSenderLocationSizeAndExpiry() {
        val now = System.currentTimeMillis() / 1000
        val notice = IncomingMmsCodec.notice(Phone.mmsNotice("+15551230402", "http://mmsc.example/m/1", 4096), now)
        assertEquals("+15551230402", notice.sender)
        assertEquals("http://mmsc.example/m/1", notice.location)
        assertEquals(4096L, notice.size)
        assertTrue(notice.expiry in now + 3590..now + 3610)
    }
}
