/*
 * Supplies the lazy list's content type for each wheel row, and returns null for every index.
 */
package com.renvotro.midnightmessenger.i18n

internal class LanguageWheelContentType(
    private val items: List<GreetingWall.Greeting>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
