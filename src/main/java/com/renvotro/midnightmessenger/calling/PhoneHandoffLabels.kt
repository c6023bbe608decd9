/*
 * Cleans an app label by dropping control and format characters and trimming. It falls back to
 * "phone app" when the result is empty or longer than 48 characters.
 */
package com.renvotro.midnightmessenger.calling

internal object PhoneHandoffLabels {
    fun clean(label: String?): String =
        label.orEmpty()
            .filterNot { it.isISOControl() || it.category == CharCategory.FORMAT }
            .trim()
            .takeIf { it.isNotEmpty() && it.length <= 48 }
            ?: "phone app"
}
