/*
 * Drives a 1:1 chat, and some group and community chats, in MainActivity on a fixed 360×760 dp
 * screen, with a SignalHarness Peer as the other account on the relay. openChat signs the user up,
 * skips the intro tour, has the peer write first and opens the chat through NewMessageOpen, so
 * most tests start on a chat showing "hi there". The helpers type, send, tap and read the screen.
 * offline points the relay connection at a closed local port for the length of a block.
 * communityWith builds a listed community that given peers have joined. Tests that change
 * process-wide settings put them back in finally blocks.
 */
package com.renvotro.midnightmessenger.signal

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performFirstLinkClick
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.renvotro.midnightmessenger.MainActivity
import com.renvotro.midnightmessenger.carrier.Phone
import com.renvotro.midnightmessenger.host.AppHost
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.host.NewUser
import com.renvotro.midnightmessenger.host.NewUser.screenText
import com.renvotro.midnightmessenger.host.NewUser.settle
import com.renvotro.midnightmessenger.host.NewUser.tap
import com.renvotro.midnightmessenger.privacy.LoftHopSetting
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.eventually
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import com.renvotro.midnightmessenger.signal.SignalHarness.tapLast
import com.renvotro.midnightmessenger.signal.SignalHarness.waitForText
import com.renvotro.midnightmessenger.signalpilot.ChatPayload
import com.renvotro.midnightmessenger.signalpilot.CommunityRules
import com.renvotro.midnightmessenger.signalpilot.LiveLocation
import com.renvotro.midnightmessenger.signalpilot.LoftHopRoute
import com.renvotro.midnightmessenger.signalpilot.OwnProfile
import com.renvotro.midnightmessenger.signalpilot.ProfileDetails
import com.renvotro.midnightmessenger.signalpilot.RelayRoute
import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import com.renvotro.midnightmessenger.translate.ModelCatalog
import com.renvotro.midnightmessenger.translate.OnDeviceTranslator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * A 1:1 chat (and a group someone added the user to), opened as a new-message notification opens
 * it, with a second account on the relay stand-in as the other phone: arrivals, sending, and what
 * the screen offers around them (a file from the File tile, a message held until they're online).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class SignalChatScreenTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * Set by openChat or by a test's own sign-up; reading it before either has run throws.
     */
    private lateinit var me: String
    /**
     * The !! fails when no account is signed in.
     */
    private val myId: String get() = SignalMessaging.myAccountId()!!

    /**
     * delaySends and loftHop are passed straight to signUp.
     */
    private fun openChat(delaySends: Boolean = true, loftHop: Boolean = false): Peer {
        NewUser.start(app)
        me = runBlocking { signUp(delaySends = delaySends, loftHop = loftHop) }
        // Signing in starts the intro tour; this test skips it.
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        val peer = Peer()
        peer.say(me, "hi there")
        // Opens the chat the way a new-message notification does.
        NewMessageOpen.open(peer.id)
        assertTrue(app.screenText().toString(), app.waitForText("hi there"))
        return peer
    }

    private fun type(text: String) {
        // The composer is found by its "Message" text.
        app.onNode(hasSetTextAction() and hasText("Message")).performTextInput(text)
        app.settle(1)
    }

    private fun send(text: String) {
        type(text)
        app.onNode(hasContentDescription("Send") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        app.settle(1)
    }

    private fun tapDescribed(description: String) {
        // Exact description match; when several nodes match, the first is clicked.
        app.onAllNodes(hasContentDescription(description) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        app.settle()
    }

    /**
     * A substring match against every piece of screen text.
     */
    private fun shows(text: String) = app.screenText().any { text in it }

    /** A listed community of this user's that [members] have joined, each accepting the invitation. */
    private fun communityWith(name: String, handle: String, description: String, vararg members: Peer): String {
        // Created as listed (true) with default rules, under a handle made unique from handle.
        val group = runBlocking { SignalMessaging.createCommunity(ctx, name, SignalHarness.uniqueName(handle), description, true, CommunityRules()).getOrThrow() }
        // The members go in the second id list; the first list is empty.
        runBlocking { SignalMessaging.addGroupMembers(ctx, group, emptyList(), members.map { it.id }) }
        for (peer in members) {
            // Each member syncs until the group exists on their side, and only then accepts the
            // invitation.
            assertTrue(eventually { peer.account.sync(); peer.account.group(group) != null })
            peer.account.answerGroupInvitation(group, true)
        }
        return group
    }

    /** Runs [block] while the phone's way to the relay goes nowhere, as when it has lost its connection. */
    private fun offline(block: () -> Unit) {
        // The app's own route is wired first, so it can't replace the outage halfway.
        com.renvotro.midnightmessenger.privacy.TorController.install(ctx)
        val route = RelayRoute.default
        // Opening a server socket on port 0 gets a free port, and use closes it at once, so that
        // port is known and nothing listens on it.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        // Every relay connection is then sent through an HTTP proxy at that closed port and is
        // refused.
        RelayRoute.default = RelayRoute { java.net.Proxy(java.net.Proxy.Type.HTTP, java.net.InetSocketAddress("localhost", closed)) }
        try {
            block()
        } finally {
            // The earlier route comes back even when block throws.
            RelayRoute.default = route
        }
    }

    @Test
    fun showsArrivalsAndSends() {
        val peer = openChat()
        // Their key never changed: no safety-key warning.
        assertFalse(app.screenText().toString(), app.screenText().any { it.endsWith("safety key changed") })
        send("hello back")
        // eventually retries until the peer's inbox holds the text.
        assertTrue(eventually { peer.inbox().any { it.text == "hello back" } })
    }

    @Test
    fun theStickersButtonShowsItsWordAndOpensThePicker() {
        openChat()
        // The button shows its word and can be clicked.
        app.onNode(hasText("Stickers") and hasClickAction()).assertIsDisplayed()
        assertTrue(app.tap("Stickers"))
        assertTrue(app.screenText().toString(), shows("Stickers and GIFs"))
    }

    @Test
    fun undoSendHoldsOnlyWhenSwitchedOnAndUndoKeepsTheDraft() {
        // Undo send is switched on before the chat opens.
        PrivacyTricksStore.setUndoSend(SignalHarness.ctx, true)
        val peer = openChat()
        send("oops")
        // Undo puts "oops" back on screen, and the peer's inbox never gets it.
        assertTrue(app.screenText().toString(), app.tap("Undo"))
        assertTrue(app.screenText().toString(), "oops" in app.screenText())
        assertFalse(peer.inbox().any { it.text == "oops" })
    }

    @Test
    fun sentMessagesSayHowFarTheyGot() {
        val peer = openChat()
        send("are you there?")
        assertTrue(eventually { peer.inbox().any { it.text == "are you there?" } })
        // Their phone took it (and opened the chat): the bubble says so.
        assertTrue(app.screenText().toString(), eventually { app.settle(1); shows("· Delivered") })
    }

    @Test
    fun withCarrierWordsFromAppearanceASentMessageLands() {
        NewUser.start(app)
        me = runBlocking { signUp() }
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        try {
            // Tapping You, Appearance and then Carrier words switches the setting on.
            listOf("You", "Appearance", "Carrier words").forEach { assertTrue(app.screenText().toString(), app.tap(it)) }
            val peer = Peer()
            peer.say(me, "hi there")
            NewMessageOpen.open(peer.id)
            assertTrue(app.screenText().toString(), app.waitForText("hi there"))
            send("are you there?")
            assertTrue(eventually { peer.inbox().any { it.text == "are you there?" } })
            // With the setting on, the sent message's status reads "· ✓✓ Landed".
            assertTrue(app.screenText().toString(), eventually { app.settle(1); shows("· ✓✓ Landed") })
        } finally {
            // The setting is held for the whole test JVM: the other tests read the plain words.
            CarrierWordsSetting.set(ctx, false)
        }
    }

    @Test
    fun aChangedSafetyKeyIsAcceptedAndTheChatGoesOn() {
        val peer = openChat()
        // The peer's chat request is accepted before their key changes.
        runBlocking { SignalMessaging.acceptRequest(ctx, peer.id) }
        // They move to a new phone: the same account under a new identity key.
        val code = peer.account.createRecoveryCode()
        // Recovery with the peer's own code, into a new folder beside the app's cache folder named
        // by a random UUID, opens the moved account.
        val moved = SignalAccount.recover(
            File(ctx.cacheDir.parentFile, "peer-" + UUID.randomUUID()), SignalMessaging.sealer(), "https://relay.example", peer.username, code,
        ).account
        // sendText's other options are passed as null or false.
        moved.sendText(myId, "new phone, same me", null, null, null, null, false, false, null)
        assertTrue(app.screenText().toString(), app.waitForText("safety key changed"))
        // All they sent has landed before the user takes the new key.
        runBlocking { SignalMessaging.sync(ctx) }
        assertTrue(app.tap("Accept"))
        // Accepting opens the compare on their new number.
        assertTrue(app.screenText().toString(), app.waitForText("Done"))
        // Done closes the number compare, and the warning is gone after it.
        app.tapLast("Done")
        assertFalse(app.screenText().toString(), shows("safety key changed"))
        // What came with the new key opens once it is taken, under one notice of the change.
        assertTrue(app.screenText().toString(), app.waitForText("new phone, same me"))
        // Whole-text matches are counted: exactly one "Safety number changed" line.
        assertEquals(app.screenText().toString(), 1, app.screenText().count { it == "Safety number changed" })
        send("welcome back")
        // Each try syncs the moved account before reading its conversation with this user.
        assertTrue(eventually(30) { moved.sync(); moved.conversation(myId).any { it.text == "welcome back" } })
        moved.sendText(myId, "glad to be back", null, null, null, null, false, false, null)
        assertTrue(app.screenText().toString(), app.waitForText("glad to be back"))
    }

    @Test
    fun aStrangersChatIsAcceptedOrBlockedOrReportedFromItsBar() {
        val peer = openChat()
        // Report opens its dialog, and Cancel closes it.
        assertTrue(app.tap("Report"))
        assertTrue(app.screenText().toString(), shows("Report to the team"))
        app.tapLast("Cancel")
        assertTrue(app.tap("Block"))
        // The block dialog's wording is read from the app's string resource, and the peer is still
        // not blocked after Cancel.
        assertTrue(app.screenText().toString(), shows(SignalHarness.ctx.getString(com.renvotro.midnightmessenger.R.string.you_block_wording)))
        app.tapLast("Cancel")
        assertFalse(SignalMessaging.isBlocked(peer.id))
        assertTrue(app.tap("Accept"))
        // Accept adds the peer to the contact list.
        assertTrue(eventually { SignalMessaging.contactList().any { it.accountId == peer.id } })
        // The bar goes once they are a contact.
        assertTrue(app.screenText().toString(), eventually { app.settle(1); !shows("Accept") })
    }

    @Test
    fun aGroupInvitationIsAcceptedAndThenTheUserPosts() {
        NewUser.start(app)
        me = runBlocking { signUp() }
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        val peer = Peer()
        // The peer creates the group with this user as its one invited member.
        val group = peer.account.createGroup("Book club", listOf(myId))
        // Syncing until groupInvitedBy names the peer shows the invitation has arrived.
        assertTrue(eventually { runBlocking { SignalMessaging.sync(ctx) }; SignalMessaging.groupInvitedBy(group.id) == peer.id })
        // Group chats open through the same entry, with "group:" before the id.
        NewMessageOpen.open("group:${group.id}")
        assertTrue(app.screenText().toString(), app.waitForText("Book club"))
        assertTrue(shows("Decline"))
        assertTrue(app.tap("Accept"))
        // Accepting clears the pending invitation, and then the user can post.
        assertTrue(eventually { SignalMessaging.groupInvitedBy(group.id) == null })
        send("count me in")
        assertTrue(eventually(30) { peer.account.sync(); peer.account.groupConversation(group.id).any { it.text == "count me in" } })
    }

    /** Job: a post reported to the community's moderators shows in the owner's group info, where it is deleted for everyone. */
    @Test
    fun aReportedPostShowsInGroupInfoAndIsDeletedForEveryone() {
        NewUser.start(app)
        me = runBlocking { signUp() }
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        val bob = Peer("bob")
        val carol = Peer("carol")
        val group = communityWith("Lido Swimmers", "lido", "Dawn lanes", bob, carol)
        bob.account.sendGroupText(group, "cheap goggles, dm me", null, emptyList(), null, null, false)
        assertTrue(eventually { carol.account.sync(); carol.account.groupConversation(group).any { it.text == "cheap goggles, dm me" } })
        // Carol reports the post she received, with "spam" as the reason.
        carol.account.report(carol.account.groupConversation(group).single { it.text == "cheap goggles, dm me" }, "spam")
        // The community is this user's, and its reports reach this phone after a sync.
        assertTrue(eventually { runBlocking { SignalMessaging.sync(ctx) }; SignalMessaging.groupReports(group).isNotEmpty() })
        NewMessageOpen.open("group:$group")
        // Tapping the title opens the group info, where the reported post is listed after ": "
        // beside its reason.
        assertTrue(app.screenText().toString(), app.waitForText("Lido Swimmers") && app.tap("Lido Swimmers"))
        assertTrue(app.screenText().toString(), app.waitForText(": cheap goggles, dm me") && shows("spam"))
        assertTrue(app.tap("Delete for everyone"))
        assertTrue(eventually(30) { carol.account.sync(); carol.account.groupConversation(group).none { it.text == "cheap goggles, dm me" } })
        // The post's reports go with it.
        assertTrue(app.screenText().toString(), app.waitForText("Removed for everyone"))
        // Up to 20 settles while the row still shows, then it must be gone.
        repeat(20) { if (shows(": cheap goggles, dm me")) app.settle(1) }
        assertFalse(app.screenText().toString(), shows(": cheap goggles, dm me"))
    }

    /** Job: an official directory community's info offers its board, where "Show me on the board" puts you; an ordinary one's offers none. */
    @Test
    fun anOfficialCommunitysInfoOffersItsBoard() {
        NewUser.start(app)
        // The relay's admin, who marks a listed community official as the directory's form does.
        me = AppHost.RELAY_ADMIN
        // register gives null here, as on every sign-up these tests expect to succeed.
        assertEquals(null, runBlocking { SignalMessaging.register(ctx, null, me, "Keeper") })
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        // Two listed communities with handles made unique from "club"; only the first is marked
        // official.
        val (official, ordinary) = listOf("Harbour Swimmers", "Canal Rowers").map { name ->
            runBlocking { SignalMessaging.createCommunity(ctx, name, SignalHarness.uniqueName("club"), "", true, CommunityRules()).getOrThrow() }
        }
        // OfficialForm.from gives a pair; its second part goes to the admin call, and getOrThrow
        // fails the test if marking fails.
        runBlocking { CommunityDirectoryApi.adminMarkOfficial(official, OfficialForm.from(true, "1", null, false, "", null).second!!).getOrThrow() }
        NewMessageOpen.open("group:$ordinary")
        // The ordinary community's info is waited for until its handle, starting "@club_", shows.
        assertTrue(app.screenText().toString(), app.waitForText("Canal Rowers") && app.tap("Canal Rowers") && app.waitForText("@club_"))
        // Extra settling gives the info time to draw any board offer before the check that there
        // is none.
        app.settle(3)
        assertFalse(app.screenText().toString(), shows("Show me on the board") || shows("View board"))
        assertTrue(app.tapLast("Close"))
        NewMessageOpen.open("group:$official")
        assertTrue(app.screenText().toString(), app.waitForText("Harbour Swimmers") && app.tap("Harbour Swimmers"))
        assertTrue(app.screenText().toString(), app.waitForText("Show me on the board") && shows("View board"))
        // The switch is the toggleable node that sits beside the "Show me on the board" text.
        app.onNode(isToggleable() and hasAnySibling(hasText("Show me on the board"))).performSemanticsAction(SemanticsActions.OnClick)
        app.settle()
        assertTrue(app.tap("View board"))
        // The board lists the relay admin by username.
        assertTrue(app.screenText().toString(), app.waitForText("Leaderboard") && app.waitForText("@$me"))
    }

    /** Job: a member who left and a banned member are named as the member list names them, not by their id. */
    @Test
    fun aMemberWhoLeftAndABannedMemberKeepTheirCommunityName() {
        NewUser.start(app)
        me = runBlocking { signUp() }
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        val fern = Peer("fern")
        val leaver = Peer("leaver")
        val group = communityWith("Canal Gardeners", "canal", "Towpath beds", fern, leaver)
        // Both names are read while the two are still members.
        val fernName = SignalMessaging.communityName(group, fern.id)!!
        val leaverName = SignalMessaging.communityName(group, leaver.id)!!
        leaver.account.leaveGroup(group)
        // Syncs until the leaver is no longer among the group's members.
        assertTrue(eventually { runBlocking { SignalMessaging.sync(ctx) }; leaver.id !in SignalMessaging.group(group)!!.members })
        NewMessageOpen.open("group:$group")
        // The leave line uses the community name read earlier.
        assertTrue(app.screenText().toString(), app.waitForText("Left the group: $leaverName"))
        // In the group info: tap the group, then Fern's name, then Ban.
        assertTrue(app.tap("Canal Gardeners") && app.waitForText(fernName) && app.tap(fernName) && app.tap("Ban"))
        // The banned list names Fern the same way.
        assertTrue(app.screenText().toString(), app.waitForText("Banned") && shows(fernName))
    }

    @Test
    fun aLinkInAMessageAsksBeforeItOpens() {
        val peer = openChat()
        val link = "https://example.org/minutes"
        // The asterisks around look are formatting marks.
        peer.say(me, "*look* $link")
        // The marks are drawn, not shown.
        assertTrue(app.screenText().toString(), app.waitForText("look $link"))
        // Clicks the first link in the message's node.
        app.onNode(hasText("look $link", substring = true)).performFirstLinkClick()
        app.settle()
        assertTrue(app.screenText().toString(), shows("Link") && app.tapLast("Cancel"))
        // Cancel opens nothing: no activity was started.
        assertEquals(null, shadowOf(app.activity).nextStartedActivity)
        app.onNode(hasText("look $link", substring = true)).performFirstLinkClick()
        app.settle()
        assertTrue(app.tapLast("Open"))
        // Open starts an activity whose data is the link's Uri.
        assertEquals(Uri.parse(link), shadowOf(app.activity).nextStartedActivity.data)
    }

    @Test
    fun aDraftIsKeptOnLeavingAndADraftFromAnotherDeviceCanBeUndone() {
        val peer = openChat()
        type("half a thought")
        tapDescribed("Back")
        // Leaving the chat with text in the composer shows a "Draft kept" toast.
        assertEquals("Draft kept", ShadowToast.getTextOfLatestToast())
        NewMessageOpen.open(peer.id)
        assertTrue(app.screenText().toString(), app.waitForText("half a thought"))
        // The same chat's draft edited on the user's tablet.
        val later = System.currentTimeMillis() + 1
        // The received draft is stamped 1 ms after now, later than the one typed above.
        ChatDraftSync.received(ctx, listOf(ChatPayload.DraftSync(peer.id, "from my tablet", null, null, null, later, 2, later)))
        assertTrue(app.screenText().toString(), app.waitForText("Draft updated from another device"))
        assertTrue(shows("from my tablet"))
        // Undo brings the local draft back and drops the received one.
        assertTrue(app.tap("Undo"))
        assertTrue(app.screenText().toString(), shows("half a thought") && !shows("from my tablet"))
    }

    @Test
    fun translationOptionsOpenFromTheChatMenu() {
        openChat()
        tapDescribed("Options")
        // The menu item's label begins with a globe emoji.
        assertTrue(app.tap("🌐 Translation"))
        assertTrue(app.screenText().toString(), shows("Translate what I send"))
    }

    /** Job: with outgoing translation on, Send waits for the draft's translation instead of sending the raw words. */
    @Test
    fun withOutgoingTranslationOnSendWaitsForTheDraftsTranslation() {
        // The English to German pack, installed as a download leaves it (its files at the catalog's sizes), in the
        // store of the app's translator (made once per process, so in an earlier test's files when one made it).
        val direction = ModelCatalog.load(ctx)!!.direction("en", "de")!!
        val store = OnDeviceTranslator.get(ctx)!!.store
        // Each file is created at the size the catalog lists for it, by setLength on an empty
        // file; finish must then accept the pack.
        direction.files.forEach { f -> RandomAccessFile(store.path(direction, f).apply { parentFile!!.mkdirs() }, "rw").use { it.setLength(f.size) } }
        assertTrue(store.finish(direction))
        val peer = openChat()
        peer.say(me, "Ich bin morgen nicht da, danke schön")
        assertTrue(app.waitForText("Ich bin morgen"))
        tapDescribed("Options")
        assertTrue(app.tap("🌐 Translation") && app.tap("Translate what I send") && app.tapLast("Done"))
        app.onNode(hasSetTextAction() and hasText("Message")).performTextInput("see you on Friday")
        // 100 ms of test time after typing, Send is still disabled.
        app.mainClock.advanceTimeBy(100)
        app.onNode(hasContentDescription("Send")).assertIsNotEnabled()
    }

    /** Job: a 1:1 chat says whether messages to this person go sealed, and why not. */
    @Test
    fun aChatSaysWhetherItsMessagesGoSealed() {
        openChat()
        // A new account's chat shows sealed sending as off, with its reason.
        assertTrue(app.screenText().toString(), shows("Off: the Lofts see that your messages come from your account."))
    }

    /** Job: a contact's shared interests show on their profile. */
    @Test
    fun aContactsSharedInterestsShowOnTheirProfile() {
        val peer = openChat()
        // The peer saves a profile with the display name Hana and the interest id "hiking".
        peer.account.saveOwnProfile(OwnProfile("Hana", details = ProfileDetails(interestIds = listOf("hiking"))))
        assertTrue(app.screenText().toString(), app.waitForText("Hana") && app.tap("Hana"))
        // The interest shows as its emoji and label.
        assertTrue(app.screenText().toString(), app.waitForText("🥾 Hiking"))
    }

    @Test
    fun aFriendsLiveLocationShowsInTheirChatAndMyShareStopsThere() {
        // Location permission is granted, and the fused provider is enabled and given a fix,
        // before the chat opens.
        shadowOf(SignalHarness.ctx as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val places = ctx.getSystemService(LocationManager::class.java)!!
        shadowOf(places).setLocationEnabled(true)
        shadowOf(places).setProviderEnabled(LocationManager.FUSED_PROVIDER, true)
        shadowOf(places).simulateLocation(Location(LocationManager.FUSED_PROVIDER).apply {
            latitude = 48.8606; longitude = 2.3376; accuracy = 10f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        val peer = openChat()
        // The peer shares an exact location with this user for an hour.
        peer.account.startLiveLocation(myId, LiveLocation.Duration.HOUR_1, LiveLocation.Precision.EXACT)
        // One tick with the peer's point and a 10 m accuracy.
        peer.account.liveLocationTick(48.8566, 2.3522, 10f, { null }, false)
        assertTrue(app.screenText().toString(), app.waitForText("is sharing their location"))
        // The phone's next fix answers the card's ask for where the user is.
        shadowOf(places).simulateLocation(Location(LocationManager.FUSED_PROVIDER).apply {
            latitude = 48.8606; longitude = 2.3376; accuracy = 10f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // The two points differ by about 0.004° of latitude and 0.015° of longitude, roughly 1.2
        // km or about 0.7 mi apart.
        assertTrue(app.screenText().toString(), app.waitForText("mi away"))
        assertTrue(app.tap("Open in Maps"))
        // Open in Maps starts a geo: Uri that names the peer's point both as the position and as
        // the query.
        assertEquals("geo:48.8566,2.3522?q=48.8566,2.3522", shadowOf(app.activity).nextStartedActivity.data.toString())

        // This user's own share goes to the peer, at city precision for an hour.
        runBlocking { SignalMessaging.startLiveLocation(ctx, peer.id, LiveLocation.Duration.HOUR_1, LiveLocation.Precision.CITY) }
        assertTrue(app.screenText().toString(), app.waitForText("sharing your location until"))
        assertTrue(app.tap("Stop sharing"))
        // Stop sharing leaves no live shares.
        assertTrue(eventually { SignalMessaging.liveLocationShares().isEmpty() })
    }

    /** Job: the privacy picked in a chat's money sheet is where the next payment starts. */
    @Test
    fun theMoneySheetStartsWhereThePrivacyWasLastPicked() {
        // The test dollar's record in this build is a placeholder; a validated one stands in.
        val cached = com.renvotro.midnightmessenger.wallet.TestDollar::class.java.getDeclaredField("cached").apply { isAccessible = true }
        // Reflection writes the private static field cached with a pair of the network name and
        // the parsed record; the finally block writes null back.
        cached.set(null, "preview" to com.renvotro.midnightmessenger.wallet.TestDollar.parse(
            """{"version":1,"deployed":true,"network":"preview","symbol":"tUSD-MS","decimals":6,"contractAddress":"${"a".repeat(64)}","tokenId":"${"b".repeat(64)}"}""", "preview"))
        try {
            openChat()
            // True when some node with this text is also selected.
            fun selected(label: String) = app.onAllNodes(hasText(label) and isSelected()).fetchSemanticsNodes().isNotEmpty()
            tapDescribed("Options")
            assertTrue(app.tap("Send tokens"))
            // A new user's payments start private, on the test dollar.
            assertTrue(app.screenText().toString(), selected("tUSD-MS") && selected("Private"))
            // Public is picked and the sheet is cancelled without paying.
            assertTrue(app.tap("Public"))
            assertTrue(app.tapLast("Cancel"))
            tapDescribed("Options")
            assertTrue(app.tap("Send tokens"))
            // On reopening, tNIGHT is selected, so the Public pick was kept.
            assertTrue(app.screenText().toString(), selected("tNIGHT"))
        } finally {
            cached.set(null, null)
        }
    }

    @Test
    fun withLoftHopWaitingTheNextMessageGoesDirectlyWhenAsked() {
        val peer = openChat(delaySends = false)
        // The setting is switched on, then SignalMessaging is told it changed.
        LoftHopSetting.set(ctx, true)
        SignalMessaging.loftHopChanged()
        try {
            // Neither a hop nor the direct route answers for a while.
            offline {
                send("over the hop")
                assertTrue(app.screenText().toString(), app.waitForText("Waiting for Lofts"))
            }
            // offline has returned, so the route works again, and Send directly delivers the
            // waiting message.
            assertTrue(app.tap("Send directly"))
            assertTrue(eventually { peer.inbox().any { it.text == "over the hop" } })
            // loftHopTaken records that this message went directly.
            assertEquals(LoftHopRoute.Taken.SentDirectly, SignalMessaging.loftHopTaken(peer.id))
        } finally {
            LoftHopSetting.set(ctx, false)
        }
    }

    @Test
    fun loftHopIsInForceOnANewAccountWithoutTouchingTheSwitch() {
        // The setting as a new install stores it (on); the switch is not touched.
        openChat(delaySends = false, loftHop = true)
        offline {
            send("over the hop")
            assertTrue(app.screenText().toString(), app.waitForText("Waiting for Lofts"))
        }
    }

    @Test
    fun aMessageWaitingToSendSaysWhyAndCanBeDeleted() {
        val peer = openChat(delaySends = false)
        offline {
            send("not yet")
            assertTrue(app.screenText().toString(), app.waitForText("Waiting"))
            assertTrue(app.tap("not yet"))
            // Either label of the delete item is accepted; the next Delete confirms it.
            assertTrue(app.screenText().toString(), app.tapLast("Delete message") || app.tapLast("Delete"))
            assertTrue(app.screenText().toString(), app.tapLast("Delete"))
            assertTrue(eventually { SignalMessaging.conversation(peer.id).none { it.text == "not yet" } })
        }
    }

    @Test
    fun theDraftersAboutAiFeaturesOpensThePrivateAiHub() {
        openChat()
        tapDescribed("Options")
        assertTrue(app.tap("Help me write"))
        assertTrue(app.screenText().toString(), app.tap("About AI features"))
        assertTrue(app.screenText().toString(), shows("Runs on this phone. Nothing is sent."))
    }

    @Test
    fun thePersonTypingShowsAboveTheComposer() {
        val peer = openChat()
        // The peer's typing signal is switched on, then off.
        peer.account.sendTyping(myId, true)
        assertTrue(app.screenText().toString(), app.waitForText("is typing…"))
        peer.account.sendTyping(myId, false)
        assertTrue(eventually { app.settle(1); !shows("is typing…") })
    }

    @Test
    fun whileScrollingTheDayOfTheMessagesInViewShows() {
        val peer = openChat()
        repeat(30) { peer.say(me, "line $it") }
        assertTrue(app.waitForText("line 29"))
        // At rest no day label shows.
        assertFalse(app.screenText().toString(), shows("Today"))
        // The finger goes down at the centre and moves 400 px downwards without lifting.
        app.onNode(hasScrollAction()).performTouchInput { down(center); moveBy(Offset(0f, 400f)) }
        app.settle(1)
        assertTrue(app.screenText().toString(), shows("Today"))
        // Lifting the finger ends the drag.
        app.onNode(hasScrollAction()).performTouchInput { up() }
    }

    @Test
    fun theComposerFormatsASelectionAndOffersWritingHelp() {
        val peer = openChat()
        type("hello world")
        // Selects characters 0 to 5, the word hello.
        app.onNode(hasSetTextAction()).performTextInputSelection(TextRange(0, 5))
        app.settle(1)
        assertTrue(app.tap("Bold"))
        app.onNode(hasContentDescription("Send") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        // Bold wraps the selection in asterisks in the text that is sent.
        assertTrue(eventually { peer.inbox().any { it.text == "*hello* world" } })
        app.onNode(hasSetTextAction()).performTextInput("polish me")
        app.settle(1)
        assertTrue(app.screenText().toString(), app.tap("Try AI"))
        assertTrue(app.screenText().toString(), shows("Write with personal AI"))
    }

    @Test
    fun fileTileTakesAFileThroughTheFilePath() {
        openChat()
        fun pick(name: String, bytes: ByteArray) {
            tapDescribed("Attach")
            tapDescribed("File")
            // The File tile starts a document picker for a result.
            val picker = shadowOf(app.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            // The picker's answer comes back as RESULT_OK with a Uri that Phone.picked builds from
            // the name, the type and the bytes.
            shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Phone.picked(name, "text/plain", bytes)))
        }
        // A file that can't be read is refused in the file path's own words.
        pick("empty.txt", ByteArray(0))
        // The empty file gets the file path's refusal.
        assertTrue(app.screenText().toString(), app.waitForText("Couldn't read this file"))
        // A text file is not media: its card asks before sending; Cancel drops it.
        pick("rota-notes.txt", "Mon Ada, Tue Bob".toByteArray())
        assertTrue(app.screenText().toString(), app.waitForText("Send file?") && shows("rota-notes.txt"))
        assertTrue(app.tapLast("Cancel"))
        assertFalse(app.screenText().toString(), shows("rota-notes.txt"))
        pick("rota-notes.txt", "Mon Ada, Tue Bob".toByteArray())
        assertTrue(app.screenText().toString(), app.waitForText("Send file?") && app.tapLast("Send"))
        // Handed to the send, which holds it a moment for Undo.
        assertTrue(app.screenText().toString(), shows("rota-notes.txt") && shows("Undo"))
    }

    @Test
    fun messagesHeldUntilTheyreOnlineReachThemOnce() {
        val peer = openChat()
        val texts = listOf("Call me when you land, whatever the hour", "Bring the spare key", "The ferry leaves at six")
        for (text in texts) {
            type(text)
            // A long press on Send opens the send options.
            app.onNode(hasContentDescription("Send") and hasClickAction()).performSemanticsAction(SemanticsActions.OnLongClick)
            app.settle()
            assertTrue(app.screenText().toString(), app.tap("When they're online"))
        }
        tapDescribed("Back")
        assertTrue(app.waitForText("Messages"))
        // The chats list sends them while the screen keeps drawing; then the last jittered send lands.
        repeat(60) { app.settle(1) }
        // After the frames, three seconds of wall time let the last send land.
        Thread.sleep(3_000)
        val arrived = peer.inbox()
        // texts.map { 1 } is [1, 1, 1]; a message that arrived twice would show 2 in its place.
        assertEquals(texts.map { 1 }, texts.map { text -> arrived.count { it.text == text } })
    }

    @Test
    fun theTimerDialogSaysWhatTheTimerDoes() {
        openChat()
        tapDescribed("Options")
        assertTrue(app.tap("Disappearing messages"))
        assertTrue(app.screenText().toString(), shows("Messages don't disappear."))
    }

    @Test
    fun chatWrappedOfAShortChatSaysHowManyMessagesItNeeds() {
        openChat()
        send("hello back")
        send("all good?")
        tapDescribed("Options")
        assertTrue(app.tap("Chat wrapped"))
        // Three messages: the page says how many wrapped needs (ChatWrapped.MIN_MESSAGES).
        assertTrue(app.screenText().toString(), app.waitForText("Wrapped opens once this chat has 10 messages."))
        assertTrue(app.screenText().toString(), shows("This chat is still growing"))
    }

    @Test
    fun someoneOfferingMoneyIsAnsweredFromTheirMessage() {
        val peer = openChat()
        // Their app offers to send money; the test's account has no call for that message, so it
        // sends it as such an app does.
        val at = System.currentTimeMillis()
        // A payment ask for "5", stamped with the same time it is sent at.
        peer.sendToMe(ChatPayload.PaymentAsk("5", at), at)
        assertTrue(app.screenText().toString(), app.waitForText("Ask them to share"))
        assertTrue(app.tap("Ask them to share"))
        // No wallet on this phone yet, so there is no address to share: it says so.
        assertTrue(app.screenText().toString(), app.waitForText(ctx.getString(com.renvotro.midnightmessenger.R.string.sm_err_no_wallet)))
    }

    @Test
    fun aWalletAddressNobodyAskedForIsNotKept() {
        val peer = openChat()
        // Their app answers a wallet request this phone never sent, as such an app does.
        val at = System.currentTimeMillis()
        peer.sendToMe(ChatPayload.WalletReply("midnight", "preprod", "mn_addr_preprod1qxyz", at), at)
        peer.say(me, "sent you my address")
        assertTrue(app.screenText().toString(), app.waitForText("sent you my address"))
        // The later message is waited for first; after it, no wallet for the peer is kept on that
        // chain and network.
        assertTrue(SignalMessaging.walletsOf(peer.id, "midnight", "preprod").isEmpty())
    }

    @Test
    fun receiptsAndProfileSharesDoNotWakeTheirPhone() {
        NewUser.start(app)
        me = runBlocking { signUp(delaySends = false) }
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        val peer = Peer()
        // Their phone is woken through its push endpoint: here a listener counting the relay's wake-ups.
        val wakes = java.util.concurrent.atomic.AtomicInteger()
        // A local HTTP server on a free port counts every request and answers 200 with no body.
        val push = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("localhost", 0), 0)
        push.createContext("/") { wakes.incrementAndGet(); it.sendResponseHeaders(200, -1); it.close() }
        push.start()
        try {
            // The peer's push endpoint is set to that server.
            peer.account.relay.setUnifiedPushEndpoint("http://localhost:${push.address.port}/up")
            peer.say(me, "hi there")
            NewMessageOpen.open(peer.id)
            assertTrue(app.screenText().toString(), app.waitForText("hi there"))
            send("hello back")
            assertTrue(eventually { peer.inbox().any { it.text == "hello back" } })
            // Only the message woke them, not the receipts and the profile share that went first.
            assertTrue(eventually { wakes.get() >= 1 })
            // A further second gives any late wake-up time to arrive before the count is checked
            // as exactly one.
            Thread.sleep(1_000)
            assertEquals(1, wakes.get())
        } finally {
            // The server stops at once, even when an assertion fails.
            push.stop(0)
        }
    }

    @Test
    fun aShortVideoPlaysInPlace() {
        val peer = openChat()
        // 4096 bytes of video with a duration of 4,000 ms.
        peer.account.sendMedia(myId, PreparedMedia(ByteArray(4096) { it.toByte() }, "video/mp4", null, 4_000L), null, false, null)
        assertTrue(app.screenText().toString(), eventually(20) {
            app.settle(1)
            // 4,000 ms shows as 0:04, in a description found through the unmerged tree.
            app.onAllNodes(hasContentDescription("0:04", substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        })
    }

    @Test
    fun aGroupBillIsSplitFromTheChatMenu() {
        NewUser.start(app)
        me = runBlocking { signUp() }
        if (app.waitForText("Skip tour", 3)) app.tap("Skip tour")
        val peer = Peer()
        // The group holds this user and the peer, who is added by username.
        val groupId = runBlocking { SignalMessaging.createGroup(ctx, "Dinner", listOf(peer.username)).getOrThrow() }
        NewMessageOpen.open("group:$groupId")
        assertTrue(app.waitForText("Dinner"))
        tapDescribed("Options")
        assertTrue(app.tap("Split bill"))
        // A total of 10 is entered.
        app.onNode(hasSetTextAction() and hasText("Total")).performTextInput("10")
        app.settle(1)
        assertTrue(app.tap("Review"))
        // Split equally with the user: one request, for the other half.
        assertTrue(app.screenText().toString(), shows("Send 1 request") && app.screenText().any { it.startsWith(SignalMessaging.displayNameOf(peer.account.accountId) + ": 5") })
    }
}
