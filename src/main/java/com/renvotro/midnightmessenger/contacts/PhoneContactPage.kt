/*
 * Wraps a list of contacts with a flag named limited.
 */
package com.renvotro.midnightmessenger.contacts

class PhoneContactPage(val entries: List<PhoneContact>, val limited: Boolean)
