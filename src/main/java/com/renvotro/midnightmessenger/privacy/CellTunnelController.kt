package com.renvotro.midnightmessenger.privacy

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.core.content.edit

import com.renvotro.midnightmessenger.signal.loftName
import com.renvotro.midnightmessenger.signalpilot.CellTunnelPlan
import com.renvotro.midnightmessenger.signalpilot.CellTunnelProxy
import com.renvotro.midnightmessenger.signalpilot.RelayClient
import com.renvotro.midnightmessenger.signalpilot.RelayException
import com.renvotro.midnightmessenger.signalpilot.RelayRoute

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Hide-my-IP transport: relay traffic goes through a local [CellTunnelProxy]
 * over a cell circuit chosen by [CellTunnelPlan].
 */
object CellTunnelController {
    private const val TAG = "CellTunnel"
    private const val PREFS = "cell_tunnel"
    private const val CELLS_JSON = "cells_json"
    private const val FETCHED_AT = "fetched_at"
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, which is six hours.
     */
    private const val REFRESH_MS = 6 * 60 * 60L * 1000L

    /**
     * The route's lambdas read this from network threads, so it is volatile.
     */
    @Volatile var active = false
        private set
    @Volatile private var installed = false
    /** The circuit the proxy extends through; null ↔ not carrying traffic. */
    @Volatile private var plan: CellTunnelPlan.Plan? = null
    @Volatile private var proxy: CellTunnelProxy? = null
    /** Entries that failed to carry a connection since the last reset;
     *  choose() is told to route around them. */
    private val failed = mutableSetOf<String>()
    /** Application context, set by install(). */
    private lateinit var app: Context

    private val mutableCells = MutableStateFlow<List<CellTunnelPlan.Cell>>(emptyList())
    val cells: StateFlow<List<CellTunnelPlan.Cell>> = mutableCells

    private val mutableStatus = MutableStateFlow<CellTunnelStatus>(CellTunnelStatus.Off)
    val status: StateFlow<CellTunnelStatus> = mutableStatus

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The relay route: hides the IP while active, through the proxy's port
     *  once a plan exists. */
    val route: RelayRoute = RelayRoute.hideIp({ active }, { if (plan != null) proxy?.port else null })

    /** The relay the tunnel carries traffic to. */
    private val relayUrl: String get() = "https://relay.example"

    /**
     * Idempotent: restores the cached inventory, turns the route on when
     * [on] is set, and kicks a background cells fetch when the cache is
     * stale.
     */
    @Synchronized
    fun install(context: Context, on: Boolean) {
        if (installed) return
        app = context.applicationContext
        // A missing or unreadable cache starts as an empty inventory.
        mutableCells.value = CellTunnelPlan.parse(prefs().getString(CELLS_JSON, null)) ?: emptyList()
        installed = true
        if (on) setActive(true)
        // FETCHED_AT defaults to 0, so the first install always fetches.
        if (System.currentTimeMillis() - prefs().getLong(FETCHED_AT, 0L) > REFRESH_MS) refresh()
    }

    /** True when the inventory can build at least one circuit to the relay. */
    fun usable(cells: List<CellTunnelPlan.Cell> = mutableCells.value): Boolean =
        CellTunnelPlan.usable(cells, relayUrl)

    /** Turns the route on or off. */
    @Synchronized
    internal fun setActive(on: Boolean) {
        if (on) {
            // Failures are cleared before replanning so choose() starts from every entry.
            failed.clear()
            replan()
            if (proxy == null) {
                // The proxy outlives replans and is built once. A relay that is not https on 443
                // throws here and leaves it null.
                proxy = runCatching { newProxy() }
                    .onFailure { Log.w(TAG, "proxy ${it.javaClass.simpleName}") }
                    .getOrNull()
            }
            active = true
            // This overrides the status replan() just set, because without a proxy no circuit can
            // carry traffic.
            if (proxy == null) mutableStatus.value = CellTunnelStatus.Failed("Couldn't start the private route on this phone.")
            refresh()
        } else {
            active = false
            // The plan is cleared before the proxy closes, so the route and the proxy's route
            // lambda both yield null.
            plan = null
            proxy?.let { runCatching { it.close() } }
            proxy = null
            mutableStatus.value = CellTunnelStatus.Off
        }
    }

    /** A fresh pick with every failure forgotten. */
    @Synchronized
    fun retry() {
        if (!active) return
        failed.clear()
        replan()
        refresh()
    }

    fun refresh() {
        if (!installed) return
        scope.launch {
            // Any fetch failure keeps the cached inventory and the current circuit.
            val raw = try {
                RelayClient(relayUrl, null).tunnelCellsJson()
            } catch (e: RelayException) {
                return@launch
            } catch (e: Exception) {
                return@launch
            }
            // The raw text is cached only after it parses, so the cache always holds readable
            // JSON.
            val fresh = CellTunnelPlan.parse(raw) ?: return@launch // never cache what we could not read
            prefs().edit {
                putString(CELLS_JSON, raw)
                putLong(FETCHED_AT, System.currentTimeMillis())
            }
            mutableCells.value = fresh
            // setActive, retry and onResult change plan and failed under this same lock.
            synchronized(this@CellTunnelController) {
                // No circuit yet, or one that vanished from the inventory?
                // Re-plan.
                val current = plan
                // A still-listed entry and home keep the current circuit. Otherwise every refresh
                // would reshuffle it.
                if (active && (current == null ||
                        fresh.none { c -> c.id == current.entry.id } ||
                        fresh.none { c -> c.id == current.home.id })
                ) {
                    replan()
                }
            }
        }
    }

    /** Picks a circuit and flips the status accordingly. */
    private fun replan() {
        val next = CellTunnelPlan.choose(mutableCells.value, relayUrl, avoid = failed)
        plan = next
        // A new circuit stays unconfirmed until a connection through it succeeds.
        mutableStatus.value = next?.let { CellTunnelStatus.On(entryName(it.entry), confirmed = false) }
            ?: CellTunnelStatus.NeedsCell
    }

    private fun newProxy(): CellTunnelProxy =
        CellTunnelProxy(
            allowedAuthority = CellTunnelProxy.authorityFor(relayUrl)
                ?: error("relay must be https on 443"),
            entry = { plan?.let { CellTunnelProxy.Entry(it.entry.host, it.entry.port, it.home.id) } },
            onResult = { entry, ok -> onResult(entry, ok) },
        )

    /** A connection came back through the given circuit. A success confirms
     *  the route; a failure marks the entry as failed and re-plans, or
     *  reports the failure once every entry has failed. */
    @Synchronized
    private fun onResult(used: CellTunnelProxy.Entry?, ok: Boolean) {
        if (!active) return
        val current = plan ?: return
        // Results from an entry replaced since the connection began are ignored.
        if (used?.host != current.entry.host) return
        if (ok) {
            val on = mutableStatus.value as? CellTunnelStatus.On
            // The status is written only on the first success, not on every connection.
            if (on == null || !on.confirmed) {
                mutableStatus.value = CellTunnelStatus.On(entryName(current.entry), true)
            }
            return
        }
        failed.add(current.entry.id)
        // Once every usable entry has failed, the plan is kept and retry() starts over.
        if (CellTunnelPlan.entries(mutableCells.value, relayUrl).all { it.id in failed }) {
            mutableStatus.value = CellTunnelStatus.Failed("The entry ${entryName(current.entry)} didn't carry the connection. Messages wait; try again.")
            return
        }
        replan()
    }

    /** The entry's loft name. */
    fun entryName(cell: CellTunnelPlan.Cell): String = loftName(cell.id)

    /** The current entry's cell id, or null when the route is not active
     *  or has no plan. */
    fun entryCellId(): String? = if (active) plan?.entry?.id else null

    private fun prefs(): SharedPreferences = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
