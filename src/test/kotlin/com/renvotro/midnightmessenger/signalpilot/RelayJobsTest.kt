package com.renvotro.midnightmessenger.signalpilot

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The server jobs as the account code calls RelayClient for them, against the relay stand-in. */
class RelayJobsTest {
    private inline fun relayError(block: () -> Unit): RelayException {
        try { block() } catch (e: RelayException) { return e }
        fail("the relay took it"); throw AssertionError()
    }

    /** Job: password sign-in, as SignalAccount sets a password and the sign-in screen asks for a ticket. */
    @Test fun passwordSignInGivesATicketAndUnlocksTheBackupKey() {
        val me = TestRelay.signUp()
        val bmk = AccountBackup.newKey()
        val salt = ByteArray(AccountBackup.SALT_BYTES) { it.toByte() }
        val keys = AccountBackup.passwordKeys("cobalt orchard 1977", salt, AccountBackup.PASSWORD_ITERATIONS)
        me.client.setPassword(salt, AccountBackup.PASSWORD_ITERATIONS, keys.loginKey,
            AccountBackup.wrap(AccountBackup.Kind.PASSWORD, bmk, keys.wrapSecret, me.id))
        val (ticket, prf) = SignalAccount.passwordTicket(TestRelay.APP_ORIGIN, me.username, "cobalt orchard 1977", null)
        assertEquals(me.id, ticket.accountId)
        assertTrue(ticket.ready)
        assertArrayEquals(bmk, AccountBackup.unwrap(ticket.backupWrap!!, prf!!, me.id))
        assertEquals("sign_in_failed", relayError { SignalAccount.passwordTicket(TestRelay.APP_ORIGIN, me.username, "cobalt orchard 1978", null) }.code)
    }

    /** Job: the encrypted account backup, filed under the recovery code and opened again from it. */
    @Test fun backupOpensFromTheRecoveryCode() {
        val me = TestRelay.signUp()
        val code = RecoveryCode.generate()
        val bmk = AccountBackup.newKey()
        me.client.setRecovery(RecoveryCode.key(code))
        me.client.putBackupWrap("recovery", AccountBackup.wrap(AccountBackup.Kind.RECOVERY, bmk, AccountBackup.recoverySecret(code), me.id))
        assertEquals(1, me.client.putAccountBackup(AccountBackup.sealBlob(bmk, "my chats".toByteArray(), me.id)))
        // A new phone: the username and the code alone.
        val (_, wrap) = RelayClient(TestRelay.APP_ORIGIN).recoverCheckWithWrap(me.username, RecoveryCode.key(code))
        val key = AccountBackup.unwrap(wrap!!, AccountBackup.recoverySecret(code), me.id)
        assertEquals("my chats", String(AccountBackup.openBlob(key, me.client.accountBackupBlob()!!, me.id)))
    }

    /** Job: attachments are sealed on the phone, parked on the relay and fetched whole. */
    @Test fun attachmentRoundTrip() {
        val me = TestRelay.signUp()
        val photo = ByteArray(70_000) { (it * 7).toByte() }
        val sealed = AttachmentCrypto.seal(photo)
        val id = me.client.uploadAttachment(sealed.blob)
        val back = TestRelay.signUp().client.downloadAttachment(id)
        assertArrayEquals(photo, AttachmentCrypto.open(back, sealed.key, sealed.digest))
    }

    /** Job: a group invite link's sealed invite is parked under its id and read back by whoever has the link. */
    @Test fun groupInviteLinkFindsItsInvite() {
        val owner = TestRelay.signUp()
        val parts = GroupInviteLink.newParts()
        owner.client.putGroupInvite(parts.id, GroupInviteLink.seal(parts, "group 42".toByteArray()), null)
        val found = GroupInviteLink.parse(parts.link) as GroupInviteLink.Parsed.Link
        val blobs = TestRelay.signUp().client.groupInvite(found.parts.id)
        assertEquals("group 42", String(GroupInviteLink.openBytes(found.parts, blobs.single())!!))
        owner.client.deleteGroupInvite(parts.id)
        assertTrue(owner.client.groupInvite(parts.id).isEmpty())
    }

    /** Job: directory lookup finds a signed-up name, and no one for a name nobody has. */
    @Test fun directoryLookup() {
        val her = TestRelay.signUp()
        assertEquals(her.id, TestRelay.signUp().client.lookup(her.username)!!.accountId)
        assertNull(her.client.lookup("nobody_" + her.id.take(8)))
    }

    /** Job: calls get a token for the room from the relay, and the relay's regions. */
    @Test fun callTokenAndRegions() {
        val me = TestRelay.signUp()
        val access = me.client.callAccess("room-" + me.id.take(8))
        assertTrue(access.token.isNotEmpty())
        assertTrue(access.url.startsWith("ws"))
        assertNotNull(me.client.callRegions())
    }

    /** Job: linked devices: the list, a link token, push on and off. */
    @Test fun devicesAndPush() {
        val me = TestRelay.signUp()
        assertEquals(listOf(1), me.client.devices())
        assertTrue(me.client.createLinkToken().isNotEmpty())
        me.client.setUnifiedPushEndpoint("https://push.example/up/abc")
        me.client.clearPush()
    }

    /** Job: vouching for someone counts on their side. */
    @Test fun vouchCounts() {
        val her = TestRelay.signUp()
        TestRelay.signUp().client.vouch(her.id)
        assertNotNull(her.client.rankMe())
    }

    /** Job: Cher Ami's confidential AI is offered only when the relay says so; this relay has none. */
    @Test fun cherAmiAiNotOfferedWithoutAProvider() {
        val me = TestRelay.signUp()
        assertFalse(com.renvotro.midnightmessenger.cherami.CherAmiAi.offered(me.client.cherAmiStatus()))
        assertEquals(503, relayError { me.client.cherAmiAsk(org.json.JSONObject().put("q", "hi")) }.status)
    }

    /** Job: GIF search through the relay says plainly when the relay has no provider. */
    @Test fun gifSearchWithoutAProvider() {
        val me = TestRelay.signUp()
        val gifs = RelayGifSearch(object : GifRelay {
            override fun list(pathAndQuery: String) = me.client.gifs(pathAndQuery)
            override fun media(relativeUrl: String, maxBytes: Int) = me.client.gifMedia(relativeUrl, maxBytes)
        })
        try { gifs.search("cats"); fail() } catch (e: GifUnavailable) { assertEquals(GifUnavailable.Kind.OFF, e.kind) }
    }

    /** Job: hiding the IP with Loft Hop needs a home Loft that offers it; this single relay doesn't, and says so. */
    @Test fun loftHopNotOfferedByASingleRelay() {
        assertEquals(LoftHopRoute.Unavailable.HomeDoesNotOffer, TestRelay.signUp().client.loftHopAvailability())
    }
}
