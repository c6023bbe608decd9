package com.renvotro.midnightmessenger.signalpilot

/** The call actions that switch video. */
val VIDEO_SWITCH = setOf(CallAction.VIDEO_ASK, CallAction.VIDEO_YES, CallAction.VIDEO_NO)
