package com.renvotro.midnightmessenger.wallet

/** How far a hardware wallet model is supported for Midnight signing. */
enum class HardwareSupport { OFFICIALLY_SUPPORTED, UNSUPPORTED }

/** A hardware wallet, as far as the signing policy needs to know it. */
data class HardwareWalletDevice(val support: HardwareSupport)
