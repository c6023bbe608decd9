package com.renvotro.midnightmessenger.host

import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.renvotro.midnightmessenger.MainActivity
import java.io.File

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The app's first start as a new user goes through it, from the launcher to the inbox. */
object NewUser {
    /** Lets [seconds] pass on the app's clock, so animations (some never end) run without blocking. */
    fun AppRule.settle(seconds: Int = 3) {
        mainClock.autoAdvance = false
        repeat(seconds * 4) {
            mainClock.advanceTimeBy(250)
            waitForIdle()
        }
    }

    /** Taps what shows [label]; false when nothing on screen does. */
    fun AppRule.tap(label: String): Boolean {
        val nodes = onAllNodes(hasText(label) and hasClickAction())
        if (nodes.fetchSemanticsNodes().isEmpty()) return false
        // As an accessibility service clicks: the node's own click action.
        nodes[0].performSemanticsAction(SemanticsActions.OnClick)
        settle()
        return true
    }

    /** Launch from the launcher: the language wall, the intro that follows it, the texting-app prompt. */
    fun start(app: AppRule) = with(app) {
        settle()
        check(tap("Continue · English")) { "no language wall at first start" }
        var pages = 0
        while (tap("Next")) check(++pages < 10) { "the intro never ends" }
        check(tap("Get started")) { "no intro after the language wall" }
        // New users keep their phone's texting app for now.
        tap("Not now")
    }

    /** Everything the screen shows as text, window by window (dialogs are windows of their own). */
    fun AppRule.screenText(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            node.children.forEach(::walk)
        }
        onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out.filter { it.isNotBlank() }
    }

    fun AppRule.saveScreen(file: File) {
        val picture = onRoot().captureToImage().asAndroidBitmap()
        file.parentFile?.mkdirs()
        file.outputStream().use { picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    }
}
