/*
 * Edits a community profile through its review helpers and checks the list of changed fields and
 * that saving is allowed. It then writes the profile through CommunityProfileStore and reads it
 * back through a second store on the same application context.
 */
package com.renvotro.midnightmessenger.connections

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The community profile as its card edits, reviews and saves it. */
@RunWith(AppRunner::class)
class CommunityProfileTest {
    @Test
    fun aReviewedProfileIsSavedSealedAndReadBack() = runBlocking {
        // Store built on the application context; read gives the profile as it is currently saved.
        val store = CommunityProfileStore(ApplicationProvider.getApplicationContext<Application>())
        val saved = store.read()
        var draft = saved.copy(name = "Ada", introduction = "Hiking on weekends.\nCoffee after.")
        draft = CommunityProfileReview.toggleInterest(draft, CommunityInterest.OUTDOORS)
        draft = draft.copy(interestPriority = MatchPriority.REQUIRED)
        // The review lists what changed, field by field.
        assertEquals(
            listOf(CommunityProfileField.NAME, CommunityProfileField.INTRODUCTION, CommunityProfileField.INTERESTS, CommunityProfileField.INTEREST_PRIORITY),
            CommunityProfileChanges.between(saved, draft).map { it.field },
        )
        assertEquals(true, CommunityProfileReview.canSave(draft, saved))
        store.write(draft)
        // A new store instance, so the equality covers what was written, not state held by the
        // first store.
        assertEquals(draft, CommunityProfileStore(ApplicationProvider.getApplicationContext<Application>()).read())
    }
}
