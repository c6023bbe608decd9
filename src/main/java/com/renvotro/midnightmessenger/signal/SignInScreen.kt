package com.renvotro.midnightmessenger.signal

/**
 * Which panel of the sign-in screen is showing — the states the sign-in handlers move through.
 */
internal enum class SignInScreen { USERNAME, METHODS, EMAIL_ADDRESS, EMAIL_CODE, RECOVERY, PASSWORD, SECOND_STEP, BACK_IN }
