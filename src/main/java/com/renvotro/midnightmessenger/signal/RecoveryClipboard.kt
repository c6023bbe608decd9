package com.renvotro.midnightmessenger.signal

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle

import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialManager
import androidx.credentials.exceptions.CreateCredentialCancellationException

import com.renvotro.midnightmessenger.R

/** Get the recovery code out of the app and into somewhere that keeps it: either the clipboard,
 * flagged as sensitive and cleared again after a while, or the device password manager. */
object RecoveryClipboard {
    private const val CLEAR_AFTER_MS = 60_000L

    // Copies the recovery code and schedules a best-effort clearing pass after 60s.
    // The clear only happens if the clipboard still holds our code: we must not wipe
    // whatever the user copied since.
    fun copy(context: Context, code: String) {
        // With no clipboard service, nothing is copied and no clearing is scheduled.
        val cm = context.getSystemService(ClipboardManager::class.java) ?: return
        val ref = code
        val clip = ClipData.newPlainText(context.getString(R.string.onb_recovery_title), ref)
        // Marks the clip as sensitive so clipboard previews can hide the code. Android versions
        // that don't know this extra ignore it.
        clip.description.extras = PersistableBundle().apply {
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
        cm.setPrimaryClip(clip)

        // Posting to the main looper lets the clear run even when copy() is called off the main
        // thread. If the process dies first, the clear never runs.
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                // Comparing against the copied text avoids wiping anything copied since. If
                // reading the clipboard is refused or returns null, nothing is cleared.
                if (cm.primaryClip?.getItemAt(0)?.text?.toString() == ref) {
                    cm.clearPrimaryClip()
                }
            } catch (_: Throwable) {
                // Best-effort only.
            }
        }, CLEAR_AFTER_MS)
    }

    // Offers the code to the device password manager. Returns a message (saved / failed)
    // that the UI shows, or null if the owner cancelled. Needs an activity; without one
    // it says so.
    suspend fun saveToPasswordManager(context: Context, username: String, code: String): String? {
        // CredentialManager needs an activity to show its prompt.
        val activity = context.findActivity()
            ?: return context.getString(R.string.onb_pm_open_app)
        return try {
            val manager = CredentialManager.create(activity)
            manager.createCredential(
                activity,
                CreatePasswordRequest(id = username, password = code),
            )
            context.getString(R.string.onb_pm_saved, username)
        } catch (_: CreateCredentialCancellationException) {
            // The owner backed out -- no message needed.
            null
        } catch (_: Exception) {
            // Any other failure, such as no credential provider being available, gives the generic
            // failure message.
            context.getString(R.string.onb_pm_failed)
        }
    }
}
