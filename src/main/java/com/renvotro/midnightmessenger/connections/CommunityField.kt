package com.renvotro.midnightmessenger.connections

/** The profile section a change belongs to, under the name the review dialog uses. */
internal typealias CommunityField = CommunityProfileField
