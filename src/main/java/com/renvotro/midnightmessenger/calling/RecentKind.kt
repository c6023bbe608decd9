package com.renvotro.midnightmessenger.calling

/** What kind of call a recents row is: a private call, a carrier call,
 *  or a call handed off to the dialer. */
enum class RecentKind { PRIVATE, CARRIER, HANDOFF }
