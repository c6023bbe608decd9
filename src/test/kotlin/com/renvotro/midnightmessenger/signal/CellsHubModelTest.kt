/*
 * Checks the Loft link parser. scanProblem returns null for a good code and a readable message for
 * anything else. parsePasted turns either the app-scheme link or a web link with the same fields
 * into a CellActivation.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.host.AppRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Job: a Loft is activated from the QR its screen shows; a wrong or cut-off code says what went wrong. */
@RunWith(AppRunner::class)
class CellsHubModelTest {
    @Test
    fun loftQrIsReadAndBadCodesAreNamed() {
        val secret = "abcdefghijklmnopqrstuA"
        val link = "midnightselect://cell#c=Loft-7&k=$secret"
        assertNull(CellsHubModel.scanProblem(link))
        // Pasted text is trimmed, and the cell id comes back lower-cased: "Loft-7" in the link
        // yields "loft-7".
        assertEquals(MidnightSelectLinks.CellActivation("loft-7", secret), CellsHubModel.parsePasted("  $link "))
        assertEquals(MidnightSelectLinks.CellActivation("loft-7", secret),
            CellsHubModel.parsePasted("https://www.loftnet.example/cell/?c=loft-7&k=$secret"))
        // A well-formed link whose key is too short is reported as damaged, not as a foreign code.
        assertTrue(CellsHubModel.scanProblem("midnightselect://cell#c=loft-7&k=short")!!.contains("damaged"))
        assertTrue(CellsHubModel.scanProblem("midnightselect://pay?chain=x")!!.contains("not a Loft code"))
        assertTrue(CellsHubModel.scanProblem("   ")!!.startsWith("Nothing was read"))
        assertTrue(CellsHubModel.scanProblem("https://example.org")!!.contains("isn't a CarrierMSG Loft code"))
    }
}
