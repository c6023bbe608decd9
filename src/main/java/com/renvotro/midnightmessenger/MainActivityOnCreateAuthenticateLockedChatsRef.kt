/*
 * Wraps the activity's locked-chat authentication as a plain two-callback function value.
 */
package com.renvotro.midnightmessenger

/** Bound reference to [MainActivity.authenticateLockedChats]. */
internal class MainActivityOnCreateAuthenticateLockedChatsRef(
    private val activity: MainActivity,
) : ((() -> Unit), (() -> Unit)) -> Unit {
    /**
     * Callbacks are forwarded in the same order.
     */
    override fun invoke(onSuccess: () -> Unit, onFail: () -> Unit) =
        activity.authenticateLockedChats(onSuccess, onFail)
}
