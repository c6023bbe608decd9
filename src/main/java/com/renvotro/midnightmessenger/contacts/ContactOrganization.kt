/*
 * Holds a contact's company, department and title; label joins only the non-blank parts, so ("A",
 * "", "B") gives "A · B".
 */
package com.renvotro.midnightmessenger.contacts

class ContactOrganization(
    val company: String,
    val department: String,
    val title: String,
) {
    val label: String
        get() = listOf(company, department, title)
            .filter(String::isNotBlank)
            .joinToString(" · ")

    override fun toString(): String = "ContactOrganization(redacted)"
}
