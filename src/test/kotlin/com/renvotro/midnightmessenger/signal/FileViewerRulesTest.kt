/*
 * Follows a received file through the viewer cache. `tempName` builds a cache name from an id and
 * a MIME type and refuses a path-like id. The file is written under CACHE_DIR. FileProvider then
 * gives a content URI under the package name plus AUTHORITY_SUFFIX, and the content resolver reads
 * it back. `purge` empties the directory. Along the way it checks `isRisky` on a double extension
 * and `saveName` on a multi-line label.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.renvotro.midnightmessenger.host.AppRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

/** Job: a received file is opened from the viewer's cache and handed to another app through FileViewProvider. */
@RunWith(AppRunner::class)
class FileViewerRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun openedFileIsCachedUnderASafeNameHandedOffAndPurged() {
        val dir = File(context.cacheDir, FileViewerRules.CACHE_DIR).apply { mkdirs() }
        // A 22-character id with a PDF type yields a name; the `!!` fails the test if it is null.
        val name = FileViewerRules.tempName("AAAAAAAAAAAAAAAAAAAAAA", "application/pdf")!!
        // An id holding `../` segments gets no name at all.
        assertNull(FileViewerRules.tempName("../../shared_prefs/x", "application/pdf"))
        val file = File(dir, name).apply { writeText("%PDF") }
        val uri = FileProvider.getUriForFile(context, context.packageName + FileViewerRules.AUTHORITY_SUFFIX, file)
        assertEquals("content", uri.scheme)
        // The suffix must resolve to ".file-view" after the package name.
        assertEquals(context.packageName + ".file-view", uri.authority)
        assertEquals("%PDF", context.contentResolver.openInputStream(uri)!!.reader().readText())
        // The sender's label never hides an executable.
        assertTrue(FileViewerRules.isRisky("application/pdf", "invoice.pdf.exe"))
        assertFalse(FileViewerRules.isRisky("application/pdf", "invoice.pdf"))
        // Only the first line of the label is kept and the extension comes from the MIME type:
        // "Report\nsecond line" becomes "Report.pdf".
        assertEquals("Report.pdf", FileViewerRules.saveName("Report\nsecond line", "application/pdf", 0))
        // `purge` returns how many files it deleted, here the single PDF.
        assertEquals(1, FileViewerRules.purge(dir))
        assertFalse(file.exists())
    }
}
