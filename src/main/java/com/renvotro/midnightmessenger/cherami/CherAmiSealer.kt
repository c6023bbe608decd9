package com.renvotro.midnightmessenger.cherami

import com.renvotro.midnightmessenger.personalai.GcmSealer
import javax.crypto.SecretKey

/** Seals CherAmi's store under CherAmi's own purpose. */
internal class CherAmiSealer(keyProvider: () -> SecretKey) : GcmSealer(keyProvider) {
    /**
     * The only override here; the key comes from the caller's provider.
     */
    override val purpose = CherAmiStore.PURPOSE
}
