/*
 * Opens the pending access with the cipher at the current elapsed time and stores the identity in
 * candidate.
 */
package com.renvotro.midnightmessenger.wallet

import javax.crypto.Cipher
import kotlin.jvm.internal.Ref

internal fun CardanoPreprodWalletActivity.openCandidate(
    candidate: Ref.ObjectRef<CardanoPreprodIdentity>,
    pending: CardanoPreprodAccess,
    cipher: Cipher
) {
    candidate.element = pending.open(cipher, environment.elapsed())
}
