package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.SignInApi
import com.renvotro.midnightmessenger.signalpilot.VerificationTiers

/**
 * One answer for every verification screen to read, so what an account has
 * done and what is left does not depend on which screen was opened first.
 */
data class VerificationFacts(
    val tier: VerificationTiers.Mine?,
    val email: SignInApi.EmailStatus?,
    val passkeysSupported: Boolean,
    val verifiedAdultHere: Boolean,
    /**
     * Does this account have a verified phone. Null means it is not known
     * yet, so the phone step keeps saying VERIFY until it is.
     */
    val phoneAdded: Boolean?,
    /**
     * Has this account been operator-approved. Null means not asked yet, so
     * the operator step says VERIFY.
     */
    val operatorCertified: Boolean?,
    val safetyCompared: Int,
    /** The account's sign-in methods, or null when they have not been read. */
    val methods: SignInApi.SignInMethods? = null,
    /** Did the tier read fail rather than answer. */
    val tierFailed: Boolean = false,
    /**
     * Did the email read fail rather than answer, so the card can say
     * "couldn't check" instead of "not added".
     */
    val emailFailed: Boolean = false,
) {
    /** Did either the tier read or the email read fail. */
    val checkFailed: Boolean
        get() = tierFailed || emailFailed

    /**
     * The email card: done when any source says the email is verified;
     * otherwise VERIFY when the email read failed or an email is available,
     * and UNAVAILABLE when not.
     */
    val emailState: MethodState
        get() = when {
            // Any one source saying verified is enough, since the tier, the email read and the
            // methods read can lag each other. A failed read with no answer still offers VERIFY;
            // no answer and no failure gives UNAVAILABLE.
            tier?.done("email") == true || email?.verified == true ||
                methods?.emailVerified == true -> MethodState.DONE
            else -> if ((email == null && emailFailed) || email?.available == true) MethodState.VERIFY
                else MethodState.UNAVAILABLE
        }

    /**
     * The passkey card: done when the signin step records a passkey or the
     * sign-in methods list one; otherwise it depends on whether this device
     * supports passkeys.
     */
    val passkeyState: MethodState
        get() = when {
            // Checked before device support, so a passkey added elsewhere shows DONE even where
            // this device cannot make passkeys.
            tier?.step("signin")?.passkey == true ||
                methods?.passkeys?.isNotEmpty() == true -> MethodState.DONE
            !passkeysSupported -> MethodState.UNAVAILABLE
            else -> MethodState.VERIFY
        }

    /**
     * The password card: done when the signin step records password two-step,
     * or the sign-in methods have both a password and TOTP. Without the
     * methods read there is nothing to offer.
     */
    val passwordState: MethodState
        get() = when {
            // The methods need both a password and TOTP; either one alone leaves VERIFY and sets
            // passwordHalfDone. After the first test, methods is known to be non-null.
            tier?.step("signin")?.passwordTwoStep == true ||
                (methods?.passwordSet == true && methods.totpEnabled) -> MethodState.DONE
            // Only reached when not done, so a tier record of password two-step still wins when
            // the methods were never read.
            methods == null -> MethodState.UNAVAILABLE
            else -> MethodState.VERIFY
        }

    /** The password card's second look: halfway in is not nothing. */
    val passwordHalfDone: Boolean
        get() = passwordState != MethodState.DONE &&
            (methods?.passwordSet == true || methods?.totpEnabled == true)

    /** The passport card: done by the tier's passport step or the verified-adult marker. */
    val passportState: MethodState
        get() = if (tier?.done("passport") == true || verifiedAdultHere)
            /**
             * Never UNAVAILABLE: the passport step is offered whatever the other reads returned.
             */
            MethodState.DONE else MethodState.VERIFY

    /** The phone card: done by the tier or by the phone fact. */
    val phoneState: MethodState
        get() = if (tier?.phone == true || phoneAdded == true) MethodState.DONE
            else MethodState.VERIFY

    /** The wallet step is not offered yet. */
    val walletState: MethodState
        get() = MethodState.COMING_LATER

    /** The operator card: done by the contributor step or operator approval. */
    val operatorState: MethodState
        get() = if (tier?.step("contributor")?.operator == true ||
            operatorCertified == true) MethodState.DONE else MethodState.VERIFY
}
