/*
 * Lets code that accepts a plain () -> Unit start the SMS role request.
 */
package com.renvotro.midnightmessenger

/**
 * Function-reference adapter that calls [MainActivity.requestSmsRole].
 */
internal class RequestSmsRoleCallback(
    private val activity: MainActivity,
) : () -> Unit {
    /**
     * Nothing guards repeat calls, so each invocation requests the role again.
     */
    override fun invoke() {
        activity.requestSmsRole()
    }
}
