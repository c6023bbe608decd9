/*
 * Checks that a provider's per-address rows cover every requested address, with no silent gaps.
 * confirmUnindexed checks the rows and finds requested addresses missing from them. It then asks
 * the provider for one transaction across those addresses and returns them as history-empty only
 * if none comes back. requireComplete and requireDiscoveryComplete accept a noHistory set only if
 * it equals the requested addresses minus the indexed ones. The set that confirmUnindexed returns
 * for the same rows and addresses meets that test.
 */
package com.renvotro.midnightmessenger.wallet

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object CardanoAddressCoverage {
    class Incomplete : IllegalArgumentException("Provider address coverage incomplete")

    fun confirmUnindexed(transport: CardanoReadTransport, rows: JSONArray, requested: List<String>, now: Long, allowed: () -> Boolean): Set<String> {
        val addresses = requested.toList()
        /**
         * One to 20 addresses; an empty or longer list throws IllegalArgumentException before any
         * request is made.
         */
        require(addresses.size in 1..20)
        /**
         * The parsed snapshot is discarded; the call is made only for its effect on the rows.
         */
        CardanoNetworkRead.parseWindow(rows, addresses, now)
        /**
         * The caller's gate is checked before the network request and again after it, so a closed
         * gate throws IllegalStateException.
         */
        check(allowed())
        val indexed = (0 until rows.length()).map { rows.getJSONObject(it).getString("address") }.toSet()
        val unknown = addresses.filterNot(indexed::contains)
        /**
         * If every requested address is indexed, no request is sent.
         */
        if (unknown.isEmpty()) return emptySet()
        /**
         * For unknown addresses a and b, the body is
         * {"_addresses":["a","b"],"_after_block_height":0}.
         */
        val body = JSONObject().put("_addresses", JSONArray(unknown)).put("_after_block_height", 0).toString()
            .toByteArray(Charsets.UTF_8)
        // Any transaction for an address the provider did not index means its coverage is incomplete.
        val checked = try {
            JSONArray(transport.request("address_txs?limit=1", body, allowed))
        } finally {
            // The body bytes are zeroed whether the request returns or throws.
            body.fill(0)
        }
        check(allowed())
        if (checked.length() != 0) throw Incomplete()
        return unknown.toSet()
    }

    fun requireComplete(rows: JSONArray, requested: List<String>, noHistory: Set<String>, now: Long): CardanoAddressSnapshot =
        complete(CardanoNetworkRead.parseWindow(rows, requested, now), rows, requested, noHistory)

    fun requireDiscoveryComplete(rows: JSONArray, requested: List<String>, noHistory: Set<String>, now: Long): CardanoAddressSnapshot =
        complete(CardanoNetworkRead.parseDiscovery(rows, requested, now), rows, requested, noHistory)

    private fun complete(snapshot: CardanoAddressSnapshot, rows: JSONArray, requested: List<String>, noHistory: Set<String>): CardanoAddressSnapshot {
        val indexed = (0 until rows.length()).map { rows.getJSONObject(it).getString("address") }.toSet()
        // With requested {a,b,c} and rows for {a}, noHistory must be exactly {b,c}; {b} or {b,c,d}
        // throws Incomplete.
        if (noHistory != requested.toSet() - indexed) throw Incomplete()
        return snapshot.copy(historyEmptyAddresses = noHistory.size)
    }
}
