/*
 * Another function object that maps a picked name to its label by delegating to pickedName.
 */
package com.renvotro.midnightmessenger.signal

object PickedNameTransform3 : (String) -> String {
    override fun invoke(name: String): String = pickedName(name)
}
