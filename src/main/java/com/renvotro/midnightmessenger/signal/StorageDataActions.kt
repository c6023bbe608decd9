/*
 * Runs storage measurement and cache clearing on the IO dispatcher, and deletes the data of one
 * chosen storage category. clearPendingCategory then increments a shared Compose revision counter
 * several times, so code that reads it sees new values afterward.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.renvotro.midnightmessenger.personalai.PersonalAi
import com.renvotro.midnightmessenger.translate.TranslationPacks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun measureStorageAsync(
    context: Context
): Pair<StorageData.Usage, Long?> = withContext(Dispatchers.IO) { measureStorage(context) }

internal suspend fun clearAppCacheAsync(
    context: Context
): Long = withContext(Dispatchers.IO) {
    StorageData.clearCache(context.cacheDir, System.currentTimeMillis())
}

internal suspend fun clearPendingCategory(
    pending: StorageData.Category?,
    context: Context,
    revision: MutableIntState
) {
    // A null or unmatched category deletes nothing, but the revision increments below still run.
    when (pending) {
        StorageData.Category.CACHE -> clearAppCacheAsync(context)
        StorageData.Category.TRANSLATION -> TranslationPacks.deleteAll(context)
        StorageData.Category.PERSONAL_AI -> PersonalAi.deleteModel(context)
        else -> Unit
    }
    // Four increments 700 ms apart take about 2.8 seconds and raise revision by 4 in total.
    repeat(4) {
        revision.intValue = revision.intValue + 1
        delay(700)
    }
}
