/*
 * The four pages of the easy wallet: home, send, receive and guide.
 */
package com.renvotro.midnightmessenger.wallet

enum class EasyPage { HOME, SEND, RECEIVE, GUIDE }
