/*
 * Catalogues Midnight networks with their hosts, faucet and per-network wallet storage names. Only
 * PREVIEW is active, and every other entry lands in RETIRED. Address prefixes and the unshielded
 * pattern are built from the network id, so changing an id changes which addresses are accepted.
 */
package com.renvotro.midnightmessenger.wallet

object MidnightNetworkConfig {
    enum class Network(
        val id: String,
        val label: String,
        val indexerHost: String?,
        val nodeHost: String?,
        val faucet: String,
        val walletDirectory: String,
        val walletKeyAlias: String,
        val walletPurpose: String
    ) {
        PREVIEW(
            id = "preview",
            label = "Preview",
            indexerHost = "indexer.preview.midnight.network",
            nodeHost = "rpc.preview.midnight.network",
            faucet = "https://midnight-tmnight-preview.nethermind.dev/",
            walletDirectory = "midnight-preview-test-v1",
            walletKeyAlias = "midnight_select_preview_test_wallet_v1",
            walletPurpose = "midnight-select/preview-test-wallet"
        ),
        PREPROD(
            id = "preprod",
            label = "Preprod",
            indexerHost = null,
            nodeHost = null,
            faucet = "https://midnight-tmnight-preprod.nethermind.dev/",
            walletDirectory = "midnight-preprod-test-v1",
            walletKeyAlias = "midnight_select_preprod_test_wallet_v1",
            walletPurpose = "midnight-select/preprod-test-wallet"
        );

        /**
         * This is false for PREPROD, whose hosts are null, so callers can tell that it has no
         * hosted endpoints.
         */
        val hosted: Boolean
            get() = indexerHost != null && nodeHost != null

        val unshieldedPrefix: String
            get() = "mn_addr_${id}1"

        val shieldedPrefix: String
            get() = "mn_shield-addr_${id}1"

        /**
         * For id "preview" the pattern needs "mn_addr_preview1" followed by 20 to 120 characters
         * from a set that excludes 1, b, i and o.
         */
        val unshieldedAddress: Regex
            get() = Regex("^mn_addr_${id}1[02-9ac-hj-np-z]{20,120}$")
    }

    val ACTIVE: Network = Network.PREVIEW
    val RETIRED: List<Network> = Network.entries.filterNot { it == ACTIVE }
    val ALL: List<Network> = Network.entries

    /**
     * Null or unknown ids return null rather than a default network.
     */
    fun byId(id: String?): Network? =
        Network.entries.firstOrNull { it.id == id }
}
