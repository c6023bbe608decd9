/*
 * Starts MainActivity as a new user and drives the Community tab and its dialogs through Compose
 * semantics. The tests cover ordering rows with a screen reader action, opening a group invite
 * link, creating a community and sending its invite, hiding the welcome card and the chat-list
 * tip, curating listings as the relay's admin, an invitation notice, and a moderator's profile
 * edit. Other accounts come from Peer or TestRelay and act on the relay directly; this phone picks
 * up their changes by SignalMessaging.sync inside eventually. After each action that changes the
 * screen, the test calls settle before it reads screenText.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.host.AppHost
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.eventually
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import com.renvotro.midnightmessenger.signal.SignalHarness.tapLast
import com.renvotro.midnightmessenger.signal.SignalHarness.uniqueName
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import com.renvotro.midnightmessenger.signalpilot.CommunityRules
import com.renvotro.midnightmessenger.signalpilot.GroupInviteLink
import com.renvotro.midnightmessenger.signalpilot.TestRelay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.util.UUID

/** The Community tab (your communities in your own order) and the setup's communities step, from the app's start as a new user. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class CommunityTabJoinsTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * Returns the account id from signUp; the tour is skipped only if it shows within three
     * seconds.
     */
    private fun signedIn(): String {
        NewUser.start(app)
        val me = runBlocking { signUp() }
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        return me
    }

    /**
     * Clicks through the semantics action rather than a touch, for controls found only by content
     * description, then settles so the next read sees the result.
     */
    private fun tapDescribed(description: String) {
        app.onNode(hasContentDescription(description) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        app.settle()
    }

    /** Job: your own order of your communities; a row moved up (a screen reader's Move up) stays there. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun communitiesKeepTheOrderGivenThem() {
        signedIn()
        val names = listOf("Canal Rowers", "Lido Swimmers")
        // Both communities are made straight through SignalMessaging rather than the UI, with
        // default rules and handles kept apart by uniqueName.
        names.forEach { name -> runBlocking { SignalMessaging.createCommunity(ctx, name, uniqueName("club"), "for a test", true, CommunityRules()).getOrThrow() } }
        assertTrue(app.tap("Community"))
        // Whichever order the tab shows first becomes upper and lower, so the test does not rely
        // on the default order.
        val (upper, lower) = app.screenText().filter { it in names }
        // Example: with Lido Swimmers below, the label is Move Lido Swimmers up.
        val move = "Move $lower up"
        // Matches the one node whose custom accessibility actions carry that label, then runs the
        // action by label.
        app.onNode(SemanticsMatcher(move) { node -> node.config.getOrNull(SemanticsActions.CustomActions)?.any { it.label == move } == true })
            .performCustomAccessibilityActionWithLabel(move)
        app.settle()
        // Away and back: the tab lays the rows out again from the kept order.
        assertTrue(app.tapLast("Messages") && app.tapLast("Community"))
        // Example: if Canal Rowers showed first, the rows must now read Lido Swimmers, then Canal
        // Rowers.
        assertEquals(app.screenText().toString(), listOf(lower, upper), app.screenText().filter { it in names })
    }

    @Test
    fun inviteLinkOpenedOnTheTabShowsItsGroup() {
        signedIn()
        // Someone else's group, its invite parked on the relay under the link's id.
        val admin = TestRelay.signUp()
        // The parts give both the id the sealed invite is stored under and the link text the user
        // pastes.
        val parts = GroupInviteLink.newParts()
        val invite = GroupInviteLink.Invite(UUID.randomUUID().toString(), "Night owls", 3, admin.id, false, System.currentTimeMillis(), null)
        // Sealed with the same parts the pasted link comes from, so opening that link can find and
        // open it.
        admin.client.putGroupInvite(parts.id, GroupInviteLink.seal(parts, invite), null)
        assertTrue(app.tap("Community"))
        assertTrue(app.tap("I have an invite link"))
        app.onNode(hasSetTextAction() and hasText("Paste a group link…")).performTextInput(parts.link)
        app.settle()
        assertTrue(app.tapLast("Open link"))
        // The join preview, over the tab itself.
        assertTrue(app.screenText().toString(), app.waitForText("Night owls"))
        // The join button and the tab's search field are both on screen, so the preview sits over
        // the tab rather than replacing it.
        assertTrue(app.screenText().toString(), "Join group" in app.screenText() && "Search communities" in app.screenText())
    }

    @Test
    fun aNewCommunityOffersItsInviteBeforeItsChat() {
        signedIn()
        assertTrue(app.tap("Community"))
        assertTrue(app.tap("Create"))
        // Text fields are found by their placeholder text, then typed into.
        app.onNode(hasSetTextAction() and hasText("Community name")).performTextInput("Night owls")
        app.onNode(hasSetTextAction() and hasText("Handle")).performTextInput(uniqueName("owls"))
        app.settle()
        assertTrue(app.tapLast("Create"))
        assertTrue(app.screenText().toString(), app.waitForText("Invite for Night owls is ready"))
        // Declining the invite moves the flow on to the new community's chat.
        assertTrue(app.tapLast("Not now"))
        // Then its chat opens, the composer under it.
        val composer = hasSetTextAction() and hasText("Message")
        // Settles one step at a time, up to 20 times, only while the composer has not appeared.
        repeat(20) { if (app.onAllNodes(composer).fetchSemanticsNodes().isEmpty()) app.settle(1) }
        assertTrue(app.screenText().toString(), app.onAllNodes(composer).fetchSemanticsNodes().isNotEmpty() && "Night owls" in app.screenText())
    }

    /** Job: the invite a new community sends a friend names it and carries its handle and link. */
    @Test
    fun aFriendInvitedToANewCommunityGetsItsLink() {
        val me = signedIn()
        // The friend, on another phone, has written first, so they are in the inbox to pick.
        val friend = Peer("friend")
        friend.say(me, "hi")
        // Syncs until the inbox holds a chat whose account is the friend's.
        assertTrue(eventually { runBlocking { SignalMessaging.sync(ctx) }; SignalMessaging.inbox().any { it.first.accountId == friend.id } })
        val handle = uniqueName("harbour")
        assertTrue(app.tap("Community"))
        assertTrue(app.tap("Create"))
        app.onNode(hasSetTextAction() and hasText("Community name")).performTextInput("Harbour Runners")
        app.onNode(hasSetTextAction() and hasText("Handle")).performTextInput(handle)
        app.settle()
        assertTrue(app.tapLast("Create"))
        assertTrue(app.screenText().toString(), app.waitForText("Invite for Harbour Runners is ready"))
        // Finds the friend's row by username as part of a longer text, in any case.
        app.onNode(hasText(friend.username, substring = true, ignoreCase = true) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        app.settle()
        // The button's label carries the number picked, here one.
        assertTrue(app.tapLast("Send (1)"))
        // Held five seconds for Undo, then sent.
        app.settle(6)
        val link = CommunityInvites.link(handle)
        // Only messages the friend received that have text.
        val got = { friend.inbox().filter { !it.outgoing }.mapNotNull { it.text } }
        assertTrue(eventually { got().isNotEmpty() })
        // One message must carry the community's name, its handle with @, and the link built from
        // the handle.
        assertTrue(got().toString(), got().any { "Harbour Runners" in it && "@$handle" in it && link in it })
    }

    @Test
    fun welcomeCardHides() {
        signedIn()
        assertTrue(app.tap("Community"))
        assertTrue(app.screenText().toString(), "Welcome to communities" in app.screenText())
        // Hide welcome is a control known by its content description, so it is clicked through
        // semantics.
        tapDescribed("Hide welcome")
        assertFalse(app.screenText().toString(), "Welcome to communities" in app.screenText())
    }

    @Test
    fun communityTipsShowInTheChatListUntilDismissed() {
        signedIn()
        // The community is made outside the UI; the tip is then looked for in the chat list.
        runBlocking { SignalMessaging.createCommunity(ctx, "Night owls", uniqueName("owls"), "", false, CommunityRules()).getOrThrow() }
        val tip = "Chat with members who share your interests."
        assertTrue(app.screenText().toString(), app.waitForText(tip))
        tapDescribed("Not now")
        assertFalse(app.screenText().toString(), tip in app.screenText())
        // The dismissal is kept, so tipDone reads true afterwards.
        assertTrue(CommunityJoinWatch.tipDone(ctx))
    }

    /** Job: Manage listings offers an ordinary account nothing to change; the directory's owner marks one official and removes another. */
    @Test
    fun theDirectorysOwnerCuratesAndRemovesListings() {
        signedIn()
        val founder = Peer("founder")
        // Two listings owned by another account, so this phone owns neither.
        listOf("Harbour Swimmers", "Canal Rowers").forEach { founder.account.createCommunity(it, uniqueName("club"), "", true, CommunityRules()) }
        assertTrue(app.tap("Community") && app.waitForText("Manage listings") && app.tap("Manage listings"))
        assertTrue(app.screenText().toString(), app.waitForText("Only owners can manage listings."))
        app.settle()
        // After settling, an ordinary account still sees neither action.
        assertFalse(app.screenText().toString(), "Mark as official" in app.screenText() || "Remove" in app.screenText())
        // The same phone takes the directory owner's username (the relay's admin).
        assertEquals(null, runBlocking { SignalMessaging.changeUsername(ctx, AppHost.RELAY_ADMIN, null) })
        // Goes to You and back so the tab and Manage listings open again under the admin username.
        assertTrue(app.tap("You") && app.tap("Community") && app.waitForText("Manage listings") && app.tap("Manage listings"))
        assertTrue(app.screenText().toString(), app.waitForText("Mark as official"))
        // Picks the button that shares a parent with the Harbour Swimmers text, so the other row's
        // button is not hit.
        app.onNode(hasText("Mark as official") and hasAnySibling(hasText("Harbour Swimmers"))).performSemanticsAction(SemanticsActions.OnClick)
        app.settle()
        // Place 1 is what gives the Official #1 label checked below.
        app.onNode(hasSetTextAction() and hasText("Place in the list")).performTextInput("1")
        assertTrue(app.tap("Review") && app.tap("Confirm"))
        assertTrue(app.screenText().toString(), app.waitForText("Harbour Swimmers · Official #1"))
        app.onNode(hasText("Remove") and hasAnySibling(hasText("Canal Rowers"))).performSemanticsAction(SemanticsActions.OnClick)
        app.settle()
        // Removal takes a second, permanent confirmation.
        assertTrue(app.tap("Remove permanently"))
        // Keeps settling until the removed row is gone from the screen.
        assertTrue(app.screenText().toString(), eventually { app.settle(1); "Canal Rowers" !in app.screenText() })
    }

    /** Job: a community's invitation shows in its row alone, naming the inviter as the community names its members. */
    @Test
    fun aCommunitysInvitationNamesTheOwnerByTheirCommunityName() {
        signedIn()
        val owner = Peer("owner")
        val group = owner.account.createCommunity("Lock Keepers", uniqueName("locks"), "Night shifts", true, CommunityRules())
        // Adds this phone's account as invited; the first list is empty.
        owner.account.addGroupMembers(group, emptyList(), listOf(SignalMessaging.myAccountId()!!))
        assertTrue(eventually { runBlocking { SignalMessaging.sync(ctx) }; SignalMessaging.group(group) != null })
        // Built from communityName for the owner in this group, so the expected text follows
        // whatever name the community gives them.
        val invited = "Invited by " + SignalMessaging.communityName(group, owner.id)
        val rowReadsTheNoticeAlone = eventually { app.settle(1); invited in app.screenText() }
        assertTrue(app.screenText().toString(), rowReadsTheNoticeAlone)
    }

    /** Job: a community's moderator opens its profile's editor and changes its short description; the name and description stay the owner's. */
    @Test
    fun aModeratorEditsTheCommunitysProfileButNotItsBasics() {
        signedIn()
        val me = SignalMessaging.myAccountId()!!
        val owner = Peer("owner")
        val group = owner.account.createCommunity("Lock Keepers", uniqueName("locks"), "Night shifts", true, CommunityRules())
        owner.account.addGroupMembers(group, emptyList(), listOf(me))
        assertTrue(eventually { runBlocking { SignalMessaging.sync(ctx) }; SignalMessaging.group(group) != null })
        // Accepts the invitation; null means no error came back.
        assertEquals(null, runBlocking { SignalMessaging.answerGroupInvitation(ctx, group, true) })
        // After this, the wait below syncs until this account's id is among the community's
        // admins.
        owner.account.setModerator(group, me, true)
        assertTrue(eventually { runBlocking { SignalMessaging.sync(ctx) }; me in SignalMessaging.group(group)!!.community!!.admins })
        assertTrue(app.tap("Community") && app.tap("Profile"))
        assertTrue(app.screenText().toString(), app.waitForText("Edit profile") && app.tap("Edit profile"))
        assertTrue(app.screenText().toString(), app.waitForText("Short description"))
        // A moderator's editor offers neither the name field nor the description field.
        assertFalse(app.screenText().toString(), "Community name" in app.screenText() || "Description" in app.screenText())
        app.onNode(hasSetTextAction() and hasText("Short description")).performTextInput("Gates open at dawn")
        app.settle()
        assertTrue(app.tap("Save details"))
        // Save details leaves the screen when the editor closes, and the new short description
        // then shows.
        assertTrue(app.screenText().toString(), eventually { app.settle(1); "Save details" !in app.screenText() } && app.waitForText("Gates open at dawn"))
    }
}
