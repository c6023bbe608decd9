package com.renvotro.midnightmessenger.signal

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.notifications.NotificationIds
import com.renvotro.midnightmessenger.notifications.carrierBrand

/**
 * The owner's cells, checked on each background sync: a cell that stops answering gets one
 * notification while the owner has offline alerts on, and it is taken back once the cell answers
 * again. Which cells were offline is remembered between checks, so a cell is announced once.
 * The relay's official notices about the owner's Lofts are told on the same pass.
 */
object CellNodeAlerts {
    private const val PREFS = "cell_node_alerts_v1"
    private const val OFFLINE = "offline"
    private const val CHANNEL = "cell_nodes_v1"
    private const val ID_BASE = 7_300

    suspend fun check(context: Context) {
        // Without an account there are no notices and no cells to watch, and no relay call is made.
        if (SignalMessaging.account == null) return
        notices(context)
        val owned = SignalMessaging.ownerCells(context).getOrNull() ?: return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val before = prefs.getStringSet(OFFLINE, emptySet()).orEmpty()
        val offline = owned.cells.filter { !it.online }.map { it.id }.toSet()
        prefs.edit().putStringSet(OFFLINE, offline).apply()
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        (before - offline).forEach { manager.cancel(notificationId(it)) }
        // The ledger remembers when each Loft was last seen online and offline: a drop is told once,
        // and only for a Loft that was seen online before it.
        val ledger = CellAlertLedger(object : CellAlertLedger.Store {
            override fun get(key: String): Long = prefs.getLong(key, 0L)
            override fun put(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
        })
        val now = System.currentTimeMillis()
        owned.cells.filter { it.online }.forEach { ledger.online(it.code, now) }
        if (!owned.alertsOffline) return
        ensureChannel(context, manager)
        owned.cells.filter { it.id in offline - before && ledger.offline(it.code, now, fromNotice = false) }.forEach { cell ->
            val name = loftNameForCode(cell.code, context)
            val notification = alert(context, name, context.getString(R.string.cell_globe_status_offline)).setLocalOnly(true).build()
            try {
                manager.notify(notificationId(cell.id), notification)
            } catch (_: SecurityException) {
                // Notification permission was revoked; the next check tries again only for a new outage.
            }
        }
    }

    /**
     * The relay's official notices about your Lofts (online or offline, moved, linked, keeper) newer than the
     * last one seen, each told once: the kind's tag over its one-line headline, one alert per Loft. The last
     * notice's time is kept in "official_notices"; notices of other kinds have no place here and are passed over.
     */
    private suspend fun notices(context: Context) {
        val prefs = context.getSharedPreferences("official_notices", Context.MODE_PRIVATE)
        val list = ownerCall { it.owners.notices(prefs.getLong("after", 0L)) }.getOrNull()?.optJSONArray("notices") ?: return
        val notices = (0 until list.length()).mapNotNull { list.optJSONObject(it) }.sortedBy { it.optLong("at") }
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        notices.filter { it.optString("kind").startsWith("cell_") }.forEach { notice ->
            val (kind, text) = notice.optString("kind") to notice.optString("text")
            ensureChannel(context, manager)
            val notification = alert(context, OfficialNoticeFormat.label(kind), OfficialNoticeFormat.line(kind, text, context)).build()
            val loft = CellAlertLedger.codeIn(text) ?: text
            try {
                manager.notify(NotificationIds.LOFTS.first + Math.floorMod(loft.hashCode(), NotificationIds.LOFTS.count()), notification)
            } catch (_: SecurityException) {
                // Notification permission was revoked; the notice is not told again.
            }
        }
        notices.lastOrNull()?.let { prefs.edit().putLong("after", it.optLong("at")).apply() }
    }

    /** A Loft alert on the "Your Lofts" channel: [title] over [text], opening the app when tapped. */
    private fun alert(context: Context, title: String?, text: String): NotificationCompat.Builder =
        NotificationCompat.Builder(context, CHANNEL).carrierBrand(context)
            .setContentTitle(title)
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context, ID_BASE, Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )

    private fun ensureChannel(context: Context, manager: NotificationManager) {
        if (manager.getNotificationChannel(CHANNEL) != null) return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, context.getString(R.string.sigb_cell_alerts_channel), NotificationManager.IMPORTANCE_DEFAULT),
        )
    }

    private fun notificationId(cellId: String) = ID_BASE + Math.floorMod(cellId.hashCode(), 500)
}
