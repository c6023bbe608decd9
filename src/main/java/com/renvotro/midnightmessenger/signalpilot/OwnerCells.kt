/*
 * Groups an owner's tag, cell list, optional sponsorship and offline-alerts flag.
 */
package com.renvotro.midnightmessenger.signalpilot

class OwnerCells(
    val ownerTag: String?,
    val cells: List<OwnerCell>,
    val sponsorship: OwnerSponsorship?,
    val alertsOffline: Boolean,
)
