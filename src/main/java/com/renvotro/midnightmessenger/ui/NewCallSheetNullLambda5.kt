/*
 * A function object that always returns null, whatever argument it receives.
 */
package com.renvotro.midnightmessenger.ui

object NewCallSheetNullLambda5 : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
