/*
 * Confirms that a provider's discovery rows cover every requested address. Addresses missing from
 * the rows are sent to address_txs with limit 1. An empty reply means none of them has history,
 * and they are returned as unindexed. Any reply row throws Incomplete. allowed() is rechecked
 * after parsing and after the request, and the request body is zeroed afterwards.
 */
package com.renvotro.midnightmessenger.wallet

import org.json.JSONArray
import org.json.JSONObject

object CardanoPreprodAddressCoverage {
	class Incomplete : IllegalArgumentException("Provider address coverage incomplete")

	fun confirmUnindexed(
		transport: CardanoReadTransport,
		rows: JSONArray,
		requested: List<String>,
		now: Long,
		allowed: () -> Boolean
	): Set<String> {
		val addresses = requested.toList()
		require(addresses.size in 1..20)
		CardanoNetworkRead.parsePreprodDiscovery(rows, addresses, now)
		check(allowed())
		val covered = List(rows.length()) { rows.getJSONObject(it).getString("address") }.toSet()
		val uncovered = addresses.filterNot(covered::contains)
		if (uncovered.isEmpty()) return emptySet()
		val body = JSONObject()
			.put("_addresses", JSONArray(uncovered))
			.put("_after_block_height", 0)
			.toString()
			.toByteArray(Charsets.UTF_8)
		val response = try {
			JSONArray(transport.request("address_txs?limit=1", body, allowed))
		} finally {
			body.fill(0)
		}
		check(allowed())
		if (response.length() != 0) throw Incomplete()
		return uncovered.toSet()
	}
}
