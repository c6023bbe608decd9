package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.OwnProfile
import com.renvotro.midnightmessenger.signalpilot.ProfileDetails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The chat composer's state steps, shared by the send paths of the chat screens.

/** Puts [text] into the composer, with the cursor after it. */
internal fun setDraft(state: MutableState<TextFieldValue>, text: String) {
    state.value = TextFieldValue(text, TextRange(text.length))
}

@JvmName("setDraftOf")
internal fun MutableState<TextFieldValue>.setDraft(text: String) = setDraft(this, text)

internal fun setReplyTo(state: MutableState<ChatEntry?>, value: ChatEntry?) {
    state.value = value
}

internal fun getReplyTo(state: MutableState<ChatEntry?>): ChatEntry? = state.value

internal fun setEditing(state: MutableState<ChatEntry?>, value: ChatEntry?) {
    state.value = value
}

internal fun setRevealed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setError(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setScheduledNote(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setReportsNotice(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setReportsBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * After a send in the chat with [peerAccountId]: the first successful new message in a chat
 * (not an edit, not Note to Self) shows the encrypted-send note once per session.
 */
internal fun afterSend(
    peerAccountId: String,
    isSelf: Boolean,
    quietNote: MutableState<Boolean>,
    error: String?,
    edited: Boolean,
) {
    if (error != null || edited || isSelf) return
    if (QuietSendNotes.wasShown(peerAccountId)) return
    QuietSendNotes.markShown(peerAccountId)
    quietNote.value = true
}

/** Whether a failed send's text goes back into the composer. */
internal object ComposerSendClear {
    /**
     * True when an outgoing message stands at or after [tappedAt], the moment send was tapped:
     * the send was recorded even though it reported a failure.
     */
    fun recorded(outgoingAts: List<Long>, tappedAt: Long): Boolean = outgoingAts.any { it >= tappedAt }

    /**
     * The [body] goes back when nothing took it ([consumed]: recorded or scheduled), the composer
     * holds nothing newer than it ([draft] blank or the same text) and the keyboard is not an
     * incognito one, which keeps nothing it was not asked to.
     */
    fun restores(body: String, draft: String?, consumed: Boolean = false, incognito: Boolean = false): Boolean =
        !consumed && !incognito && body.isNotBlank() && (draft.isNullOrBlank() || draft == body)
}

// ── Profile media steps (photo, avatar, video picks) ─────────────────────────────────────

/** [busy] names the media being saved ("photo", "avatar", …), null when idle. */
internal fun mediaStepBusy(busy: MutableState<String?>, value: String?) {
    busy.value = value
}

internal fun mediaStepError(error: MutableState<String?>, value: String?) {
    error.value = value
}

/** Re-reads the saved profile after a change made elsewhere. */
internal fun mediaStepRefresh(profile: MutableState<OwnProfile>) {
    profile.value = SignalMessaging.ownProfile()
}

/**
 * Saves the profile with [transform] applied and [newPhotos] uploaded and added to its photos.
 * The save runs in [scope]; a problem goes to [error] and leaves [profile] as it was.
 */
internal fun mediaStepSave(
    scope: CoroutineScope,
    busy: MutableState<String?>,
    error: MutableState<String?>,
    context: Context,
    profile: MutableState<OwnProfile>,
    kind: String,
    newPhotos: List<ByteArray> = emptyList(),
    transform: (OwnProfile) -> OwnProfile,
) {
    mediaStepBusy(busy, kind)
    mediaStepError(error, null)
    scope.launch {
        val base = transform(profile.value)
        val uploaded = if (newPhotos.isEmpty()) emptyList() else
            SignalMessaging.locked(context) { uploadProfilePhotos(newPhotos, it) }
        if (uploaded == null) {
            mediaStepError(error, SignalMessaging.lastProblem() ?: context.getString(com.renvotro.midnightmessenger.R.string.onb_photo_unusable))
            mediaStepBusy(busy, null)
            return@launch
        }
        val next = if (uploaded.isEmpty()) base else
            copyDetails(base, base.details.copy(photos = (base.details.photos + uploaded).take(ProfileDetails.MAX_PHOTOS)))
        val problem = SignalMessaging.saveOwnProfile(context, next)
        mediaStepError(error, problem)
        if (problem == null) profile.value = next
        mediaStepBusy(busy, null)
    }
}

/** [profile] with its details replaced by [details]; every other field carried over. */
internal fun copyDetails(profile: OwnProfile, details: ProfileDetails): OwnProfile =
    OwnProfile(
        profile.displayName, profile.pronouns, profile.bio, profile.avatarJpeg, details,
        profile.audiences, profile.isBusiness, profile.basicsOnly, profile.aiHost, profile.highlightAudiences,
    )
