package com.renvotro.midnightmessenger.ui

import android.content.Context
import java.util.Locale

/**
 * Loads the post-update "What's new" tour from the bundled asset.
 */
object WhatsNew {

    const val CARDS = 7

    /**
     * The floor when the bundled asset is missing or unreadable.
     */
    val FALLBACK = WelcomeTour(
        version = 1,
        authorName = "Northwind",
        authorLabel = "Official",
        ringTitle = "What's new",
        learnMoreUrl = "https://northwind.example",
        prompt = WelcomeTour.FALLBACK.prompt,
        slides = WelcomeTour.FALLBACK.slides,
    )

    const val ASSET = "whats-new.json"

    /**
     * Memoized per locale rather than forever: caching unconditionally would keep
     * serving the old language after the user changed it in Settings, since the
     * tour is parsed for the current language tag.
     */
    @Volatile
    private var cached: Pair<String, WelcomeTour>? = null

    fun load(context: Context): WelcomeTour {
        // An empty locale list would make get(0) throw, so it falls back to the JVM default locale
        // instead.
        val locales = context.resources.configuration.locales.takeUnless { it.isEmpty }
        val tag = locales?.get(0)?.toLanguageTag() ?: Locale.getDefault().toLanguageTag()

        // Reuse the tour only when it was parsed for the same language tag.
        cached?.let { (cachedTag, tour) -> if (cachedTag == tag) return tour }

        // Any failure opening or parsing the asset yields FALLBACK. The fallback is then cached
        // for this tag, so it is not retried until the tag changes.
        val tour = runCatching {
            context.applicationContext.assets.open(ASSET)
                .bufferedReader(Charsets.UTF_8)
                .use { WelcomeTour.parse(it.readText(), tag) }
        }.getOrDefault(FALLBACK)

        cached = tag to tour
        return tour
    }
}
