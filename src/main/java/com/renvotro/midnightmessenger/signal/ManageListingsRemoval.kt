/*
 * Makes one suspending removal call, then resets the removing and confirmation states and shows a
 * long toast with either the success text or the API's problem text.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R

/** Removes the listing from the directory, reports the outcome and triggers a reload. */
internal suspend fun removeListing(
    context: Context,
    removing: MutableState<Boolean>,
    confirmRemoval: MutableState<DirectoryCommunity?>,
    reload: MutableState<Int>,
    community: DirectoryCommunity,
) {
    val result = CommunityDirectoryApi.adminRemove(community.id)
    removing.value = false
    confirmRemoval.value = null
    val message = result.fold(
        onSuccess = { context.getString(R.string.comm_removed_listing, community.handle) },
        onFailure = { error -> CommunityDirectoryApi.problem(error) },
    )
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    // Incremented on success and failure alike, so anything observing reload sees a new value and
    // reruns.
    reload.value = reload.value + 1
}
