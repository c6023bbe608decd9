/*
 * Checks `exportPhoto` with a blank 200×100 PNG. With a default EditorDocument it returns the very
 * same PreparedMedia object. With one quarter turn it re-encodes the photo as JPEG, keeps the
 * original file name and swaps the width and height. NATIVE graphics mode makes Bitmap compress
 * and decode really run, so the size can be read back.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signalpilot.EditorDocument
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

/** Job: the photo editor exports the edited photo (here turned a quarter) as a JPEG; an untouched photo goes as it was. */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportPhotoTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun editedPhotoIsFlattenedAndAnUntouchedOneIsKept() = runBlocking {
        // Encodes a blank bitmap, 200 wide and 100 high, as a PNG at quality 100.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val photo = PreparedMedia(png, "image/png", null, null, "beach.png")
        // `assertSame` checks identity: an untouched photo is returned as the same object, not as
        // a copy.
        assertSame(photo, exportPhoto(context, photo, mutableStateOf(EditorDocument())))
        val turned = exportPhoto(context, photo, mutableStateOf(EditorDocument(quarterTurns = 1)))
        assertEquals("image/jpeg", turned.mime)
        assertEquals("beach.png", turned.name)
        val out = BitmapFactory.decodeByteArray(turned.bytes, 0, turned.bytes.size)
        // A quarter turn swaps the sides, so 200×100 becomes 100 wide and 200 high.
        assertEquals(100, out.width)
        assertEquals(200, out.height)
    }
}
