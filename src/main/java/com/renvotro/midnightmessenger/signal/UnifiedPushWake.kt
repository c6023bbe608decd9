/*
 * Keeps this app registered as a UnifiedPush connector and keeps the relay pointed at the endpoint
 * the chosen distributor hands back. register and refresh send REGISTER broadcasts, and
 * onNewEndpoint stores the returned endpoint and passes it to upload, which records the relay's
 * answer. All state lives in one private SharedPreferences file. load re-reads that file after
 * every change and publishes the result through status. Whenever a stored endpoint is dropped, the
 * relay is told to clear it by passing null.
 */
package com.renvotro.midnightmessenger.signal

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * UnifiedPush: a push app (the distributor) delivers the relay's new-message
 * wake-up to us, without message content. The distributor must be installed
 * and picked by the user.
 */
object UnifiedPushWake {
    // The protocol's action and feature strings.
    const val ACTION_REGISTER = "org.unifiedpush.android.distributor.REGISTER"
    const val ACTION_UNREGISTER = "org.unifiedpush.android.distributor.UNREGISTER"
    const val ACTION_MESSAGE_ACK = "org.unifiedpush.android.distributor.MESSAGE_ACK"
    const val ACTION_NEW_ENDPOINT = "org.unifiedpush.android.connector.NEW_ENDPOINT"
    const val ACTION_REGISTRATION_FAILED = "org.unifiedpush.android.connector.REGISTRATION_FAILED"
    const val ACTION_UNREGISTERED = "org.unifiedpush.android.connector.UNREGISTERED"
    const val ACTION_MESSAGE = "org.unifiedpush.android.connector.MESSAGE"
    private const val FEATURE_BYTES = "org.unifiedpush.android.distributor.feature.BYTES_MESSAGE"

    data class Distributor(val packageName: String, val label: String)

    /**
     * label is the text shown to the user, while name is what gets persisted under PREF_RELAY and
     * read back with valueOf, so renaming a constant orphans stored values.
     */
    enum class RelayState(val label: String) {
        NONE("Not set up"),
        WAITING("Waiting for the push app"),
        OK("On: the relay wakes this phone when mail arrives"),
        RELAY_UPDATE_PENDING(
            "Ready here. The relay update that sends these wake-ups isn't live yet, so alerts still come with the background check until it is.",
        ),
        OFF_ON_RELAY("This relay doesn't send push wake-ups. Alerts come with the background check."),
        NOT_PRIMARY("Only your main phone can receive wake-ups."),
        OFFLINE("Couldn't reach the relay yet. CarrierMSG will try again."),
        FAILED("The push app refused the request. Try again, or pick another push app."),
    }

    data class Status(val distributor: Distributor?, val relay: RelayState)

    /**
     * The file holds the distributor package, the registration token, the endpoint URL, a
     * RelayState name and the last REGISTER time in epoch milliseconds.
     */
    private const val PREFS = "unifiedpush_v1"
    private const val PREF_DISTRIBUTOR = "distributor"
    private const val PREF_TOKEN = "token"
    private const val PREF_ENDPOINT = "endpoint"
    private const val PREF_RELAY = "relay"
    private const val PREF_REGISTERED_AT = "registeredAt"

    // Re-register at most once a day.
    private const val REREGISTER_MS = 24 * 60 * 60 * 1000L

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. The scope serves the
     * non-suspending methods that must still tell the relay to clear its endpoint.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds NONE with no distributor until the first load call, and each load overwrites it.
     */
    private val mutableStatus = MutableStateFlow(Status(null, RelayState.NONE))
    val status: StateFlow<Status> = mutableStatus

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Installed push apps, found the protocol's way: the distributors are the
     *  apps that listen for the REGISTER action. */
    fun distributors(context: Context): List<Distributor> {
        val pm = context.packageManager
        // If the package query throws, the result is treated as no distributors installed.
        val resolved = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.queryBroadcastReceivers(
                    Intent(ACTION_REGISTER),
                    PackageManager.ResolveInfoFlags.of(0),
                )
            } else {
                @Suppress("DEPRECATION")
                pm.queryBroadcastReceivers(Intent(ACTION_REGISTER), 0)
            }
        }.getOrElse { emptyList() }
        // One package can declare several REGISTER receivers, hence distinct. This app is excluded
        // in case it resolves the action itself.
        return resolved.mapNotNull { it.activityInfo?.packageName }
            .distinct()
            .filterNot { it == context.packageName }
            .map { pkg ->
                val label = runCatching {
                    // An unreadable label falls back to the package name.
                    pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
                }.getOrDefault(pkg)
                Distributor(pkg, label)
            }
            .sortedBy { it.label.lowercase() }
    }

    fun load(context: Context): Status {
        val p = prefs(context)
        val pkg = p.getString(PREF_DISTRIBUTOR, null)
        val distributor = pkg?.let {
            // A stored distributor that no longer resolves is still reported, using its package
            // name as the label.
            distributors(context).firstOrNull { d -> d.packageName == it } ?: Distributor(it, it)
        }
        // A missing or unrecognised stored name falls back to NONE when no distributor is set and
        // to WAITING otherwise, so "FOO" with a saved package gives WAITING.
        val relay = p.getString(PREF_RELAY, null)
            ?.let { runCatching { RelayState.valueOf(it) }.getOrNull() }
            ?: if (pkg == null) RelayState.NONE else RelayState.WAITING
        return Status(distributor, relay).also { mutableStatus.value = it }
    }

    /** Switch on (or re-point) wake-ups at a push app. */
    fun register(context: Context, distributor: Distributor) {
        val p = prefs(context)
        val previous = p.getString(PREF_DISTRIBUTOR, null)
        // This must run before the edit below, because sendUnregister reads the old token from
        // prefs and the edit overwrites it.
        if (previous != null && previous != distributor.packageName) {
            sendUnregister(context, previous)
        }
        // Reuse the token when staying on the same distributor.
        val token = if (previous == distributor.packageName) {
            // A fresh token is made when nothing is stored yet.
            p.getString(PREF_TOKEN, null) ?: newToken()
        } else {
            newToken()
        }
        // apply updates the in-memory preferences at once, so the load call below already sees
        // WAITING and the new package.
        p.edit()
            .putString(PREF_DISTRIBUTOR, distributor.packageName)
            .putString(PREF_TOKEN, token)
            .putString(PREF_RELAY, RelayState.WAITING.name)
            .putLong(PREF_REGISTERED_AT, System.currentTimeMillis())
            .apply()
        sendRegister(context, distributor.packageName, token)
        load(context)
    }

    /** Switch off, with the full cleanup: withdraw the registration and ask the
     *  relay to forget the endpoint. */
    fun turnOff(context: Context) {
        val p = prefs(context)
        // The unregister goes out before clear, because it needs the stored token.
        val pkg = p.getString(PREF_DISTRIBUTOR, null)
        if (pkg != null) sendUnregister(context, pkg)
        val hadEndpoint = p.getString(PREF_ENDPOINT, null) != null
        p.edit().clear().apply()
        load(context)
        if (hadEndpoint) {
            // turnOff cannot suspend, so the relay is cleared in the background after the local
            // state is already wiped.
            scope.launch { SignalMessaging.setUnifiedPushEndpoint(context, null) }
        }
    }

    /** Re-register when due, re-point the relay at the current endpoint if the
     *  last upload didn't work, and clear everything if the push app is gone. */
    suspend fun refresh(context: Context) {
        val p = prefs(context)
        // With no distributor chosen there is nothing to refresh.
        val pkg = p.getString(PREF_DISTRIBUTOR, null) ?: return
        val installed = distributors(context).any { it.packageName == pkg }
        // The chosen push app was uninstalled. Everything is wiped, as in turnOff, but the relay
        // call is awaited here because refresh suspends.
        if (!installed) {
            val hadEndpoint = p.getString(PREF_ENDPOINT, null) != null
            p.edit().clear().apply()
            load(context)
            if (hadEndpoint) SignalMessaging.setUnifiedPushEndpoint(context, null)
            return
        }
        val token = p.getString(PREF_TOKEN, null) ?: return
        // A missing timestamp reads as 0, so the resend is due at once. The time is stored before
        // sending, so if the send fails it waits another day. Registered at hour 0 and refreshed
        // at hour 25 gives one resend.
        if (System.currentTimeMillis() - p.getLong(PREF_REGISTERED_AT, 0L) > REREGISTER_MS) {
            p.edit().putLong(PREF_REGISTERED_AT, System.currentTimeMillis()).apply()
            sendRegister(context, pkg, token)
        }
        val endpoint = p.getString(PREF_ENDPOINT, null) ?: return
        val relay = p.getString(PREF_RELAY, null)
        // Only OK and NOT_PRIMARY are treated as settled. Any other stored state, or none,
        // triggers another upload.
        if (relay != "OK" && relay != "NOT_PRIMARY") upload(context, endpoint)
    }

    /** Hand the endpoint to the relay and record what it did. */
    suspend fun upload(context: Context, endpoint: String): RelayState {
        // Any result not listed here, such as a network failure, is recorded as OFFLINE.
        val relay = when (SignalMessaging.setUnifiedPushEndpoint(context, endpoint)) {
            SignalMessaging.PushRegistration.OK -> RelayState.OK
            SignalMessaging.PushRegistration.RELAY_UPDATE_PENDING -> RelayState.RELAY_UPDATE_PENDING
            SignalMessaging.PushRegistration.OFF_ON_RELAY -> RelayState.OFF_ON_RELAY
            SignalMessaging.PushRegistration.NOT_PRIMARY -> RelayState.NOT_PRIMARY
            else -> RelayState.OFFLINE
        }
        // Only record the outcome for the endpoint we actually uploaded: an
        // endpoint change that arrived mid-upload keeps its own outcome.
        if (prefs(context).getString(PREF_ENDPOINT, null) == endpoint) {
            prefs(context).edit().putString(PREF_RELAY, relay.name).apply()
        }
        // load runs even when the outcome was not stored, so status reflects whatever prefs hold
        // now.
        load(context)
        return relay
    }

    /**
     * A null token never matches, and nothing matches when no token is stored.
     */
    internal fun matches(context: Context, token: String?): Boolean =
        token != null && token == prefs(context).getString(PREF_TOKEN, null)

    internal suspend fun onNewEndpoint(context: Context, endpoint: String) {
        // Refuse endpoints that aren't https or are longer than 1024 characters.
        if (!endpoint.startsWith("https://") || endpoint.length > 1024) {
            prefs(context).edit().putString(PREF_RELAY, RelayState.FAILED.name).apply()
            load(context)
            return
        }
        // The endpoint is stored before upload, so upload's check that it is still current passes
        // unless a newer endpoint has replaced it.
        prefs(context).edit().putString(PREF_ENDPOINT, endpoint).apply()
        upload(context, endpoint)
    }

    /** The distributor failed the registration, or withdrew it.
     *  Either way, stop the relay from sending anywhere. */
    internal fun onFailedOrUnregistered(context: Context, failed: Boolean) {
        val p = prefs(context)
        // This is read before the edit, because both branches drop the endpoint.
        val hadEndpoint = p.getString(PREF_ENDPOINT, null) != null
        if (failed) {
            // Keep the distributor and token so a retry can reuse them.
            p.edit().remove(PREF_ENDPOINT).putString(PREF_RELAY, RelayState.FAILED.name).apply()
        } else {
            // Unregistered: forget everything.
            p.edit().clear().apply()
        }
        load(context)
        // The relay is only asked to clear when it may have been given an endpoint.
        if (hadEndpoint) {
            scope.launch { SignalMessaging.setUnifiedPushEndpoint(context, null) }
        }
    }

    /**
     * Without a distributor package or a message id no acknowledgement is sent. Broadcast errors
     * are swallowed.
     */
    internal fun ack(context: Context, distributor: String?, token: String, id: String?) {
        if (distributor == null || id == null) return
        runCatching {
            context.sendBroadcast(
                Intent(ACTION_MESSAGE_ACK)
                    .setPackage(distributor)
                    .putExtra("token", token)
                    .putExtra("id", id),
            )
        }
    }

    internal fun distributorPackage(context: Context): String? =
        prefs(context).getString(PREF_DISTRIBUTOR, null)

    /**
     * This is an immutable broadcast PendingIntent aimed at this package and passed to the
     * distributor with each request. The request code is always 0 and the Intent is always the
     * same.
     */
    private fun identity(context: Context) = PendingIntent.getBroadcast(
        context,
        0,
        Intent("org.unifiedpush.android.connector.IDENTITY")
            .setPackage(context.packageName),
        PendingIntent.FLAG_IMMUTABLE,
    )

    /**
     * The broadcast is explicit to the distributor package and any exception is swallowed. The
     * outcome comes back later as a separate broadcast, not as a return value.
     */
    private fun sendRegister(context: Context, distributor: String, token: String) {
        runCatching {
            context.sendBroadcast(
                Intent(ACTION_REGISTER)
                    .setPackage(distributor)
                    .putExtra("token", token)
                    .putExtra("application", context.packageName)
                    .putExtra("message", "CarrierMSG: new-message wake-ups (no content)")
                    .putExtra("features", arrayListOf(FEATURE_BYTES))
                    .putExtra("pi", identity(context)),
            )
        }
    }

    private fun sendUnregister(context: Context, distributor: String) {
        // Without a stored token there is nothing to withdraw, so nothing is sent.
        val token = prefs(context).getString(PREF_TOKEN, null) ?: return
        runCatching {
            context.sendBroadcast(
                Intent(ACTION_UNREGISTER)
                    .setPackage(distributor)
                    .putExtra("token", token)
                    .putExtra("pi", identity(context)),
            )
        }
    }

    /**
     * 24 bytes encode to exactly 32 characters, so no padding would be produced anyway.
     */
    private fun newToken(): String {
        // 24 random bytes, URL-safe Base64 without padding or line breaks.
        val bytes = ByteArray(24)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }
}
