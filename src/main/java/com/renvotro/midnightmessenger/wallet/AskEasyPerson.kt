/*
 * Sends a payment request to a contact and stores the outcome text on the activity.
 */
package com.renvotro.midnightmessenger.wallet

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signal.SignalMessaging
import java.math.BigInteger

internal suspend fun askEasyPerson(
    activity: MidnightTestWalletActivity,
    person: EasyPerson,
    amount: BigInteger?,
) {
    val failure = SignalMessaging.sendPaymentRequest(
        activity.applicationContext,
        person.id,
        amount?.toString(),
    )
    // A null result means the request succeeded, so a confirmation naming the person is shown
    // instead.
    activity.easyAskMessage = failure
        ?: activity.getString(R.string.wal_easy_ask_sent, person.name)
}
