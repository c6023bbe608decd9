/*
 * A shared callback that does nothing, for slots that need a () -> Unit.
 */
package com.renvotro.midnightmessenger

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
