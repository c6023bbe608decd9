/*
 * Maps wallet home actions to screen sections and lists the asset rows to display. The test-dollar
 * deployment flag drives both testDollarSection and rows. Passing the same value to both keeps the
 * sections and rows consistent.
 */
package com.renvotro.midnightmessenger.wallet

object WalletHome {
    enum class Action { SEND, RECEIVE, SCAN }
    enum class Section { PAY, RECEIVE, TEST_DOLLAR_SEND, TEST_DOLLAR_RECEIVE }
    enum class Asset { NIGHT, DUST, TEST_DOLLAR, SHIELD_USD }
    enum class Status { TEST_NETWORK, FEES_ONLY, NOT_DEPLOYED, COMING }
    enum class Note { NONE, DUST_NOT_SENDABLE, TEST_DOLLAR_NOT_DEPLOYED, SHIELD_USD_COMING }
    data class Row(val asset: Asset, val status: Status, val showsBalance: Boolean,
        val privateSplit: Boolean, val ownButtons: Boolean, val buttonsEnabled: Boolean, val note: Note)

    /**
     * Scan also lands on the pay section, and opensScanner is what tells it apart from send.
     */
    fun section(action: Action): Section = when (action) {
        Action.RECEIVE -> Section.RECEIVE
        Action.SEND, Action.SCAN -> Section.PAY
    }
    fun opensScanner(action: Action): Boolean = action == Action.SCAN
    /**
     * Returns null while not deployed, so no test-dollar section can open.
     */
    fun testDollarSection(send: Boolean, deployed: Boolean): Section? =
        if (!deployed) null else if (send) Section.TEST_DOLLAR_SEND else Section.TEST_DOLLAR_RECEIVE
    /**
     * Only the test-dollar receive section starts in private mode.
     */
    fun receiveStartsPrivate(section: Section): Boolean = section == Section.TEST_DOLLAR_RECEIVE

    /**
     * The row order is fixed: NIGHT, DUST, TEST_DOLLAR, SHIELD_USD. Only TEST_DOLLAR gets its own
     * buttons. Those buttons, its balance and its private split are enabled only when it is
     * deployed.
     */
    fun rows(testDollarDeployed: Boolean): List<Row> = listOf(
        Row(Asset.NIGHT, Status.TEST_NETWORK, true, false, false, false, Note.NONE),
        Row(Asset.DUST, Status.FEES_ONLY, true, false, false, false, Note.DUST_NOT_SENDABLE),
        Row(Asset.TEST_DOLLAR, if (testDollarDeployed) Status.TEST_NETWORK else Status.NOT_DEPLOYED,
            testDollarDeployed, testDollarDeployed, true, testDollarDeployed,
            if (testDollarDeployed) Note.NONE else Note.TEST_DOLLAR_NOT_DEPLOYED),
        Row(Asset.SHIELD_USD, Status.COMING, false, false, false, false, Note.SHIELD_USD_COMING)
    )
}
