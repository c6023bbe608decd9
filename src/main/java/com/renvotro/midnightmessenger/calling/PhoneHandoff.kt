/*
 * Bundles a number with its target component and label; toString hides all three from logs.
 */
package com.renvotro.midnightmessenger.calling

import android.content.ComponentName

class PhoneHandoff(
    val number: String,
    val component: ComponentName,
    val appLabel: String,
) {
    override fun toString(): String = "PhoneHandoff(redacted)"
}
