package com.renvotro.midnightmessenger.mesh

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.renvotro.midnightmessenger.R

/**
 * The protest mode's background presence: [sync] starts [MeshProtestService] as a foreground
 * service while protest mode is on. It is disabled in this build ([ENABLED]), so [sync] starts nothing.
 */
object MeshBackground {
    private const val CHANNEL = "mesh_protest"

    /** The background presence is switched off. */
    const val ENABLED: Boolean = false

    /** Whether the protest service is currently running. */
    @Volatile
    var running = false
        /**
         * Only this module may set the flag. Volatile makes a write on one thread visible to
         * readers on others.
         */
        internal set

    /** Builds the ongoing notification, creating its low-importance channel on first use. */
    internal fun notification(context: Context): Notification {
        val manager = context.getSystemService(NotificationManager::class.java)
        // The channel is created only when missing. If the manager is null, no channel is made but
        // the notification is still built.
        if (manager?.getNotificationChannel(CHANNEL) == null) {
            manager?.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    context.getString(R.string.mesh_protest_title),
                    NotificationManager.IMPORTANCE_LOW,
                )
            )
        }
        // Ongoing stops the user from swiping the notification away.
        return Notification.Builder(context, CHANNEL)
            .setContentTitle(context.getString(R.string.mesh_protest_title))
            .setContentText(context.getString(R.string.mesh_protest_running))
            .setSmallIcon(R.drawable.ic_stat_cher_ami)
            .setOngoing(true)
            .build()
    }

    /** Starts the protest service when [wanted] and stops it when not; nothing when it already agrees. */
    fun sync(context: Context, wanted: Boolean) {
        val on = wanted && ENABLED
        if (on == running) return
        val intent = Intent(context, MeshProtestService::class.java)
        // A start refused by the system (background limits) is tried again on the next evaluation.
        if (on) runCatching { context.startForegroundService(intent) } else context.stopService(intent)
    }
}
