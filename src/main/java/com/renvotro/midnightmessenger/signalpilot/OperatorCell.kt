package com.renvotro.midnightmessenger.signalpilot

/**
 * ONE cell of the operator console's `cells` array.
 */
class OperatorCell(
    val id: String,
    val name: String?,
    val linkedAt: Long,
    val known: Boolean,
    val online: Boolean,
    val probation: Boolean,
    val probationEndsAt: Long?,
    val uptimeHours: OperatorUptime,
    val certified: Boolean
)
