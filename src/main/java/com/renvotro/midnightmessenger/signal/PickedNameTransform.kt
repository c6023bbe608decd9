package com.renvotro.midnightmessenger.signal

/**
 * Maps each name through pickedName; holds no state, so one shared instance serves all callers.
 */
object PickedNameTransform : (String) -> String {
    override fun invoke(name: String): String = pickedName(name)
}

/** A picked account's handle ("@name") when it has one, else the name shown for it. */
internal fun pickedName(name: String): String =
    SignalMessaging.contact(name)?.username?.takeIf { it.isNotBlank() }?.let { "@$it" }
        ?: addPeopleNameOf(name)
