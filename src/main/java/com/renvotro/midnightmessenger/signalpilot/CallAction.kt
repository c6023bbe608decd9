/*
 * Names the call actions as a fixed set of ten enum constants.
 */
package com.renvotro.midnightmessenger.signalpilot

enum class CallAction {
    OFFER, ACCEPT, DECLINE, END, REACT, RINGING,
    VIDEO_ASK,
    VIDEO_YES,
    VIDEO_NO,
    WATCH,
}
