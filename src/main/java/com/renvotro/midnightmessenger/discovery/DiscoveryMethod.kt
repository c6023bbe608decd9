/*
 * Names four discovery methods, one for each lookup in PrivateContactDiscovery.
 */
package com.renvotro.midnightmessenger.discovery

enum class DiscoveryMethod { USERNAME, PHONE_NUMBER, QR_CODE, ADDRESS_BOOK }
