/*
 * Checks that CherAmiGuideStore's seen guide version never moves back and is written to shared
 * preferences.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** Job: the Cher Ami guide remembers the newest guide version seen, so the ring stops showing. */
@RunWith(AppRunner::class)
class CherAmiGuideStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun seenGuideVersionOnlyRisesAndIsStored() {
        CherAmiGuideStore.load(context)
        val before = CherAmiGuideStore.seenVersion.value!!
        CherAmiGuideStore.markSeen(context, before + 2)
        // A lower version after a higher one is ignored. With before = 5, marking 7 then 6 leaves
        // 7 both in memory and under seen_version.
        CherAmiGuideStore.markSeen(context, before + 1)
        assertEquals(before + 2, CherAmiGuideStore.seenVersion.value)
        assertEquals(before + 2, context.getSharedPreferences("cher_ami_guide_v1", Context.MODE_PRIVATE).getInt("seen_version", 0))
    }
}
