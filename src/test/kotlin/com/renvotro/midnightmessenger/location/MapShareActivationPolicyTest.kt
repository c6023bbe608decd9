/*
 * Checks MapShareActivationPolicy.evaluate against one fixed request from "me" to "ann" at a fixed
 * clock, changing one input per assertion so each decision has a single cause. The connection
 * helper builds a connection where every readiness flag is true. The ann helper builds ann's
 * approval; its expiry, visibility and blocked flag can each be varied. Each decision comes from
 * evaluating the request and connection against a given clock instant.
 */
package com.renvotro.midnightmessenger.location

import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.Instant

/** Starting a map share: each person's approval must match the precision and outlast the whole share. */
class MapShareActivationPolicyTest {
    private val now = Instant.parse("2026-12-01T10:00:00Z")
    /**
     * The share asks for REGION precision for one hour, so an approval has to match REGION and
     * last at least 3600 seconds past now.
     */
    private val rules = MapShareRules(LocationVisibility.REGION, MapAudience.FRIENDS, MapShareDuration.ONE_HOUR, 1_000)
    private val request = MapSharingRequest("me", setOf("ann"), rules, now)
    private fun connection(vararg people: ApprovedMapRecipient) =
        MapSharingConnection(true, "me", people.toList(), safetyZonesReady = true, selectiveProofsReady = true, checkedAt = now)
    private fun ann(expires: Instant, visibility: LocationVisibility = LocationVisibility.REGION, blocked: Boolean = false) =
        ApprovedMapRecipient("ann", "me", visibility, expires, blocked)

    @Test
    fun approvalsMustCoverTheShare() {
        // An approval ending exactly 3600 s after now covers the hour and is enough; the next
        // line, at 3599 s, falls one second short.
        assertEquals(MapShareStartDecision.READY_FOR_TRANSPORT, MapShareActivationPolicy.evaluate(request, connection(ann(now.plusSeconds(3600))), now))
        assertEquals(MapShareStartDecision.APPROVAL_NEEDED, MapShareActivationPolicy.evaluate(request, connection(ann(now.plusSeconds(3599))), now))
        // The expiry is long enough here, but STATE differs from the requested REGION, so a new
        // approval is still needed.
        assertEquals(MapShareStartDecision.APPROVAL_NEEDED, MapShareActivationPolicy.evaluate(request, connection(ann(now.plusSeconds(7200), LocationVisibility.STATE)), now))
        // The blocked flag alone turns an otherwise sufficient approval into BLOCKED.
        assertEquals(MapShareStartDecision.BLOCKED, MapShareActivationPolicy.evaluate(request, connection(ann(now.plusSeconds(7200), blocked = true)), now))
        // A live point is never offered, and a request older than a minute is refused.
        assertEquals(MapShareStartDecision.INVALID_REQUEST, MapShareActivationPolicy.evaluate(request.copy(rules = rules.copy(visibility = LocationVisibility.LIVE_POINT)), connection(ann(now.plusSeconds(7200))), now))
        // The request and approval are unchanged; only the evaluation clock moves, 61 s past the
        // request's own time.
        assertEquals(MapShareStartDecision.INVALID_REQUEST, MapShareActivationPolicy.evaluate(request, connection(ann(now.plusSeconds(7200))), now.plusSeconds(61)))
    }

    @Test
    fun safetyZonesMustBeReadyBeforeSharing() {
        // The approval exactly covers the hour, so clearing safetyZonesReady is the only cause of
        // SAFETY_SETUP_NEEDED.
        val notReady = connection(ann(now.plusSeconds(3600))).copy(safetyZonesReady = false)
        assertEquals(MapShareStartDecision.SAFETY_SETUP_NEEDED, MapShareActivationPolicy.evaluate(request, notReady, now))
    }
}
