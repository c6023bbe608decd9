/*
 * The dashboard shows the selected value by its enum name.
 */
package com.renvotro.midnightmessenger.wallet

enum class WalletNetwork { LOCAL, PREVIEW, PREPROD, MAINNET }
