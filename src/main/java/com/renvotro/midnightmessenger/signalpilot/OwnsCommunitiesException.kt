package com.renvotro.midnightmessenger.signalpilot

/** 409 `owns_communities`, carrying the owned listings that block the request. */
class OwnsCommunitiesException(val listings: List<SignInApi.OwnedListing>) : RelayException(409, "owns_communities")
