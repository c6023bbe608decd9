/*
 * Checks that the persona policy refuses to link two personas without consent. It also checks that
 * each lookup on the unconnected discovery fails yet still zero-fills the number, the address book
 * and the QR bytes it was handed.
 */
package com.renvotro.midnightmessenger.identity

import com.renvotro.midnightmessenger.discovery.DiscoveryNotConnected
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Persona privacy and private discovery, which is not connected in this build. */
class PersonaDiscoveryTest {
    @Test
    fun personasStayApartWithoutConsentAndLookupsWipeWhatTheyWereGiven() = runBlocking {
        val work = PersonaId("work")
        val dating = PersonaId("dating")
        // A second `PersonaId` built from the same string counts as the same persona.
        assertTrue(PersonaPrivacyPolicy.canExposeRelationship(work, PersonaId("work"), false))
        assertFalse(PersonaPrivacyPolicy.canExposeRelationship(work, dating, false))
        // With consent (`true`) the link is allowed even between different personas.
        assertTrue(PersonaPrivacyPolicy.canExposeRelationship(dating, work, true))

        val discovery = DiscoveryNotConnected()
        val number = "+15550100".toCharArray()
        val book = listOf("+15550101".toCharArray(), "+15550102".toCharArray())
        val qr = byteArrayOf(1, 2, 3)
        assertTrue(discovery.findPhoneNumber(number).isFailure)
        assertTrue(discovery.privatelyMatchAddressBook(book).isFailure)
        assertTrue(discovery.resolveQrPayload(qr).isFailure)
        // The inputs are wiped even though every call failed.
        assertTrue(number.all { it == '\u0000' } && book.all { n -> n.all { it == '\u0000' } } && qr.all { it == 0.toByte() })
    }
}
