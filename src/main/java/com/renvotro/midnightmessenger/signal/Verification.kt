package com.renvotro.midnightmessenger.signal

// Maps a verification failure reason to the words shown to the user.
fun verificationFailureText(reason: String?): String = when (reason) {
    "already_used" -> "This passport is already used by another CarrierMSG account. One passport can verify one account."
    "expired" -> "The request expired before it was finished. Start again."
    "cancelled" -> "The check was cancelled."
    "rejected" -> "The check was declined in the ZKPassport app."
    "busy" -> "Verification is busy right now. Try again in a few minutes."
    "nationality_missing" -> "The check couldn't read the nationality. Start again without it, or try again."
    "no_unique_identifier", "wrong_identifier_type", "proof_not_verified", "gender_missing", "verify_error" ->
        "The check couldn't be completed. Nothing was saved. Try again."
    // The app reported a problem of its own, not anything about the passport.
    "app_error" -> "ZKPassport reported a problem while making the proof. Nothing was saved. Try again, and update the ZKPassport app if it keeps happening."
    "age_bracket_not_proven" -> "The check couldn't confirm the age range you picked. Make sure it's the one your age is in, then try again."
    "age_not_proven" -> "The check couldn't confirm you're 18 or older."
    "facematch_failed" -> "The face check didn't match the photo on your passport chip. Try again in good light."
    else -> "The check didn't finish. Nothing was saved. Try again."
}
