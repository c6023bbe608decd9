package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.connections.CommunityInterest

/**
 * Display order is the enum's declaration order, so reordering constants reorders the card.
 */
private val CommunityInterest.displayOrder get() = ordinal

/** Orders interests by their declaration order for the profile card. */
internal fun Iterable<CommunityInterest>.sortedForProfileCard(): List<CommunityInterest> =
  sortedBy { it.displayOrder }
