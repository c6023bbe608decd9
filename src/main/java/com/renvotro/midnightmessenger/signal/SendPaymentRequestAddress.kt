package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.wallet.MidnightTestWalletStore
import org.json.JSONObject

/** The wallet address stored under key, or null when there are no addresses
 * or they cannot be read. */
internal suspend fun sendPaymentRequestAddress(context: Context, key: String): String? =
	runCatching {
		// No stored addresses returns null at once; bad JSON or a missing key throws and ends up
		// null.
		JSONObject(MidnightTestWalletStore(context).addresses() ?: return null).getString(key)
	}.getOrNull()
