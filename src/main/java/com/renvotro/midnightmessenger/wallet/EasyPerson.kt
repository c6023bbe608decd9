/*
 * A contact with an id, a display name and an address that may be absent.
 */
package com.renvotro.midnightmessenger.wallet

class EasyPerson(val id: String, val name: String, val address: String?)
