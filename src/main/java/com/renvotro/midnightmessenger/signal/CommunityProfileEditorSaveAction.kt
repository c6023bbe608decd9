/*
 * Wraps the editor's save inputs in an object that can be passed wherever a () -> Unit callback is
 * expected. Each invocation forwards every captured value unchanged to communityProfileEditorSave,
 * so calling it twice starts two saves.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The Boolean flags, scope, context, target and callback are fixed when the instance is built, so
 * a change to any of them needs a new instance. The MutableState fields are passed as holders, so
 * the save gets the holders themselves and can read their current contents rather than values
 * copied at construction.
 */
internal class CommunityProfileEditorSaveAction(
    private val preview: Boolean,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val basicsChanged: Boolean,
    private val context: Context,
    private val target: CommunityEditTarget,
    private val onDone: (Boolean) -> Unit,
    private val statusState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val handleState: MutableState<String>,
    private val draftState: MutableState<CommunityProfileLogic.Draft?>,
    private val pendingAvatarState: MutableState<PreparedCommunityImage?>,
    private val pendingBannerState: MutableState<PreparedCommunityImage?>,
) : () -> Unit {

    override fun invoke() {
        com.renvotro.midnightmessenger.signal.communityProfileEditorSave(
            preview = preview,
            scope = scope,
            busyState = busyState,
            errorState = errorState,
            basicsChanged = basicsChanged,
            context = context,
            target = target,
            onDone = onDone,
            statusState = statusState,
            nameState = nameState,
            descriptionState = descriptionState,
            handleState = handleState,
            draftState = draftState,
            pendingAvatarState = pendingAvatarState,
            pendingBannerState = pendingBannerState,
        )
    }
}
