/*
 * Turns an index into a key by applying key to items[p1].
 */
package com.renvotro.midnightmessenger.signal

class ChatItemsKey(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
            override fun invoke(p1: Int): Any? = key(items[p1])
        }
