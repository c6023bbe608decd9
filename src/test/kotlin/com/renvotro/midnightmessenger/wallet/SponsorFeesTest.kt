/*
 * Drives SponsorGate and SponsorProxy with lambdas in place of HTTP. Each lambda records the
 * SponsorProxy.Allowed request it receives and returns a status and body pair. Ready stats lead to
 * the sponsored send op and the home sponsor URL. The proxy then forwards a runtime request and
 * wraps the reply with the request's id.
 */
package com.renvotro.midnightmessenger.wallet

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Sponsored fees: the stats read from the home relay, and the runtime's sponsor requests relayed for it. */
class SponsorFeesTest {
    private val home = SponsorProxy.Home("https://loft.example", "token-1")
    /**
     * Ready stats for preview: a per-transaction maximum fee of 5 and a DUST balance of 9, both as
     * strings.
     */
    private val stats = """{"network":"preview","maxFeeSpecksPerTransaction":"5","capacity":{"dustBalanceSpecks":"9"}}"""

    @Test
    fun aReadyLoftSponsorsTheSendAndGetsItsTokenOnlyOnItsOwnOrigin() {
        val asked = mutableListOf<SponsorProxy.Allowed>()
        // Reading the stats makes exactly one request, to /v1/sponsor/stats on the home origin.
        val state = SponsorGate.read(home, enabled = true) { asked += it; 200 to stats }
        assertEquals(SponsorGate.State.READY, state)
        assertEquals("https://loft.example/v1/sponsor/stats", asked.single().url)
        assertEquals(SponsorGate.SPONSORED_SEND, SponsorGate.sendOp(state))
        val sponsors = SponsorGate.sponsors(state, home)
        assertEquals(listOf("https://loft.example/v1/sponsor"), sponsors)

        val message = JSONObject().put("id", 7).put("url", "https://loft.example/v1/sponsor")
            .put("method", "POST").put("body", "{}")
        // The relayed request carries the home token as its bearer, because its URL is on the home
        // origin.
        val reply = SponsorProxy.answer(message, sponsors, home) { asked += it; 200 to "ok" }
        assertEquals("token-1", asked.last().bearer)
        assertEquals("""{"id":7,"status":200,"body":"ok"}""", reply.getJSONObject("sponsorHttp").toString())
        // A sponsor on another origin never gets the home token.
        assertNull(SponsorProxy.validate(message.put("url", "https://other.example/v1/sponsor"),
            sponsors + "https://other.example/v1/sponsor", home)?.bearer)
    }

    @Test
    fun statsThatCannotCarryAFeeKeepTheWalletPayingItsOwn() {
        // Each case changes one thing from the ready stats: 404 with no body, a 500 status, the
        // preprod network, a lower balance, or a zero fee with zero balance.
        fun state(status: Int, body: String?) = SponsorGate.fromStats(status, body, enabled = true, network = "preview")
        assertEquals(SponsorGate.State.NO_ROUTE, state(404, null))
        assertEquals(SponsorGate.State.UNREACHABLE, state(500, stats))
        assertEquals(SponsorGate.State.WRONG_NETWORK, state(200, stats.replace("preview", "preprod")))
        // A balance of 4 is below the maximum fee of 5, so there is not enough DUST for one fee.
        assertEquals(SponsorGate.State.NO_DUST, state(200, stats.replace("\"9\"", "\"4\"")))
        // A zero fee with a zero balance still reads as NO_DUST.
        assertEquals(SponsorGate.State.NO_DUST, state(200, stats.replace("\"5\"", "\"0\"").replace("\"9\"", "\"0\"")))
        assertEquals(SponsorGate.OWN_SEND, SponsorGate.sendOp(SponsorGate.State.NO_DUST))
    }
}
