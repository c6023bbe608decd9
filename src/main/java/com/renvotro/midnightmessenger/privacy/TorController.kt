package com.renvotro.midnightmessenger.privacy

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.IBinder
import android.os.SystemClock
import android.util.Log

import com.renvotro.midnightmessenger.signalpilot.RelayRoute

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first

import org.torproject.jni.TorService

/**
 * The single authority over whether Hide IP routes through Tor, and over Tor's
 * connection lifecycle. One object, because the tunnel is a single device-wide
 * thing.
 *
 * While Hide IP is off, nothing binds to Tor. While it is on, Tor runs as a
 * service inside this process and is bound, not started.
 *
 * Everything else holds a reference to this object and routes through it; nothing
 * instantiates its own tunnel or polls Tor itself.
 */
object TorController {
  private const val PREFS = "hide_my_ip"
  private const val ENABLED = "enabled"
  private const val BOOTSTRAP_TIMEOUT_MS = 180_000L

  /** How long Tor may report no progress at all before it counts as not answering. */
  private const val NO_ANSWER_TIMEOUT_MS = 30_000L

  private val mutableStatus = MutableStateFlow<TorStatus>(TorStatus.Off)
  val status: StateFlow<TorStatus> = mutableStatus

  private val mutableEnabled = MutableStateFlow(false)
  val enabled: StateFlow<Boolean> = mutableEnabled

  @Volatile private var tunnelPort: Int? = null
  @Volatile private var hideIpOn: Boolean = false
  @Volatile private var installed = false

  /** The relay route used while Hide IP goes through Tor. */
  val route = RelayRoute.hideIp({ hideIpOn }, { tunnelPort })

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

  // Every start is tagged with a generation, and callbacks or samples from an
  // older one are ignored.
  private var generation = 0
  private var connection: ServiceConnection? = null
  private var poller: Job? = null
  @Volatile private var service: TorService? = null

  /** The live tunnel's port, but only while Tor is connected. */
  fun connectedPort(): Int? = (status.value as? TorStatus.Connected)?.tunnelPort

  /** Wire up the network-to-route mapping. Safe to call repeatedly. */
  fun install(context: Context) {
    // Fast path without locking; installed is volatile and set only after the wiring below is
    // done.
    if (installed) return
    synchronized(this) {
      if (installed) return
      val app = context.applicationContext
      LoftHopSetting.install(app)
      val mode = HideIp.load(app)
      hideIpOn = mode == HideIpMode.TOR
      mutableEnabled.value = hideIpOn
      CellTunnelController.install(app, mode == HideIpMode.CELLS)
      // Chosen on each call, so switching the cell tunnel on or off takes effect without
      // reinstalling.
      RelayRoute.default = RelayRoute {
        (if (CellTunnelController.active) CellTunnelController.route else route).proxy()
      }
      installed = true
      if (hideIpOn) {
        mutableStatus.value = TorStatus.Connecting(0, null)
        // Tor starts only when the saved mode is TOR; the status is already Connecting so
        // observers never see Off while it starts.
        scope.launch { startNow(app) }
      }
      // The recovery watcher is launched once, here, and runs for the life of the process.
      scope.launch { recoverByItself(app) }
    }
  }

  /** Whether the user has Hide IP switched on. */
  fun isEnabled(context: Context): Boolean {
    install(context)
    return hideIpOn
  }

  internal fun setEnabled(context: Context, on: Boolean) {
    install(context)
    val app = context.applicationContext
    prefs(app).edit().putBoolean(ENABLED, on).apply()
    if (on) {
      // The port is cleared before hideIpOn turns true, so the route never pairs Hide IP with a
      // port from an earlier tunnel.
      tunnelPort = null
      // If a connection already exists, startNow returns early, so the current status is kept
      // rather than reset.
      if (connection == null) mutableStatus.value = TorStatus.Connecting(0, null)
    }
    hideIpOn = on
    mutableEnabled.value = on
    scope.launch {
      if (on) startNow(app) else stopNow(app, TorStatus.Off)
    }
  }

  /** Recover from a Failed state by running a fresh tunnel. */
  fun retry(context: Context) {
    val app = context.applicationContext
    scope.launch {
      stopNow(app, TorStatus.Connecting(0, null))
      // Leaves a pause between unbinding and binding again.
      delay(1_500)
      if (hideIpOn) startNow(app)
    }
  }

  /** Resume a dropped connection without discarding one that is already alive. */
  fun ensureStarted(context: Context) {
    install(context)
    if (!hideIpOn) return
    val app = context.applicationContext
    scope.launch {
      when {
        connection == null -> startNow(app)
        // retry launches its own coroutine, so the stop-and-restart does not block this one.
        status.value is TorStatus.Failed -> retry(app)
        else -> Unit
      }
    }
  }

  /** Suspend until Tor is up (or Hide IP is turned off), at most [timeoutMs]. */
  suspend fun awaitConnected(timeoutMs: Long): Boolean {
    if (!hideIpOn) return false
    val result = withTimeoutOrNull(timeoutMs) {
      // When Hide IP is turned off, stopNow emits Off, which ends this wait with false.
      status.first { it is TorStatus.Connected || !hideIpOn }
    }
    return result is TorStatus.Connected
  }

  private fun startNow(app: Context) {
    if (!hideIpOn || connection != null) return
    // Raising the generation makes callbacks and samples from any earlier tunnel be ignored.
    val myGeneration = ++generation
    tunnelPort = null
    mutableStatus.value = TorStatus.Connecting(0, null)

    val conn = object : ServiceConnection {
      override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        if (myGeneration != generation) return
        service = (binder as? TorService.LocalBinder)?.getService()
      }

      override fun onServiceDisconnected(name: ComponentName) {
        if (myGeneration != generation) return
        service = null
        tunnelPort = null
        if (hideIpOn) mutableStatus.value = TorStatus.Failed("Tor stopped. Try again.")
      }
    }
    // Set before binding, so a second startNow during the bind returns early instead of binding
    // twice.
    connection = conn
    // A throwing bindService is treated like a refused bind.
    val bound = runCatching {
      app.bindService(Intent(app, TorService::class.java), conn, Context.BIND_AUTO_CREATE)
    }.getOrDefault(false)
    if (!bound) {
      // Cleared so a later start or retry can bind again.
      connection = null
      mutableStatus.value = TorStatus.Failed("Tor couldn't start on this phone.")
      return
    }

    poller = scope.launch { poll(myGeneration) }
  }

  private fun stopNow(app: Context, next: TorStatus) {
    // This ends the running poll loop and makes pending service callbacks stale.
    generation++
    poller?.cancel()
    poller = null
    tunnelPort = null
    service = null
    connection?.let { runCatching { app.unbindService(it) } }
    connection = null
    mutableStatus.value = next
  }

  private suspend fun poll(myGeneration: Int) {
    /**
     * When Tor last reported any progress, or, before the first report, when
     * it started. Distinct from [startedAt]: that one measures "have we been
     * trying too long", this one measures "has it gone quiet".
     */
    var lastPhaseAt = SystemClock.elapsedRealtime()
    val startedAt = lastPhaseAt
    while (scope.isActive && myGeneration == generation) {
      val svc = service
      val raw = if (svc != null) {
        // Runs on the IO dispatcher; a failing query reads as no report.
        withContext(Dispatchers.IO) { runCatching { svc.getInfo("status/bootstrap-phase") }.getOrNull() }
      } else null

      // If we were stopped, or started again, while reading on the background
      // thread, this sample describes a tunnel that has already been abandoned.
      if (myGeneration != generation) return

      val now = SystemClock.elapsedRealtime()
      val read = TorBootstrap.parse(raw)

      /** Only a port in the valid range counts. */
      val tunnelPort = (svc?.httpTunnelPort)?.takeIf { it in 1..65535 }

      if (read != null) {
        lastPhaseAt = now
      }

      when {
        // Connected needs both full bootstrap and a valid port; 100% without a port leaves the
        // status as it was.
        read != null && read.percent >= 100 && tunnelPort != null -> {
          // Log the transition once, not every tick.
          if (status.value !is TorStatus.Connected) Log.i(TAG, "connected")
          this.tunnelPort = tunnelPort
          mutableStatus.value = TorStatus.Connected(tunnelPort)
        }
        // Silence counts as failure only after 30 seconds without any report since start or the
        // last report.
        read == null && now - lastPhaseAt > NO_ANSWER_TIMEOUT_MS -> {
          // Tor is not reporting at all; without this the silence would read as progress.
          this.tunnelPort = null
          mutableStatus.value = TorStatus.Failed("Tor isn't answering. Try again.")
        }
        read != null && read.percent < 100 -> {
          this.tunnelPort = null
          // Measured from start, not from the last report: steady progress still fails after 180
          // seconds.
          mutableStatus.value = if (now - startedAt > BOOTSTRAP_TIMEOUT_MS) {
            TorStatus.Failed("Couldn't reach the Tor network. Check your connection, then try again.")
          } else {
            TorStatus.Connecting(read.percent, read.summary)
          }
        }
        else -> Unit
      }

      // Polls every 5 seconds while connected and every half second otherwise.
      delay(if (status.value is TorStatus.Connected) 5_000 else 500)
    }
  }

  private suspend fun recoverByItself(app: Context) {
    var attempt = 0
    // collectLatest cancels a pending delay when the status changes, so only a Failed state that
    // lasts the whole delay triggers a retry.
    status.collectLatest { current ->
      if (current is TorStatus.Connected) {
        // Only a successful connection resets the backoff; repeated failures keep lengthening it.
        attempt = 0
        return@collectLatest
      }
      if (current !is TorStatus.Failed) return@collectLatest
      delay(TorRecovery.delayMs(attempt))
      attempt++
      if (hideIpOn && mutableStatus.value is TorStatus.Failed) retry(app)
    }
  }

  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  private const val TAG = "TorController"
}
