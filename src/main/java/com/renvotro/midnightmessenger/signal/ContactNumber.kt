/*
 * Immutable holder pairing a contact key with a name and number, without any validation.
 */
package com.renvotro.midnightmessenger.signal

class ContactNumber(val key: String, val name: String, val number: String)
