package com.renvotro.midnightmessenger.wallet

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.renvotro.midnightmessenger.host.AppRunner
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** The verified-core credential: the bundled deployment record, the held credential and DID keys kept sealed. */
@RunWith(AppRunner::class)
class VerifiedCoreTest {
    @Test
    fun undeployedCoreRoutesToVerificationAndKeepsTheCredentialSealed() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The bundled record is not deployed yet, so the chat row never offers a proof.
        val deployed = VerifiedCore.deployment(context) != null
        assertEquals(false, deployed)
        assertEquals(VerifiedCore.Route.GET_VERIFIED, VerifiedCore.route(deployed, credential = true, zkPassportAdult = false))
        assertEquals(VerifiedCore.Route.ZKPASSPORT, VerifiedCore.route(deployed, credential = false, zkPassportAdult = true))

        val store = MidnightTestWalletStore(context)
        assertNull(store.credential())
        store.saveCredential("""{"credential":1}""")
        val keys = store.didKeys()
        val reopened = MidnightTestWalletStore(context)
        assertEquals("""{"credential":1}""", reopened.credential())
        assertArrayEquals(keys, reopened.didKeys())
        assertEquals(96, keys.size)
    }
}
