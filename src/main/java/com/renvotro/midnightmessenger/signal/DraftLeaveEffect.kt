package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.renvotro.midnightmessenger.ui.UxPass

// Runs when the chat screen leaves the composition: clears the open-chat mark if it is still
// this chat, and tells the user the draft was kept when there is one worth keeping.
internal class DraftLeaveEffect(
    private val peerAccountId: String,
    private val context: Context,
    private val draftSavedText: String,
    private val draftNow: State<String>,
    private val editingNow: State<Boolean>,
) : DisposableEffectResult {

    override fun dispose() {
        // Cleared only if the mark is still this peer, so a chat opened since then keeps its mark.
        if (ChatDraftSync.openChat == peerAccountId) ChatDraftSync.openChat = null
        // Reads the draft and editing state as they are at dispose time.
        if (UxPass.Drafts.toastOnLeave(draftNow.value, editingNow.value)) {
            // Uses the application context, so the toast does not depend on the screen being left.
            Toast.makeText(
                context.applicationContext,
                draftSavedText,
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
