/*
 * Contact details for a quick-contact action, built from a CallPerson; toString prints none of the
 * fields.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.contacts.CallPerson

class QuickContactTarget(
    val name: String?,
    val number: String?,
    val username: String?,
    val accountId: String?,
    val photoJpeg: ByteArray? = null,
) {
    override fun toString(): String = "QuickContactTarget(redacted)"

    companion object {
        fun of(person: CallPerson): QuickContactTarget =
            QuickContactTarget(
                name = person.name.takeIf {
                    // The name is kept only if the person has a contact, an account id or a
                    // username. For example, a caller with only a name gets a null name.
                    person.contact != null || person.accountId != null || person.username != null
                },
                number = person.phones.firstOrNull()?.value,
                username = person.username,
                accountId = person.accountId,
                photoJpeg = person.photoJpeg,
            )
    }
}
