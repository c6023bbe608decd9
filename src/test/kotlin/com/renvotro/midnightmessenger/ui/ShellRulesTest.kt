/*
 * Checks the pure decision helpers behind the shell's screens by calling them with plain values
 * and comparing their results, with no Android runtime involved. The checks cover first-run order,
 * appearance storage and scaling, inbox filtering and selection, archive review, history search
 * and media paging, composer delivery, the privacy score, the comic strip, story rings, report
 * links, permission steps, tour routing, status labels, avatars and quick contact lookup. The
 * `chat` and `message` builders keep every other field fixed, so each assertion turns only on the
 * values it passes.
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.carrier.MmsHistoryContent
import com.renvotro.midnightmessenger.carrier.MmsHistoryPart
import com.renvotro.midnightmessenger.carrier.MmsMediaReference
import com.renvotro.midnightmessenger.data.ChatOptions
import com.renvotro.midnightmessenger.data.DisplayMessage
import com.renvotro.midnightmessenger.data.DraftPresence
import com.renvotro.midnightmessenger.model.ChannelSecurity
import com.renvotro.midnightmessenger.model.Conversation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules the shell's jobs rest on, called as their screens call them. */
class ShellRulesTest {
    /**
     * Every built chat has its id as its display name, `+1555` plus the id as its address, one
     * participant and is not archived, so only the id, unread count and channel vary between rows.
     */
    private fun chat(id: String, unread: Int = 0, security: ChannelSecurity = ChannelSecurity.CARRIER_SMS) =
        Conversation(id = id, displayName = id, address = "+1555$id", preview = "", time = "", unread = unread,
            security = security, participantCount = 1, archived = false)

    /**
     * The arguments are passed by position as id, body, time, direction and a fixed "sent" status.
     * MMS content is attached only when parts are given, so a plain text message carries null
     * content.
     */
    private fun message(id: String, body: String, outgoing: Boolean = false, at: Long = 0L, parts: List<MmsHistoryPart> = emptyList()) =
        DisplayMessage(id, body, at, outgoing, "sent", if (parts.isEmpty()) null else MmsHistoryContent(body, "", "", parts))

    // --- first-run order (MainActivity.onCreate and the shell's first-run layer) ---

    @Test
    fun introShowsOnceLanguageIsConfirmedAndOnlyFromTheLauncher() {
        // A new user without a confirmed language: the intro waits for the language wall.
        assertFalse(FirstRunOrder.introAtLaunch(launcher = true, introSeen = false, languageConfirmed = false))
        // From the launcher, an unseen intro is queued for after the language step, even though
        // the language is not yet confirmed.
        assertTrue(FirstRunOrder.introAfterLanguage(launcher = true, introSeen = false, languageConfirmed = false))
        // Once the language is confirmed, a deferred intro is shown in the flow.
        assertTrue(FirstRunOrder.showIntroInFlow(deferred = true, introSeen = false, languageConfirmed = true))
        // A link or notification entry never shows it; a seen intro never again.
        assertFalse(FirstRunOrder.introAtLaunch(launcher = false, introSeen = false, languageConfirmed = true))
        // A deferred intro is still dropped once it has been seen.
        assertFalse(FirstRunOrder.showIntroInFlow(deferred = true, introSeen = true, languageConfirmed = true))
    }

    // --- appearance (You › Appearance, saved by MainActivity through the store's codec) ---

    @Test
    fun appearanceSurvivesEncodeAndDecode() {
        // Every field is set away from its default, and the last density entry is used, so a field
        // lost in either direction would break the equality below.
        val chosen = AppearancePreferences(accentKey = "slate", density = InterfaceDensity.entries.last(), largerText = true,
            colorMode = ColorMode.DARK, colorModeChosen = true, uiSize = UiSize.LARGEST, communityLayout = CommunityLayout.COMPACT)
        // This relies on data-class equality, so decode(encode(x)) must give back every field
        // exactly.
        assertEquals(chosen, AppearancePreferenceCodec.decode(AppearancePreferenceCodec.encode(chosen)))
    }

    @Test
    fun unknownOrUnchosenStoredValuesFallBackToDefaults() {
        // This holds an unknown accent, a dark mode with no `colorModeChosen` key, and a size name
        // that is not in `UiSize`.
        val decoded = AppearancePreferenceCodec.decode(mapOf("accent" to "neon", "colorMode" to "DARK", "uiSize" to "HUGE"))
        // An accent key that is not recognised falls back to "midnight" rather than failing.
        assertEquals("midnight", decoded.accentKey)
        // A dark mode stored without a recorded choice follows the phone.
        assertEquals(ColorMode.SYSTEM, decoded.colorMode)
        assertFalse(decoded.colorModeChosen)
        // An unknown size name falls back to DEFAULT instead of throwing.
        assertEquals(UiSize.DEFAULT, decoded.uiSize)
    }

    @Test
    fun uiScaleTapersWithSystemFontAndIsCappedByWidth() {
        // With a system font scale of 1 on a 411 dp screen, DEFAULT yields 1.1.
        assertEquals(1.1f, AppearancePreferenceCodec.uiScale(UiSize.DEFAULT, 1f, 411), 0.0001f)
        // A 360 dp screen caps LARGEST at 360/320.
        assertEquals(1.125f, AppearancePreferenceCodec.uiScale(UiSize.LARGEST, 1f, 360), 0.0001f)
        // From a system scale of 1.75 the app adds nothing; a narrow screen never goes below 1.
        assertEquals(1f, AppearancePreferenceCodec.uiScale(UiSize.LARGEST, 1.8f, 411), 0.0001f)
        // Worked case: the width cap is 280/320 = 0.875, which is below 1, so the scale is held at
        // 1.
        assertEquals(1f, AppearancePreferenceCodec.uiScale(UiSize.LARGER, 1f, 280), 0.0001f)
        // A system scale of 1.2 combined with the larger-text setting must produce a font scale
        // that counts as large text.
        assertTrue(AppearancePreferenceCodec.isLargeText(AppearancePreferenceCodec.fontScale(1.2f, true)))
    }

    // --- inbox organisation (filter bar, pin, mute) ---

    @Test
    fun pinnedChatsComeFirstAndCountsCoverEveryFilter() {
        // Only row "a" is unread, and the rows are given in the order a, b, c.
        val rows = listOf(chat("carrier:a", unread = 1), chat("carrier:b"), chat("carrier:c"))
        // Row "c" is pinned and row "b" is muted until 10_000. At now = 5_000 that mute is still
        // in force.
        val options = mapOf("carrier:c" to ChatOptions(pinned = true), "carrier:b" to ChatOptions(mutedUntil = 10_000L))
        // Row "b" also has a draft. The chosen filter is ALL, yet counts are still expected for
        // every filter.
        val view = InboxOrganization.selectView(rows, options, mapOf("carrier:b" to DraftPresence.PRESENT), InboxFilter.ALL, now = 5_000L)
        // The pinned "c" moves ahead, and the other rows come after it as a then b.
        assertEquals(listOf("carrier:c", "carrier:a", "carrier:b"), view.rows.map { it.id })
        assertEquals(1, view.counts[InboxFilter.UNREAD])
        assertEquals(1, view.counts[InboxFilter.MUTED])
        // Each count is 1: "a" is unread, and "b" is both muted and has a draft.
        assertEquals(1, view.counts[InboxFilter.DRAFTS])
        // A mute that ran out no longer counts.
        assertEquals(0, InboxOrganization.selectView(rows, options, emptyMap(), InboxFilter.MUTED, now = 20_000L).counts[InboxFilter.MUTED])
    }

    @Test
    fun transportFilterLeavesOtherChannelsOutOfRowsAndCounts() {
        // Both rows are unread, but they are on different channels.
        val rows = listOf(chat("carrier:a", unread = 1), chat("signal:b", unread = 1, security = ChannelSecurity.PRIVATE_E2EE))
        // This picks the transport entry bound to the end-to-end channel. `first` throws if no
        // entry has that channel.
        val transport = InboxTransport.entries.first { it.channel == ChannelSecurity.PRIVATE_E2EE }
        // Under UNREAD plus that transport, only the private row may remain.
        val view = InboxOrganization.selectView(rows, emptyMap(), emptyMap(), InboxFilter.UNREAD, transport)
        assertEquals(listOf("signal:b"), view.rows.map { it.id })
        // ALL counts 1, not 2, so the counts are taken after the transport filter, not over every
        // row.
        assertEquals(1, view.counts[InboxFilter.ALL])
    }

    @Test
    fun selectionStopsAtTheCapButStillRemoves() {
        // This builds a selection already at the cap: ids c1 to cMAX_SELECTED.
        val full = (1..InboxOrganization.MAX_SELECTED).map { "c$it" }.toSet()
        // Adding to a full selection returns it unchanged rather than growing past the cap.
        assertEquals(full, InboxOrganization.toggle(full, "extra"))
        // Removing still works at the cap.
        assertEquals(full - "c1", InboxOrganization.toggle(full, "c1"))
    }

    // --- archive review (bulk archive dialog) ---

    @Test
    fun archiveReviewRejectsDuplicatesAndStaleSelections() {
        val rows = listOf(chat("a"), chat("b"), chat("c"))
        // The ids come back in row order (a, c), not in selection order (c, a). The `!!` is needed
        // because a rejected confirmation is null.
        assertEquals(listOf("a", "c"), ArchiveReviewSelection.confirm(rows, setOf("c", "a"))!!.toList())
        // One id that is not among the rows voids the whole confirmation rather than just being
        // skipped.
        assertNull(ArchiveReviewSelection.confirm(rows, setOf("a", "gone")))
        // When an id appears twice among the rows, select-all yields nothing.
        assertTrue(ArchiveReviewSelection.all(rows + chat("a")).isEmpty())
        // Toggling drops the stale "gone" and adds "b".
        assertEquals(setOf("b"), ArchiveReviewSelection.toggle(rows, setOf("gone"), "b"))
    }

    // --- chat history search and the media browser ---

    @Test
    fun historySearchMatchesBodiesAndAttachmentNamesWithinFilters() {
        // One instance is reused for all three searches, so the edited-body check runs after it
        // has already answered for the old bodies.
        val search = HistorySearch()
        // Message 2's body lacks the word; only its attachment name "NOON-beach.jpg" can match.
        val messages = listOf(
            message("1", "Lunch at noon?"),
            message("2", "photo", outgoing = true, parts = listOf(MmsHistoryPart(1, "image/jpeg", "NOON-beach.jpg"))),
            message("3", "later"),
        )
        // The padded, lower-case query still hits "noon?" and "NOON-beach.jpg", so the query is
        // trimmed and matching ignores case.
        assertEquals(listOf("1", "2"), search.search(messages, "  noon ", HistoryDirection.ALL).map { it.id })
        // Message 1 is incoming by default, so only message 2 is left under OUTGOING.
        assertEquals(listOf("2"), search.search(messages, "noon", HistoryDirection.OUTGOING).map { it.id })
        // An edited body is searched again, not taken from the previous result.
        val edited = listOf(message("1", "Lunch at one?"), messages[1], messages[2])
        assertEquals(listOf("2"), search.search(edited, "noon", HistoryDirection.ALL).map { it.id })
    }

    @Test
    fun mediaBrowserPagesAndFallsBackToTheLastPage() {
        // Even n gets video and odd n gets an image, so the images are 1, 3 and 5, and the videos
        // are 2 and 4.
        val entries = (1..5).map { n ->
            val part = MmsHistoryPart(n.toLong(), if (n % 2 == 0) "video/mp4" else "image/jpeg", "file$n")
            // Each entry's message time is n, tying the entries to times 1 to 5.
            MessageMediaEntry(MmsMediaReference(1, n.toLong(), part), message("m$n", "", at = n.toLong(), parts = listOf(part)))
        }
        val index = MessageMediaIndex(entries)
        val photos = index.select(MessageMediaFilter.PHOTOS, limit = 2)
        // The total is 3, the odd-numbered images, even though only 2 are on this page.
        assertEquals(3, photos.total)
        assertTrue(photos.hasNext)
        // The label is 1-based and inclusive, with an en dash.
        assertEquals("1–2 of 3 attachments", photos.rangeLabel)
        val past = index.select(MessageMediaFilter.ALL, offset = 9, limit = 2)
        // Offset 9 is past 5 entries. With pages of 2 starting at 0, 2 and 4, it falls back to 4,
        // the start of the last page.
        assertEquals(4, past.offset)
        // The last page holds only entry 5, hence "5–5".
        assertEquals("5–5 of 5 attachments", past.rangeLabel)
        // `entries[2]` is image 3, the second of the photos 1, 3 and 5. Position numbers are
        // 1-based within the filtered list.
        assertEquals(2, photos.position(entries[2].reference)!!.number)
    }

    // --- composer delivery (send SMS / MMS) ---

    @Test
    fun composerSendsTextOnlyOnOneToOneCarrierChatsWithoutAttachments() {
        // Per the test's name, this is a one-to-one carrier SMS chat with nothing attached, which
        // may send plain text.
        val sms = ComposerDeliveryPolicy.resolve(ChannelSecurity.CARRIER_SMS, 1, 0)
        assertTrue(sms.canSendText)
        // A single attachment moves the send path to MMS and blocks plain text.
        val withPhoto = ComposerDeliveryPolicy.resolve(ChannelSecurity.CARRIER_SMS, 1, 1)
        assertTrue(withPhoto.needsMms)
        assertFalse(withPhoto.canSendText)
        assertTrue(withPhoto.canSendMms)
        val group = ComposerDeliveryPolicy.resolve(ChannelSecurity.CARRIER_GROUP_MMS, 1, 0)
        // Group MMS is refused with a user-facing reason rather than a boolean alone.
        assertEquals("Group sending isn't connected in this build.", group.unavailableReason)
        // A chat whose RCS is pending is not treated as carrier.
        assertFalse(ComposerDeliveryPolicy.resolve(ChannelSecurity.RCS_PENDING, 1, 0).carrier)
    }

    // --- privacy center score ---

    @Test
    fun privacyScoreCountsOnlyWhatIsScoredAndClampsProgress() {
        // The float is progress and the last int is the weight. The "lofts" check has weight 0,
        // and the "lock" check's progress of 3 is out of range.
        val checks = listOf(
            PrivacyCheck("chats", "Chats", "on", 1f, PrivacyScore.CHATS),
            PrivacyCheck("safety", "Safety", "2 of 4", PrivacyScore.verifiedProgress(2, 4)!!, PrivacyScore.SAFETY_NUMBERS),
            PrivacyCheck("recovery", "Recovery", "none", 0f, PrivacyScore.RECOVERY),
            PrivacyCheck("lofts", "Lofts", "info", 1f, 0),
            PrivacyCheck("lock", "Lock", "over", 3f, PrivacyScore.APP_LOCK),
        )
        // 25 + 5 + 0 + 10 of 65.
        assertEquals(62, PrivacyScore.score(checks))
        // When nothing carries weight, the score is null rather than 0.
        assertNull(PrivacyScore.score(listOf(PrivacyCheck("lofts", "Lofts", "info", 1f, 0))))
        // A score of 70 is labelled "Good".
        assertEquals("Good", PrivacyScore.label(70))
        // Zero contacts gives null progress, so no division by zero reaches the score.
        assertNull(PrivacyScore.verifiedProgress(0, 0))
    }

    // --- Friday Funnies ---

    @Test
    fun funniesStripIsParsedOnlyWithAnImageOnTheSite() {
        // The relative image path is joined onto the strip site's https origin, and the plain-http
        // source link is dropped.
        val strip = FunniesPolicy.parse("""{"number":7,"title":"Pigeons","image":"/comics/7.png","source":{"url":"http://x"}}""")!!
        assertEquals("https://strips.example/comics/7.png", strip.image)
        assertNull(strip.sourceUrl)
        // An absolute image on a host that only begins with the site's host name is refused, so
        // hosts must match exactly.
        assertNull(FunniesPolicy.parse("""{"number":7,"title":"Pigeons","image":"https://strips.example.evil/7.png"}"""))
        // A strip number of 0 is refused.
        assertNull(FunniesPolicy.parse("""{"number":0,"title":"Pigeons","image":"/7.png"}"""))
        // Text that is not JSON yields null instead of throwing.
        assertNull(FunniesPolicy.parse("not json"))
    }

    @Test
    fun funniesHideAfterADayAndRefetchAfterSixHours() {
        // The first argument is the fetch time. The strip is visible one millisecond before
        // LIFETIME_MS has passed and hidden at exactly LIFETIME_MS.
        assertTrue(FunniesPolicy.visible(1_000L, 1_000L + FunniesPolicy.LIFETIME_MS - 1))
        assertFalse(FunniesPolicy.visible(1_000L, 1_000L + FunniesPolicy.LIFETIME_MS))
        // A current time earlier than the fetch time (the clock went back) hides the strip.
        assertFalse(FunniesPolicy.visible(5_000L, 4_000L))
        // With REFRESH_MS not yet elapsed, there is no refetch.
        assertFalse(FunniesPolicy.shouldRefresh(1_000L, 1_000L + FunniesPolicy.REFRESH_MS - 1))
        // A clock that went back forces a refetch, the opposite of what `visible` does.
        assertTrue(FunniesPolicy.shouldRefresh(5_000L, 4_000L))
    }

    // --- story rings ---

    @Test
    fun remembranceDayAndRings() {
        // The remembrance day is recognised, and the following day is not.
        assertTrue(Remembrance.isRemembranceDay(java.time.LocalDate.of(2026, 11, 11)))
        assertFalse(Remembrance.isRemembranceDay(java.time.LocalDate.of(2026, 11, 12)))
        // A seen year equal to the current year gives SEEN, and an older one gives NEW.
        assertEquals(Remembrance.Ring.SEEN, Remembrance.ring(2026, 2026))
        assertEquals(Remembrance.Ring.NEW, Remembrance.ring(2026, 2025))
        // Tour version 2 against a seen version of 1 gives NEW.
        assertEquals(WelcomeTourPolicy.Ring.NEW, WelcomeTourPolicy.ring(2, 1))
        // A ready account that has never seen the tour (version 0) and has not dismissed the
        // prompt is offered it.
        assertTrue(WelcomeTourPolicy.showPrompt(accountReady = true, seenVersion = 0, promptDismissed = false))
        // With 5 pages and 0 seen, the tour starts at the first page.
        assertEquals(0, WelcomeTourPolicy.startIndex(5, 0))
    }

    // --- report a problem ---

    @Test
    fun reportLinkCarriesOnlyKnownPlatformAndEncodedVersion() {
        // The version string "0.1.0 (7)" is trimmed and percent-encoded as %20, %28 and %29.
        assertEquals("https://report.example/bug?from=android&v=0.1.0%20%287%29",
            ReportProblem.url("android", "  " + ReportProblem.version("0.1.0", 7) + " "))
        // An unknown platform and a blank version leave the bare report link with no query.
        assertEquals("https://report.example/bug", ReportProblem.url("windows", " "))
        // This is 499 letters plus one emoji stored as a UTF-16 surrogate pair: 501 chars in all.
        val long = "a".repeat(499) + "\uD83D\uDE00"
        // The fragment ends with the 499 letters, so the emoji's surrogate pair is dropped whole
        // rather than split.
        assertTrue(ReportProblem.aiAnswerUrl("android", "", long).endsWith("#text=" + "a".repeat(499)))
    }

    // --- permission explainers ---

    @Test
    fun permissionAskGoesToSettingsOnlyWhenTheSystemWillNotAsk() {
        // A granted permission proceeds whatever the other flags say.
        assertEquals(PermissionStep.PROCEED, PermissionPromptPolicy.step(granted = true, askedBefore = true, systemWillAsk = false))
        // It opens settings only when the permission was asked before and the system will not show
        // its dialog.
        assertEquals(PermissionStep.OPEN_SETTINGS, PermissionPromptPolicy.step(granted = false, askedBefore = true, systemWillAsk = false))
        // A permission never asked is explained first, even though the system will not ask.
        assertEquals(PermissionStep.EXPLAIN, PermissionPromptPolicy.step(granted = false, askedBefore = false, systemWillAsk = false))
        // For LOCATION, one true result out of two is enough.
        assertTrue(PermissionPromptPolicy.granted(PermissionKind.LOCATION, listOf(false, true)))
        // An empty result list counts as not granted.
        assertFalse(PermissionPromptPolicy.granted(PermissionKind.LOCATION, emptyList()))
    }

    // --- tour navigation and the start tab ---

    @Test
    fun tourTargetsRouteToScreensAndTheWalletOnlyInWalletBuilds() {
        assertEquals("you", TourNavigation.screenFor("chat-skies", wallet = true))
        assertEquals("operator", TourNavigation.screenFor("run-cell", wallet = true))
        // Without the wallet, the wallet target has no screen.
        assertNull(TourNavigation.screenFor("wallet", wallet = false))
        // A saved tab from another process is ignored in favour of MESSAGES, while the same
        // PROCESS restores it, and an open profile edit overrides both.
        assertEquals(StartTab.MESSAGES, StartTab.atLaunch("wallet", "an earlier process"))
        assertEquals("wallet", StartTab.atLaunch("wallet", StartTab.PROCESS))
        assertEquals("profile", StartTab.atLaunch("wallet", StartTab.PROCESS, profileEditOpen = true))
    }

    // --- identity shield ---

    @Test
    fun identityShieldLabelsEachCredentialState() {
        // This builds one label for every CredentialHealth entry.
        val labels = com.renvotro.midnightmessenger.proofs.CredentialHealth.entries.map(::credentialStatusLabel)
        // The labels must be distinct: the set is as large as the list.
        assertEquals(labels.size, labels.toSet().size)
        assertEquals("Expired · Renew", credentialStatusLabel(com.renvotro.midnightmessenger.proofs.CredentialHealth.EXPIRED))
    }

    // --- hide my IP status line ---

    @Test
    fun hideIpStatusFollowsOnlyTheChosenRoute() {
        // Tor is at 40% while the cell route still needs a cell, so each mode has a different
        // status to report.
        val tor = com.renvotro.midnightmessenger.privacy.TorStatus.Connecting(40, null)
        val cells = com.renvotro.midnightmessenger.privacy.CellTunnelStatus.NeedsCell
        // In TOR mode only the Tor status is read.
        assertEquals("Connecting through Tor… 40%", HideMyIpText.status(com.renvotro.midnightmessenger.privacy.HideIpMode.TOR, tor, cells))
        // In CELLS mode the text ends with the NEEDS_CELL note instead.
        assertTrue(HideMyIpText.status(com.renvotro.midnightmessenger.privacy.HideIpMode.CELLS, tor, cells).endsWith(HideMyIpText.NEEDS_CELL))
        // OFF mode gives the same text as the one-argument `status` for TorStatus.Off.
        assertEquals(HideMyIpText.status(com.renvotro.midnightmessenger.privacy.TorStatus.Off),
            HideMyIpText.status(com.renvotro.midnightmessenger.privacy.HideIpMode.OFF, tor, cells))
    }

    // --- SMS alert health ---

    @Test
    fun smsAlertTitleWaitsForTheCheck() {
        // A default inspection is still loading, so its title says the check is running.
        assertEquals("Checking alert settings…", SmsAlertInspection().title)
        // A finished check with no result reports the settings as unavailable.
        assertEquals("Alert settings unavailable", SmsAlertInspection(null, loading = false).title)
    }

    // --- shared UI kit: generated avatars ---

    @Test
    fun avatarsAreStablePerKindAndId() {
        // IntArray uses reference equality, so the stars are compared as lists beside a copy of
        // the spec with no stars.
        fun spec(kind: String) = MidnightAvatarSpec.of(kind, "alice").let { it.copy(stars = emptyList()) to it.stars.map(IntArray::toList) }
        val a = MidnightAvatarSpec.of(MidnightAvatarSpec.PERSON, "alice")
        assertEquals(spec(MidnightAvatarSpec.PERSON), spec(MidnightAvatarSpec.PERSON))
        // The same id under another kind must give a different avatar.
        assertTrue(spec(MidnightAvatarSpec.PERSON) != spec(MidnightAvatarSpec.COMMUNITY))
        // The star count lies in 12..24 and matches the number of stars generated.
        assertTrue(a.starCount in 12..24 && a.stars.size == a.starCount)
        // A leading space and "@" are skipped, and the initial is upper-cased.
        assertEquals("A", MidnightAvatarSpec.initial(" @alice"))
        // With no letter or digit, there is no initial.
        assertNull(MidnightAvatarSpec.initial("@ !"))
    }

    // --- quick contact edit from a call ---

    @Test
    fun quickEditFindsTheContactByAccountThenByNumber() {
        // Each contact gets lookup "l" plus the id, name "C" plus the id, one mobile number and an
        // optional account id.
        fun contact(id: Long, number: String, account: String? = null) = com.renvotro.midnightmessenger.contacts.BookContact(
            id, "l$id", "C$id", listOf(com.renvotro.midnightmessenger.contacts.LabeledValue("mobile", number)), accountId = account)
        // The two numbers are written differently: one with +1 and spaces, one with brackets and a
        // dash.
        val book = listOf(contact(1, "+1 555 000 1111", "acc-1"), contact(2, "(555) 000-2222"))
        // The account id wins, even though the digits belong to contact 2.
        assertEquals(1L, quickContactFor(QuickContactTarget("x", "5550002222", null, "acc-1"), book)?.id)
        // With an unknown account, the lookup falls back to the number, and "+15550002222" must
        // match "(555) 000-2222" once formatting is set aside.
        assertEquals(2L, quickContactFor(QuickContactTarget("x", "+15550002222", null, "acc-9"), book)?.id)
        // No number and an unknown account find nothing.
        assertNull(quickContactFor(QuickContactTarget("x", null, null, "acc-9"), book))
    }
}
