/*
 * Feeds link strings to WebLinks.parse. Known hosts give a User, Community or Loft target, and a
 * bad path on a known host gives Invalid with a reason. An unknown host or plain http gives null.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.host.AppRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** Links MainActivity is handed (its manifest takes https and midnightselect://cell) and where they lead. */
@RunWith(AppRunner::class)
class WebLinksTest {
    /**
     * The k value of the Loft links below.
     */
    private val secret = "abcdefghijklmnopqrstuA"

    @Test
    fun profileAndCommunityLinksOpenTheirTargets() {
        // The @ is dropped and the name lowercased.
        assertEquals(WebLinks.Target.User("night_owl"), WebLinks.parse("https://harborchat.example/u/@Night_Owl"))
        assertEquals(WebLinks.Target.Community("makers"), WebLinks.parse("https://www.relaypoint.example/c/makers/"))
        // A known host with a one-letter name gives Invalid, not null.
        assertEquals(WebLinks.Target.Invalid(WebLinks.NO_USERNAME), WebLinks.parse("https://harborchat.example/u/a"))
        assertNull(WebLinks.parse("https://elsewhere.example/u/night_owl"))
        assertNull(WebLinks.parse("http://harborchat.example/u/night_owl"))
    }

    @Test
    fun appSchemeLoftLinkOpensTheLoft() {
        val cell = MidnightSelectLinks.CellActivation("local-cell", secret)
        assertEquals(WebLinks.Target.Loft(cell), WebLinks.parse("midnightselect://cell#c=local-cell&k=$secret"))
        assertEquals(WebLinks.Target.Loft(cell), WebLinks.parse("https://harborchat.example/cell#c=local-cell&k=$secret"))
        // Without k, the cell link is Invalid with NO_LOFT, not null.
        assertEquals(WebLinks.Target.Invalid(WebLinks.NO_LOFT), WebLinks.parse("midnightselect://cell#c=local-cell"))
    }
}
