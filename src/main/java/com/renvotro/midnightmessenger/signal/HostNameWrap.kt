package com.renvotro.midnightmessenger.signal

/**
 * How a two-part host name wraps when it does not fit on one line.
 */
 enum class HostNameWrap {
  /** The community part goes on the line below. */
  COMMUNITY_BELOW,

  /** The tail of the name goes on the line below. */
  TAIL_BELOW,
}
