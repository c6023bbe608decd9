package com.renvotro.midnightmessenger.ui

/**
 * First-run ordering of the language choice and the introduction, as pure decisions.
 */
object FirstRunOrder {

    /** The intro shows at launch when started from the launcher, not yet seen, and the language is already confirmed. */
    fun introAtLaunch(launcher: Boolean, introSeen: Boolean, languageConfirmed: Boolean): Boolean = launcher && !introSeen && languageConfirmed

    /** The intro follows the language choice when started from the launcher, not yet seen, and the language is not yet confirmed. */
    fun introAfterLanguage(launcher: Boolean, introSeen: Boolean, languageConfirmed: Boolean): Boolean = launcher && !introSeen && !languageConfirmed

    /** A deferred intro shows in flow only once the language is confirmed. */
    fun showIntroInFlow(deferred: Boolean, introSeen: Boolean, languageConfirmed: Boolean): Boolean = deferred && !introSeen && languageConfirmed
}
