/*
 * Exposes the activity's bind method as a plain function over a WebView, tied to that activity
 * instance.
 */
package com.renvotro.midnightmessenger.wallet

import android.webkit.WebView

fun runtimeViewBinder(activity: MidnightTestWalletActivity): (WebView) -> Unit = activity::bind
