/*
 * Only OFFICIAL_WALLET_SDK lets the dashboard show a network and a freshness time.
 */
package com.renvotro.midnightmessenger.wallet

enum class WalletDataOrigin { NONE, OFFICIAL_WALLET_SDK }
