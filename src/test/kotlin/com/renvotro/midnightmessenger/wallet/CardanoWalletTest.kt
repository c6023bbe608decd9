package com.renvotro.midnightmessenger.wallet

import com.renvotro.midnightmessenger.host.AppRunner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL

/**
 * The Cardano wallets as their screens run them: a wallet made from new recovery words (the
 * backup check passed), its public identity derived, and its balance read from Koios (the
 * stand-in the test host starts, funded here).
 */
@RunWith(AppRunner::class)
class CardanoWalletTest {
    private val usdcx = "1f3aec8bfe7ea4fe14c5f121e2a92e301afe414147860d557cac7e345553444378"

    /** A new wallet whose backup check was passed, as the setup screen makes it. */
    private fun newIdentity(): CardanoLocalIdentity {
        val session = CardanoRecoverySession.create()
        val words = (0 until 24).map { session.word(it) }
        assertFalse(session.confirm(session.challenge.map { charArrayOf('x') }))
        assertTrue(session.confirm(session.challenge.map { words[it] }))
        return session.consume { CardanoKeyOperations.publicAccount(VaultSecret(it.copyOf())) }
            .also { assertTrue(it.matchesBackup(words)) }
    }

    private fun fund(net: String, address: String, lovelace: Long, assets: Map<String, Long> = emptyMap()) {
        val origin = System.getProperty("midnight.koios.$net")!!.substringBefore("/$net/")
        val connection = URL("$origin/_stub/$net/fund").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use {
            it.write(JSONObject().put("address", address).put("lovelace", "$lovelace")
                .put("assets", JSONObject(assets.mapValues { (_, v) -> "$v" })).toString().toByteArray())
        }
        assertEquals(200, connection.responseCode)
        connection.disconnect()
    }

    @Test
    fun mainnetWalletReadsItsFundedBalanceFromKoios() {
        val identity = newIdentity()
        val addresses = identity.initialAddresses()
        fund("mainnet", addresses[0], 3_000_000, mapOf(usdcx to 25_000_000))
        fund("mainnet", addresses[0], 2_000_000)
        val snapshot = CardanoNetworkRead().use { it.check(addresses, System.currentTimeMillis()) { true } }
        assertEquals(BigInteger.valueOf(5_000_000), snapshot.ada)
        assertEquals(BigInteger.valueOf(25_000_000), snapshot.usdcx)
        assertEquals(2, snapshot.outputs)
        // Koios has no row for the unused second address, so the read is not a whole balance.
        assertFalse(snapshot.complete)
    }

    @Test
    fun preprodTestWalletFindsItsUsedAddressesWithKoios() {
        val identity = CardanoPreprodIdentity(newIdentity())
        val receiving = identity.discoveryAddresses(0, 3, 1)
        fund("preprod", receiving[0], 10_000_000)
        val found = CardanoPreprodRecoveryDiscovery().use { it.discover(identity::discoveryAddresses, { true }) }
        assertEquals(BigInteger.valueOf(10_000_000), found.snapshot.ada)
        assertEquals(24, found.receivingKeys)
        assertEquals(20, found.changeKeys)
    }
}
