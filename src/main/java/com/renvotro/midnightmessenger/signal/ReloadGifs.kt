package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.renvotro.midnightmessenger.signalpilot.GifResult
import com.renvotro.midnightmessenger.signalpilot.GifSearchProvider

/** Loads the grid from the position held in [next]. */
internal suspend fun loadNextGifs(
    loading: MutableState<Boolean>,
    problem: MutableState<String?>,
    query: MutableState<String>,
    provider: GifSearchProvider,
    results: SnapshotStateList<GifResult>,
    context: Context,
    next: MutableState<Int?>,
    attribution: MutableState<String>,
) = loadGifs(
    { loading.value = it }, { problem.value = it }, query.value, provider, results, context,
    { next.value = it }, { attribution.value = it }, next.value!!,
)
