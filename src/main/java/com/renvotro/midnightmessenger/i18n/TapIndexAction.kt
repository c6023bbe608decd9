/*
 * Binds a row index to a one-argument tap callback, making a no-argument action.
 */
package com.renvotro.midnightmessenger.i18n

internal class TapIndexAction(
    private val onTap: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() = onTap(index)
}
