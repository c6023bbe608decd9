/*
 * Adapts a key function of index and greeting into the lazy list's index-only key lambda by
 * looking up items[index].
 */
package com.renvotro.midnightmessenger.i18n

internal class LanguageWheelItemKey(
    private val key: (Int, GreetingWall.Greeting) -> Any,
    private val items: List<GreetingWall.Greeting>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
