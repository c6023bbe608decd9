package com.renvotro.midnightmessenger.signal

/**
 * Maps each name through pickedName; holds no state, so one shared instance serves all callers.
 */
object PickedNameTransform : (String) -> String {
    override fun invoke(name: String): String = pickedName(name)
}
