/*
 * Has a peer send the signed-up user two JPEG photos, one untimed and one with a 300 second timer,
 * and syncs them in. It then checks MediaViewerRules directly instead of through the viewer
 * screen: which photo may be saved, how many items the conversation offers, and the gallery folder
 * and extension for the photo's type.
 */
package com.renvotro.midnightmessenger.signal

import android.graphics.Bitmap
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.SignalHarness.Peer
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signal.SignalHarness.signUp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.ByteArrayOutputStream

/** The media viewer over received photos: both are listed; only the untimed one may be saved to the gallery. */
@RunWith(AppRunner::class)
class MediaViewerUiTest {
    /**
     * Encodes a blank 8 by 8 bitmap at quality 80, just enough to be a real JPEG payload for
     * sendMedia.
     */
    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
    }.toByteArray()

    @Test
    fun receivedPhotoIsSavedTimedPhotoIsNot() = runBlocking {
        val me = signUp()
        val peer = Peer()
        val to = peer.account.findContact(me)!!.accountId
        peer.account.sendMedia(to, PreparedMedia(jpeg(), "image/jpeg", null, null), "sunset", false, null)
        peer.account.sendMedia(to, PreparedMedia(jpeg(), "image/jpeg", null, null), "gone soon", false, 300)
        val got = SignalMessaging.sync(ctx)
        val photo = got.single { it.caption == "sunset" }
        val timed = got.single { it.caption == "gone soon" }
        // The viewer offers Save only where the gallery may keep a copy (a timed photo never).
        assertTrue(MediaViewerRules.canSave(photo, 35))
        assertFalse(MediaViewerRules.canSave(timed, 35))
        // The save call itself refuses the timed photo, so the rule holds even where the Save
        // button is not consulted.
        assertFalse(saveToGallery(ctx, timed))
        assertEquals(2, MediaViewerRules.items(SignalMessaging.conversation(peer.id)).size)
        assertEquals("Pictures/CarrierMSG" to "jpg", MediaViewerRules.relativeFolder(photo.attachment!!.mime) to MediaViewerRules.extension(photo.attachment!!.mime))
    }
}
