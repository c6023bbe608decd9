/*
 * Wraps one setup state and its callbacks as a no-argument function that runs back with them.
 */
package com.renvotro.midnightmessenger.signal

internal class CreateAccountFlowBackAction(
    private val state: SetupState,
    private val onClose: () -> Unit,
    private val onMove: (SetupState) -> Unit,
) : () -> Unit {
    override fun invoke() = back(state, onClose, onMove)
}
