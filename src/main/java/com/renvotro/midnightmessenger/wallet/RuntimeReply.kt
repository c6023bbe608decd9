/*
 * Answers an incoming JSON message through SponsorProxy, using the sponsor home taken from
 * SignalMessaging.
 */
package com.renvotro.midnightmessenger.wallet

import com.renvotro.midnightmessenger.signal.SignalMessaging
import org.json.JSONObject

suspend fun runtimeReply(message: JSONObject, activity: MidnightTestWalletActivity): JSONObject {
    // This one home value feeds both the sponsor lookup and the answer.
    val home = SignalMessaging.sponsorHome()
    return SponsorProxy.answer(message, SponsorGate.sponsors(activity.sponsorGate, home), home)
}
