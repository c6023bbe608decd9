package com.renvotro.midnightmessenger.wallet

/**
 * The wallet's asset catalog — the static facts about each resource: its status, its
 * privacy model and whether it can be sent.
 */
object WalletAssetCatalog {

    /** What we can honestly say about a resource right now. */
    enum class Status {
        /** Live on the public test network. */
        LIVE_TEST,

        /** A capacity that pays fees; it is not cash and cannot be sent. */
        FEE_RESOURCE,

        /** Not on the test network yet. */
        NOT_DEPLOYED,

        /** Announced, but not yet supported by the wallet. */
        PLANNED,
    }

    /**
     * Plain value type. TEST_DOLLAR_LIVE is a copy of TEST_DOLLAR with only status, note and
     * sendable changed, so both share id "tusd-ms" yet compare unequal; code keying on id sees
     * them as one asset. sendable is set per entry, not derived from status. Here every LIVE_TEST
     * entry is sendable and every other entry is not, so a new entry must keep the two fields in
     * step by hand.
     */
    data class Asset(
        val id: String,
        /** Ticker shown to the user. */
        val symbol: String,
        val name: String,
        val status: Status,
        /** The asset's privacy model, as shown to the user. */
        val privacy: String,
        val note: String,
        /** Whether the asset can leave as a transfer. */
        val sendable: Boolean,
    )

    /** tNIGHT, the test network's own token. */
    val NIGHT = Asset(
        id = "night",
        symbol = "tNIGHT",
        name = "Test token",
        status = Status.LIVE_TEST,
        privacy = "Public on the ledger",
        note = "The test network's own token. Free from a test-money website; no real value. It generates DUST for fees.",
        sendable = true,
    )

    /** DUST — the fee capacity; not sendable. */
    val DUST = Asset(
        id = "dust",
        symbol = "DUST",
        name = "DUST (fee capacity)",
        status = Status.FEE_RESOURCE,
        privacy = "Not sendable",
        note = "Pays network fees. It builds up from registered tNIGHT and is used by payments; it can't be sent, bought or sold. Chatting never uses it.",
        sendable = false,
    )

    /** The test dollar while it is not deployed. */
    val TEST_DOLLAR = Asset(
        id = "tusd-ms",
        symbol = "tUSD-MS",
        name = "CarrierMSG Test Dollar",
        status = Status.NOT_DEPLOYED,
        privacy = "Shielded or unshielded",
        note = "A no-value test stablecoin for trying shielded dollar payments. Not on the test network yet (it needs the funded Treasury), so there's no balance.",
        sendable = false,
    )

    /** The test dollar once deployed: live and sendable. */
    val TEST_DOLLAR_LIVE = TEST_DOLLAR.copy(
        status = Status.LIVE_TEST,
        note = "A no-value test stablecoin for trying shielded dollar payments. Shielded by default; you can also send it public (unshielded).",
        sendable = true,
    )

    /** shieldUSD — announced, not yet supported, so it stays a faded entry. */
    val SHIELD_USD = Asset(
        id = "shieldusd",
        symbol = "shieldUSD",
        name = "shieldUSD",
        status = Status.PLANNED,
        privacy = "Shielded or unshielded",
        note = "Announced dollar stablecoin on the test network. Switches on only after its test-network contract is verified.",
        sendable = false,
    )

    /** The asset order with the test dollar not deployed. */
    val ALL = listOf(NIGHT, DUST, TEST_DOLLAR, SHIELD_USD)

    /** The test dollar entry for whether it is [deployed]. */
    fun testDollar(deployed: Boolean): Asset = if (deployed) TEST_DOLLAR_LIVE else TEST_DOLLAR

    /** The wallet's asset order. */
    fun all(testDollarDeployed: Boolean): List<Asset> = listOf(
        NIGHT,
        DUST,
        testDollar(testDollarDeployed),
        SHIELD_USD,
    )

    /** A short, plain badge label per status. */
    fun statusLabel(status: Status): String = when (status) {
        // No else branch: the when covers every Status, so adding a status fails to compile until
        // it gets a label here.
        Status.LIVE_TEST -> "Test network"
        Status.FEE_RESOURCE -> "Fees only"
        // mayShowBalance shows no balance row for this status or for PLANNED, so these labels
        // stand in for a balance.
        Status.NOT_DEPLOYED -> "Not on the test network yet"
        Status.PLANNED -> "Coming"
    }

    /**
     * Whether a balance may be shown for [asset]:
     * - [Status.LIVE_TEST] → a balance.
     * - [Status.FEE_RESOURCE] → its capacity meter (DUST).
     * - [Status.NOT_DEPLOYED] / [Status.PLANNED] → NO balance row; there is nothing to
     *   own yet.
     */
    fun mayShowBalance(asset: Asset): Boolean =
        asset.status == Status.LIVE_TEST || asset.status == Status.FEE_RESOURCE
}
