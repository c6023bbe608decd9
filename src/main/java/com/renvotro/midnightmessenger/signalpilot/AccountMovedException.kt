package com.renvotro.midnightmessenger.signalpilot

/**
 * The relay refused an operation with 410 "account_moved", optionally handing over a move pointer.
 * It is a RelayException so existing relay-failure handling still applies.
 */
class AccountMovedException(val pointer: CellFailover.MovePointer?) : RelayException(410, "account_moved")
