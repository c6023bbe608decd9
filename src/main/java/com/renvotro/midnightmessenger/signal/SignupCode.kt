package com.renvotro.midnightmessenger.signal

/** Kind of one-line sign-up code: an invite or a claim code. */
enum class SignupCode { INVITE, CLAIM }
