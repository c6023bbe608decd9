package com.renvotro.midnightmessenger.signalpilot

/**
 * Where a release ask is in its lifecycle: waiting for a call, waiting out its
 * delay, or in one of the terminal stages [RELEASED], [CANCELLED] or [REFUSED].
 */
enum class ReleaseStage { AWAITING_CALL, WAITING, RELEASED, CANCELLED, REFUSED }
