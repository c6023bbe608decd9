package com.renvotro.midnightmessenger.signalpilot

/** Passes mesh vaccine hashes on to [SignalAccount.rememberMeshVaccine]. */
internal class RememberMeshVaccineRef(private val receiver: SignalAccount) : (ByteArray, ByteArray) -> Unit {
    /**
     * Both arrays are passed on in the same order; nothing is checked first.
     */
    override fun invoke(p0: ByteArray, p1: ByteArray) {
        receiver.rememberMeshVaccine(p0, p1)
    }
}
