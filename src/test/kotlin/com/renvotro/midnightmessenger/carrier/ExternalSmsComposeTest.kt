package com.renvotro.midnightmessenger.carrier

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Job 8: an `sms:`/`smsto:` link from another app becomes a composer target, as
 *  MainActivity.receiveAppIntent hands it over (the data string, then the sms_body extra). */
class ExternalSmsComposeTest {
    @Test
    fun linkGivesRecipientAndBody() {
        assertEquals(SmsComposeLink("+447700900123", "See you at 5"), ExternalSmsCompose.parse("sms:+447700900123?body=See%20you%20at%205"))
        assertEquals(SmsComposeLink("+15551234567", "Hi"), ExternalSmsCompose.parse("smsto:+1%20555%20123%204567", "Hi"))
        assertEquals(SmsComposeLink("", null), ExternalSmsCompose.parse("sms:"))
    }

    @Test
    fun linksTheComposerCannotTakeAsGivenAreRefused() {
        // Another option than body, a second body, or a body that disagrees with the extra.
        assertNull(ExternalSmsCompose.parse("sms:+15551234567?subject=x"))
        assertNull(ExternalSmsCompose.parse("sms:+15551234567?body=a&body=b"))
        assertNull(ExternalSmsCompose.parse("sms:+15551234567?body=a", "b"))
        // Group links and authorities are not single recipients.
        assertNull(ExternalSmsCompose.parse("sms:+15551234567,+15557654321"))
        assertNull(ExternalSmsCompose.parse("sms://+15551234567"))
        assertNull(ExternalSmsCompose.parse("mailto:a@b.example"))
    }
}
