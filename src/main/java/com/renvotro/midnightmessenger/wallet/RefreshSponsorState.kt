/*
 * Reads sponsor gate state for the given home through SponsorGate.read.
 */
package com.renvotro.midnightmessenger.wallet

suspend fun refreshSponsorState(home: SponsorProxy.Home): SponsorGate.State = SponsorGate.read(home)
