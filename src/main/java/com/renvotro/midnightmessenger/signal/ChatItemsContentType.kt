/*
 * Adapts a per-item content-type function into an index-based one that reads items[p1] first.
 */
package com.renvotro.midnightmessenger.signal

class ChatItemsContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) :
            Function1<Int, Any?> {
            override fun invoke(p1: Int): Any? =
                contentType(items[p1])
        }
