package com.renvotro.midnightmessenger.signal

// Content type for list items: none is given, so every item maps to null.
object ChatItemsNoType : Function1<Any?, Nothing?> {
            /**
             * Returning Nothing? lets the compiler prove null is the only result.
             */
            override fun invoke(p1: Any?): Nothing? = null
        }
