package com.renvotro.midnightmessenger.signal

import android.net.Uri
import com.renvotro.midnightmessenger.signalpilot.OperatorStatus

/**
 * The app's own links read from QR codes and pasted text: a Loft (cell) activation code and a
 * payment recipient. Both carry their fields as `key=value` pairs after `#` (or `?`).
 */
object MidnightSelectLinks {

    /** A Loft shown on its own screen: the cell's id and the one-time pairing secret. */
    data class CellActivation(val cellId: String, val secret: String)

    /** A wallet address someone shows to be paid at. */
    data class Recipient(val chain: String, val network: String, val address: String, val username: String?)

    private const val SCHEME = "midnightselect"
    private val SCHEMES = setOf(SCHEME, "relaypoint")
    private val HOSTS = setOf("loftnet.example", "harborchat.example", "relaypoint.example", "lantern.example", "messenger.example")
    private val CHAIN = Regex("^[a-z0-9-]{2,24}$")
    private val ADDRESS = Regex("^[A-Za-z0-9_]{8,160}$")
    private val USERNAME = Regex("^[A-Za-z0-9_.]{2,32}$")

    /** The fields of [raw] when it is one of our links to [route] (`cell`, `pay`), else null. */
    private fun fields(raw: String?, route: String): Map<String, String>? {
        val text = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val uri = runCatching { Uri.parse(text) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        val ours = when (scheme) {
            in SCHEMES -> uri.host.equals(route, ignoreCase = true)
            "https" -> uri.host?.lowercase()?.removePrefix("www.") in HOSTS &&
                uri.path?.trimEnd('/').equals("/$route", ignoreCase = true)
            else -> false
        }
        if (!ours) return null
        val pairs = listOfNotNull(uri.encodedFragment, uri.encodedQuery)
            .flatMap { it.split('&') }
            .mapNotNull { part ->
                val eq = part.indexOf('=')
                if (eq <= 0) null else Uri.decode(part.substring(0, eq)) to Uri.decode(part.substring(eq + 1))
            }
        return pairs.toMap()
    }

    /** A Loft activation code, or null when [raw] is not one or is damaged. */
    fun parseCell(raw: String?): CellActivation? {
        val f = fields(raw, "cell") ?: return null
        val id = f["c"]?.lowercase() ?: return null
        val secret = f["k"] ?: return null
        if (!OperatorStatus.CELL_ID.matches(id) || !OperatorStatus.PAIRING_SECRET.matches(secret)) return null
        return CellActivation(id, secret)
    }

    /** A payment recipient code; the failure carries the words to show. */
    fun parseRecipient(raw: String?): Result<Recipient> {
        val f = fields(raw, "pay") ?: return Result.failure(IllegalArgumentException("That isn't a payment code."))
        val chain = f["chain"]?.lowercase()
        val network = f["net"]?.lowercase()
        val address = f["to"]
        if (chain == null || network == null || address == null ||
            !CHAIN.matches(chain) || !CHAIN.matches(network) || !ADDRESS.matches(address)
        ) return Result.failure(IllegalArgumentException("This payment code looks damaged or cut off."))
        val username = f["u"]?.removePrefix("@")?.takeIf { USERNAME.matches(it) }
        return Result.success(Recipient(chain, network, address, username))
    }
}
