package com.renvotro.midnightmessenger.i18n

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import java.util.Locale

/**
 * The app's own language, chosen in the app (greeting wall, language settings) rather than
 * taken from the phone. Until one is chosen the app follows the phone's resources.
 *
 * The choice is kept in plain preferences; [wrap] and [localized] give contexts whose
 * resources speak it, and [install] keeps the application's own resources in step.
 */
object AppLanguage {

    /** One language the app speaks: its resource tag and its name in itself. */
    data class Language(val tag: String, val native: String) {
        val locale: Locale get() = Locale.forLanguageTag(tag)
    }

    /** Every app language; the first is the one a hello without an app language falls back to. */
    val SUPPORTED: List<Language> = listOf(
        Language("en", "English"),
        Language("fr", "Français"),
        Language("es", "Español"),
        Language("pt-BR", "Português"),
        Language("ar", "العربية"),
        Language("ru", "Русский"),
        Language("fa", "فارسی"),
        Language("tr", "Türkçe"),
        Language("id", "Bahasa Indonesia"),
        Language("ja", "日本語"),
        Language("hi", "हिन्दी"),
        Language("de", "Deutsch"),
        Language("ko", "한국어"),
        Language("zh-Hans", "简体中文"),
        Language("vi", "Tiếng Việt"),
        Language("uk", "Українська"),
        Language("bg", "Български"),
    )

    private const val PREFS = "app_language"
    private const val KEY_TAG = "tag"
    private const val KEY_CONFIRMED = "confirmed"

    /** The stored choice, read once per process. */
    @Volatile private var chosen: String? = null
    @Volatile private var loaded = false

    /** Applies the stored choice to the application's resources and keeps it there. */
    fun install(app: Application) {
        chosenTag(app)?.let { tag -> find(tag)?.let { applyTo(app.resources, it) } }
        app.registerComponentCallbacks(object : ComponentCallbacks {
            // A configuration change resets the application's resources to the phone's locale.
            override fun onConfigurationChanged(newConfig: Configuration) {
                find(chosenTag(app))?.let { applyTo(app.resources, it) }
            }

            override fun onLowMemory() = Unit
        })
    }

    /** The base context an activity attaches, speaking the chosen language. */
    fun wrap(base: Context): Context {
        val language = find(chosenTag(base)) ?: return base
        val config = Configuration(base.resources.configuration)
        config.setLocale(language.locale)
        config.setLocales(LocaleList(language.locale))
        return base.createConfigurationContext(config)
    }

    /** A context for text built outside an activity (notifications, services, widgets). */
    fun localized(context: Context): Context = wrap(context)

    /** Whether the person has confirmed a language (the greeting wall or the settings). */
    fun confirmed(context: Context): Boolean = prefs(context).getBoolean(KEY_CONFIRMED, false)

    fun markConfirmed(context: Context) {
        prefs(context).edit().putBoolean(KEY_CONFIRMED, true).apply()
    }

    /**
     * Chooses [tag] as the app language. An unknown tag changes nothing. The open [activity], if
     * any, is recreated so its text follows.
     */
    fun apply(context: Context, tag: String, activity: Activity?) {
        val language = find(tag) ?: return
        prefs(context).edit().putString(KEY_TAG, language.tag).apply()
        chosen = language.tag
        loaded = true
        applyTo(context.applicationContext.resources, language)
        activity?.recreate()
    }

    /** The chosen language's tag, or null while the app follows the phone. */
    fun chosenTag(context: Context): String? {
        if (!loaded) {
            chosen = prefs(context).getString(KEY_TAG, null)
            loaded = true
        }
        return chosen
    }

    /**
     * The app language for a tag: the exact tag, else one sharing its language (so "en-GB"
     * finds English and "pt-PT" finds Português). Chinese in traditional script finds none.
     */
    fun find(tag: String?): Language? {
        val parts = tag?.replace('_', '-')?.lowercase(Locale.ROOT)?.split('-')?.filter { it.isNotEmpty() }
        val primary = parts?.firstOrNull() ?: return null
        val whole = parts.joinToString("-")
        SUPPORTED.firstOrNull { it.tag.lowercase(Locale.ROOT) == whole }?.let { return it }
        if (primary == "zh" && ("hant" in parts || parts.any { it == "tw" || it == "hk" || it == "mo" })) return null
        return SUPPORTED.firstOrNull { it.tag.lowercase(Locale.ROOT).substringBefore('-') == primary }
    }

    /** The phone's languages, most preferred first, whatever the app has chosen. */
    fun phoneLanguages(): List<String> {
        val locales = Resources.getSystem().configuration.locales
        return List(locales.size()) { locales[it].toLanguageTag() }
    }

    /** The language the app speaks now: the choice, else the phone's first one the app has, else English. */
    fun current(context: Context): Language =
        find(chosenTag(context))
            ?: phoneLanguages().firstNotNullOfOrNull { find(it) }
            ?: SUPPORTED.first()

    @Suppress("DEPRECATION")
    private fun applyTo(resources: Resources, language: Language) {
        val config = Configuration(resources.configuration)
        config.setLocale(language.locale)
        config.setLocales(LocaleList(language.locale))
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
