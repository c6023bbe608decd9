/*
 * Wraps the activity's sensitive-action authentication as a one-callback function value.
 */
package com.renvotro.midnightmessenger

/**
 * Bound reference to [MainActivity.authenticateSensitive].
 */
internal class MainActivityOnCreateAuthenticateSensitiveRef(
    private val activity: MainActivity,
) : (() -> Unit) -> Unit {
    /**
     * Only a success callback is forwarded.
     */
    override fun invoke(onSuccess: () -> Unit) = activity.authenticateSensitive(onSuccess)
}
