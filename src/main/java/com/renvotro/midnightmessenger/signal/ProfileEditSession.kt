package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.Audience
import com.renvotro.midnightmessenger.signalpilot.OwnProfile
import com.renvotro.midnightmessenger.signalpilot.ProfileField
import com.renvotro.midnightmessenger.wallet.MidnightNetworkConfig
import com.renvotro.midnightmessenger.wallet.MidnightTestWalletStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * Owns an in-progress profile edit outside the screen's composition, together
 * with the photo picker and the preparation of the photos it returns.
 */
object ProfileEditSession {
    /**
     * Main.immediate keeps every flow write on the main thread. SupervisorJob stops one failed
     * photo job from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _draft = MutableStateFlow<ProfileDraft?>(null)
    val draft: StateFlow<ProfileDraft?> = _draft

    /** The profile being edited, for "is anything actually changed" comparisons. */
    var original: ProfileDraft? = null
        private set

    val isOpen: Boolean get() = _draft.value != null

    // ---- Photo pickers ----
    //
    // One picker serves both destinations, so we remember which one was asked
    // for when it was launched.

    enum class PhotoTarget { MAIN, EXTRA }

    /** A photo failure that carries its own message resource. */
    private class PhotoProblem(val res: Int) : Exception()

    /**
     * Volatile so a launcher set on one thread is seen by pickPhoto on another.
     */
    @Volatile
    var launcher: ActivityResultLauncher<PickVisualMediaRequest>? = null

    private var target = PhotoTarget.MAIN

    /** True while a selected photo is being fetched and re-encoded, so the caller can cover the button, not just ignore it. */
    val preparingPhoto = MutableStateFlow(false)

    val notice = MutableStateFlow<ProfileMessage?>(null)

    /** Opens from a snapshot of the current profile. No-op if already open. */
    fun start(profile: OwnProfile) {
        if (_draft.value != null) return
        original = ProfileDraft.from(profile)
        _draft.value = original
        // Clears any notice left over from an earlier session.
        notice.value = null
    }

    fun update(change: (ProfileDraft) -> ProfileDraft) {
        // After close this is a no-op, so late changes are dropped rather than reopening a draft.
        val current = _draft.value ?: return
        _draft.value = change(current)
    }

    /** Closes the session, discarding the draft. */
    fun close() {
        _draft.value = null
        original = null
        notice.value = null
        preparingPhoto.value = false
    }

    /**
     * Opens the image picker for [which]. Extra photos that don't come out as
     * JPEG are rejected in [onPicked].
     */
    fun pickPhoto(which: PhotoTarget) {
        val picker = launcher
        if (picker == null) {
            // No launcher has been handed to the session: fail visibly rather
            // than do nothing when tapped.
            notice.value = ProfileMessage(R.string.prof_picker_unavailable)
            return
        }
        // Set before launching so onPicked knows where the result belongs.
        target = which
        notice.value = null
        try {
            // launch can throw if no picker activity can be started. This reports it instead of
            // crashing.
            picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        } catch (e: Exception) {
            notice.value = ProfileMessage(R.string.prof_picker_failed)
        }
    }

    /**
     * Receives a picked photo and prepares it in the background. The one place a
     * URI is turned into bytes, and the one place it is then discarded.
     *
     * A null [uri] is a cancelled picker, not an error: leave everything alone.
     */
    fun onPicked(context: Context, uri: Uri?) {
        if (uri == null) return
        // Read the target now, because a second pickPhoto before this one finishes would overwrite
        // it.
        val which = target

        // A photo can arrive before the draft exists. Open the draft, or the
        // photo has nowhere to go.
        if (_draft.value == null) start(SignalMessaging.ownProfile())

        preparingPhoto.value = true
        scope.launch {
            // Fetching and decoding run off the main thread. Only the result comes back to it.
            val prepared: Result<ByteArray> = withContext(Dispatchers.IO) {
                try {
                    val bytes = when (which) {
                        PhotoTarget.MAIN -> SignalMediaPrep.avatar(context, uri)
                        PhotoTarget.EXTRA -> {
                            val media = SignalMediaPrep.prepare(context, uri)
                            if (media.mime != "image/jpeg") throw PhotoProblem(R.string.prof_photo_only_photos)
                            media.bytes
                        }
                    }
                    Result.success(bytes)
                } catch (e: PhotoProblem) {
                    Result.failure(e)
                } catch (e: MediaRejected) {
                    Result.failure(e)
                } catch (e: SecurityException) {
                    // Picked, but the provider won't open it to us.
                    Result.failure(PhotoProblem(R.string.prof_photo_not_allowed))
                } catch (e: OutOfMemoryError) {
                    // Too large to decode.
                    Result.failure(PhotoProblem(R.string.prof_photo_too_large))
                } catch (e: Exception) {
                    Result.failure(PhotoProblem(R.string.prof_photo_unreadable))
                }
            }
            // This is cleared before the result is applied, on success and failure alike, so the
            // cover never stays up.
            preparingPhoto.value = false

            prepared.onSuccess { bytes ->
                update {
                    if (which == PhotoTarget.MAIN) {
                        it.copy(avatar = bytes)
                    } else {
                        // The limit is checked when the photo is applied, not when it is picked. A
                        // photo that goes over the limit is still prepared, then dropped here and
                        // the draft is left unchanged.
                        if (it.photoCount >= 6) {
                            notice.value = ProfileMessage(R.string.prof_photo_limit, listOf(6))
                            return@update it
                        }
                        it.copy(newPhotos = it.newPhotos + bytes)
                    }
                }
                // update does nothing if the session was closed while the photo was being
                // prepared. The draft check keeps a "ready" notice from appearing on a closed
                // session.
                if (_draft.value != null && which == PhotoTarget.MAIN) {
                    notice.value = ProfileMessage(R.string.prof_photo_ready)
                }
            }.onFailure { e ->
                // A PhotoProblem names its own wording. Anything else is shown
                // as unusable, carrying the exception's message as detail.
                notice.value = when (e) {
                    is PhotoProblem -> ProfileMessage(e.res)
                    else -> ProfileMessage(R.string.prof_photo_unusable, args = listOfNotNull(e.message))
                }
            }
        }
    }

    /**
     * This device's testnet wallet address, read from the test-wallet store.
     * Null when there is none or it doesn't belong to the active network.
     */
    suspend fun testWalletAddress(context: Context): String? = withContext(Dispatchers.IO) {
        // runCatching also catches Errors thrown by a corrupt wallet store.
        val unshielded = runCatching {
            // No stored addresses gives null here, and so a null address.
            MidnightTestWalletStore(context).addresses()?.let { JSONObject(it).getString("unshielded") }
        }.getOrNull()
        // An address stored for a different network has another prefix and is treated as absent.
        unshielded?.takeIf { it.startsWith(MidnightNetworkConfig.ACTIVE.unshieldedPrefix) }
    }

    /** The audience chosen for [field] in the draft, or the field's default. */
    fun audienceOf(field: ProfileField): Audience =
        _draft.value?.audiences?.get(field) ?: field.default
}
