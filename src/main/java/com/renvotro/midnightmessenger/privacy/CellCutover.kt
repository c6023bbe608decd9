package com.renvotro.midnightmessenger.privacy

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.core.content.edit
import com.renvotro.midnightmessenger.signal.SignalMessaging
import com.renvotro.midnightmessenger.signal.SignalState
import com.renvotro.midnightmessenger.signalpilot.CellTunnelPlan
import com.renvotro.midnightmessenger.signalpilot.RelayClient
import com.renvotro.midnightmessenger.signalpilot.RelayException
import com.renvotro.midnightmessenger.signalpilot.SeedPlanner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * MEASURES relay-seed health and PLANS whether the app can stop relying on the
 * Elder Loft. Each known Loft is asked for its health and cell info; the PLAN
 * is only as good as those measurements.
 */
object CellCutover {

  private const val PREFS = "cell_cutover"
  private const val CACHE = "cache_v1"
  private const val TAG = "CellCutover"

  /** What the UI shows. */
  data class View(val plan: SeedPlanner.Plan, val lastRoundAt: Long?)

  private val _view = MutableStateFlow<View?>(null)
  val view: StateFlow<View?> = _view
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val probing = AtomicBoolean(false)
  @Volatile private var app: Context? = null

  /** Idempotent. Wires the cell + signal watchers. */
  fun install(context: Context) {
    if (app != null) return
    synchronized(this) {
      // Checked again under the lock so only the first caller stores the context and launches the
      // collectors.
      if (app != null) return
      app = context.applicationContext
    }
    // A change in cells is the prompt to look again.
    scope.launch { CellTunnelController.cells.collect { maybeProbe() } }
    // A Ready session enables the probe round.
    scope.launch {
      SignalMessaging.state.collect { if (it is SignalState.Ready) maybeProbe() }
    }
  }

  // --- probe round ----------------------------------------------------------

  /** Refreshes the ledger from the known seeds and cells; probes only when the
   *  session is Ready and a round is due. A round that learned nothing makes no
   *  claim and leaves the clock alone. */
  fun maybeProbe() {
    val ctx = app ?: return
    // A call that arrives while a round is running is dropped, not queued; the next cell or
    // session change triggers another try.
    if (!probing.compareAndSet(false, true)) return
    scope.launch {
      try {
        val known = SeedPlanner.SEEDS.map { it.id to it.url } +
            CellTunnelController.cells.value.map { it.id to it.url }
        val learned = SeedPlanner.learn(load(), known)
        // Rereads the stored ledger and writes only when learning changed it, avoiding needless
        // preference writes.
        if (learned != load()) save(learned)
        publish(learned)

        // Probing needs a LIVE session; without one no claim is made at all.
        if (SignalMessaging.state.value !is SignalState.Ready) return@launch
        val now = System.currentTimeMillis()
        if (!SeedPlanner.isDue(learned, now)) return@launch

        val probes = probeAll(ctx, learned.peers)
        // null = nothing could be measured -> learn nothing, keep the old
        // conclusion, try again later.
        if (probes == null) return@launch
        // A fresh timestamp is taken because probing peers one by one can take long after the due
        // check at "now".
        val applied = SeedPlanner.apply(learned, probes, System.currentTimeMillis())
        save(applied)
        publish(applied)
      } catch (e: Exception) {
        Log.w(TAG, "round ${e.javaClass.simpleName}")   // class only; URLs never logged
      } finally {
        // Runs on every exit, including the early returns and exceptions, so a failed round never
        // blocks later rounds.
        probing.set(false)
      }
    }
  }

  /** Probe every known peer's Loft, one at a time, values only in memory.
   *  null = "this could not be measured" -> the caller must NOT advance any
   *  clock or change any conclusion. */
  private fun probeAll(ctx: Context, peers: List<SeedPlanner.Peer>): List<SeedPlanner.Probe>? {
    val doNotListAt = CellTunnelPlan.hostOf("https://elder-loft.example")
    val cellsOnly = HideIp.current(ctx) == HideIpMode.CELLS
    val out = ArrayList<SeedPlanner.Probe>()
    for (peer in peers) {
      // In cells-only mode, peers on the Elder Loft's host are skipped.
      if (cellsOnly && CellTunnelPlan.hostOf(peer.url) == doNotListAt) continue
      val client = RelayClient(peer.url)
      try {
        // elapsedRealtime is monotonic, so a wall-clock change cannot distort latency; only the
        // health call is timed, not cellInfo.
        val t0 = SystemClock.elapsedRealtime()
        val healthOk = client.health()
        val latency = SystemClock.elapsedRealtime() - t0
        // No cell info = unqualified (a Loft that cannot be polled cannot
        // carry anyone).
        val cell = client.cellInfo()
        out += SeedPlanner.Probe(
          id = peer.id,
          reachable = cell != null,
          healthOk = healthOk,
          cardId = cell?.id,
          cardPublicKey = cell?.publicKey,
          rttMs = latency,
        )
      } catch (e: RelayException) {
        // Private route still connecting: the round cannot be measured.
        if (e.status == 0 && e.code == "private_route_connecting")
          // Aborts the whole round and discards probes already gathered, so a partly connected
          // route never yields a partial measurement.
          return null
        // A failed peer still counts as measured (not ok), unlike the connecting case above.
        out += SeedPlanner.Probe(peer.id, false)
      } catch (e: Exception) {
        out += SeedPlanner.Probe(peer.id, false)
      }
    }
    // A round that measured NOTHING is a round that learned NOTHING: it must not
    // stamp the clock (that would postpone the next real measurement).
    if (out.isEmpty()) return null
    return out
  }

  // --- persistence ----------------------------------------------------------

  private fun publish(cache: SeedPlanner.Cache) {
    _view.value = View(SeedPlanner.plan(cache, System.currentTimeMillis()), cache.lastRoundAt)
  }

  /**
   * Before install there is no context, so decode receives null.
   */
  private fun load(): SeedPlanner.Cache =
    SeedPlanner.decode(app?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.getString(CACHE, null))

  private fun save(cache: SeedPlanner.Cache) {
    // Before install a save is silently skipped.
    val prefs = app?.getSharedPreferences(PREFS, Context.MODE_PRIVATE) ?: return
    prefs.edit { putString(CACHE, SeedPlanner.encode(cache)) }
  }

  /** Known peers from the stored ledger. */
  fun peers(): List<SeedPlanner.Peer> = load().peers

  // --- the panel's plain-English lines --------------------------------------

  /** The panel's three plain-English lines. */
  fun lines(v: View?): List<String> {
    // The view stays null until the first round publishes.
    val p = v?.plan ?: return listOf("Healthy Lofts: checking…")
    return buildList {
      add("Healthy Lofts: ${p.qualified} of ${p.required} needed before the app stops relying on the Elder Loft")
      if (p.dropletNeeded) {
        val why = when (p.reason) {
          SeedPlanner.Reason.STALE_PROBES -> " (Lofts not checked recently)"
          SeedPlanner.Reason.CLOCK_ODD -> " (this phone's clock changed; checking again)"
          else -> " (each must stay healthy for 24 hours)"
        }
        add("Still using the Elder Loft$why")
      } else {
        add("No longer needs the Elder Loft")
      }
      // For example, 1 gives "1 other Loft", while 0 or 3 gives "Lofts".
      add("${p.healthyNow} other Loft${if (p.healthyNow == 1) "" else "s"} healthy now")
    }
  }
}
