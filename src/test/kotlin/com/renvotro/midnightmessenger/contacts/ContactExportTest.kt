/*
 * Checks the vCard bytes that ContactExportReview gives for one contact: escaping, dropped empty
 * and duplicate values, and line folding. Lines are split on CRLF.
 */
package com.renvotro.midnightmessenger.contacts

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 29: a phone contact exported as a vCard, as the export review hands it to the share sheet. */
class ContactExportTest {
    @Test
    fun exportReviewWritesAVCardWithEscapedFieldsAndFoldedLines() {
        // The input has a duplicated number, an empty number and an all-empty address; the
        // expected output keeps one TEL line and one ADR line.
        val card = ContactCard(
            name = "Smith, Jo; Jr.",
            numbers = listOf("+1 555 123 0901", "+1 555 123 0901", ""),
            emails = listOf("jo@example.com"),
            addresses = listOf(ContactAddress(listOf("", "", "1 Main St", "Springfield", "", "12345", "US")), ContactAddress(List(7) { "" })),
            organizations = listOf(ContactOrganization("Acme", "", "Engineer")),
        )
        val text = String(ContactExportReview(card).bytes(), Charsets.UTF_8)
        val lines = text.split("\r\n")
        // Commas and semicolons in the name are escaped with a backslash. ORG and TITLE share the
        // item1 group. The final empty entry comes from the CRLF after END:VCARD.
        assertEquals(listOf("BEGIN:VCARD", "VERSION:3.0", "FN:Smith\\, Jo\\; Jr.", "N:;Smith\\, Jo\\; Jr.;;;", "TEL:+1 555 123 0901",
            "EMAIL;TYPE=INTERNET:jo@example.com", "ADR:;;1 Main St;Springfield;;12345;US", "item1.ORG:Acme;", "item1.TITLE:Engineer", "END:VCARD", ""), lines)
        // Long values fold at 75 octets without splitting a character.
        val folded = String(ContactVCard.encode(ContactCard("é".repeat(60), emptyList())), Charsets.UTF_8).split("\r\n")
        assertTrue(folded.all { it.toByteArray(Charsets.UTF_8).size <= 75 })
        // Lines from index 2 (after BEGIN and VERSION) up to the N line, each with its leading
        // continuation space removed, rejoin into the whole FN line.
        assertEquals("FN:" + "é".repeat(60), folded.subList(2, folded.indexOfFirst { it.startsWith("N:") }).joinToString("") { it.removePrefix(" ") })
    }
}
