/*
 * Runs the community directory end to end as a signed-up test account. The first test makes a
 * community through the same function the create dialog calls, then finds it by search and by
 * handle lookup. The second test has a peer own an open community. It checks which rules count as
 * joinable without questions, sends a join request, and builds the invite text and the list of
 * people it may go to. Each test signs up before any directory call, and handles come from
 * TestAccounts.name.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signalpilot.CommunityRules
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs: the community directory (create, search, look up to join), onboarding's join request and the invite text. */
@RunWith(AppRunner::class)
class CommunityDirectoryApiTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun createdListedCommunityIsFoundAndItsHandleLooksUp() = runBlocking {
        TestAccounts.signUp(context)
        val handle = TestAccounts.name("trails")
        // The create function reports failure by writing into this state, so null after the call
        // means no error was reported.
        val error = mutableStateOf<String?>(null)
        // Set by the success callback to the new group's id; if creation fails it stays null and
        // the later id!! throws.
        var id: String? = null
        // The field states are passed directly, so this runs the dialog's create path without
        // drawing the dialog; the name given here is the one searched for below.
        createCommunityFromDialog(context, RulesDraft(CommunityRules(CommunityRules.OPEN)), mutableStateOf("Trail Runners"),
            mutableStateOf(handle), mutableStateOf("Early morning runs"), mutableStateOf(true), { id = it }, error, mutableStateOf(true))
        assertNull(error.value)
        // The id from the callback must name a group already known on this phone and flagged as a
        // community.
        assertTrue(SignalMessaging.group(id!!)!!.isCommunity)
        // The same handle again is refused with the app's own words.
        createCommunityFromDialog(context, RulesDraft(CommunityRules()), mutableStateOf("Again"),
            mutableStateOf(handle), mutableStateOf(""), mutableStateOf(true), { }, error, mutableStateOf(true))
        // The same error state is reused, so this checks that the second attempt replaced the
        // earlier null with the handle-taken string from resources.
        assertEquals(context.getString(R.string.comm_handle_taken), error.value)

        // The search is by name, not handle, and the page may hold other communities, hence the
        // any over its results.
        val page = CommunityDirectoryApi.search("Trail Runners", null, 0).getOrThrow()!!
        assertTrue(page.results.any { it.handle == handle })
        // The cast throws if the lookup returns anything but Found, which fails the test.
        val found = CommunityDirectoryApi.joinDetails(handle) as CommunityDirectoryApi.JoinLookup.Found
        assertEquals("Trail Runners", found.listing.name)
        // A freshly made name that was never created must come back equal to the NotFound object.
        assertEquals(CommunityDirectoryApi.JoinLookup.NotFound, CommunityDirectoryApi.joinDetails(TestAccounts.name("none")))
    }

    @Test
    fun onboardingJoinsAnOpenCommunityAndFriendsGetTheInvite() = runBlocking {
        val owner = TestAccounts.peer("owner")
        val handle = TestAccounts.name("choir")
        owner.createCommunity("Night Choir", handle, "We sing", true, CommunityRules(CommunityRules.OPEN))
        TestAccounts.signUp(context)
        val found = CommunityDirectoryApi.joinDetails(handle) as CommunityDirectoryApi.JoinLookup.Found
        // Open rules with no question count as joinable straight away, but the same open rules
        // with a question do not.
        assertTrue(joinableWithoutQuestions(found.listing.rules))
        assertFalse(joinableWithoutQuestions(CommunityRules(CommunityRules.OPEN, question = "Why?")))
        // A null return from requestToJoin means no error came back.
        assertNull(SignalMessaging.requestToJoin(context, found.listing, null))

        // The invite dialog's text carries the lowercased link and the code; members and self are not offered.
        val text = CommunityInvites.message("Night Choir", handle.uppercase(), "ab12")
        assertTrue(text, text.contains(CommunityInvites.link(handle)) && text.endsWith("\nInvite code: ab12"))
        val me = SignalMessaging.myAccountId()
        // Worked case: from me, the owner, friend and friend, with the owner as a member and me as
        // self, one friend remains, so members and self are dropped and duplicates merged.
        assertEquals(listOf("friend"), CommunityInvites.candidates(listOf(me!!, owner.accountId, "friend", "friend"), setOf(owner.accountId), me))
    }
}
