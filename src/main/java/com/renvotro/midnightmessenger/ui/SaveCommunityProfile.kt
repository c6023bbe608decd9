/*
 * Writes a profile to the store while driving Compose state flags: success publishes the profile
 * and leaves editing and matching modes, failure raises the error flag.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.connections.CommunityProfile
import com.renvotro.midnightmessenger.connections.CommunityProfileStore
import java.util.concurrent.CancellationException

internal suspend fun saveCommunityProfile(
  store: CommunityProfileStore,
  profile: CommunityProfile,
  savingState: MutableState<Boolean>,
  saveErrorState: MutableState<Boolean>,
  profileState: MutableState<CommunityProfile>,
  editingState: MutableState<Boolean>,
  matchingState: MutableState<Boolean>,
) {
  savingState.value = true
  saveErrorState.value = false
  try {
    store.write(profile)
    profileState.value = profile
    editingState.value = false
    matchingState.value = false
  } catch (error: CancellationException) {
    throw error
  } catch (error: Exception) {
    saveErrorState.value = true
  } finally {
    savingState.value = false
  }
}
