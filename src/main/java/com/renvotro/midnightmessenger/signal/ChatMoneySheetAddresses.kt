package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.wallet.MidnightTestWalletStore
import org.json.JSONObject

// ChatMoneySheet's addresses() lookup; null when missing or unparsable.
internal fun chatMoneySheetAddresses(context: Context): JSONObject? = runCatching {
    // A null store value yields null, and a malformed string throws inside runCatching, which also
    // gives null.
    val raw = MidnightTestWalletStore(context).addresses()
    raw?.let { JSONObject(it) }
}.getOrNull()
