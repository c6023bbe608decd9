package com.renvotro.midnightmessenger.translate

import android.content.Context
import org.json.JSONObject

// The bundled list of what may be downloaded, parsed from an asset.
// `format` is refused before anything else is read. Every file URL must sit on
// the pinned host.
class ModelCatalog private constructor(val directions: List<ModelDirection>) {
    val languages: List<String> get() = directions.flatMap { listOf(it.from, it.to) }.distinct().filter { it != PIVOT }

    fun direction(from: String, to: String): ModelDirection? =
        directions.firstOrNull { it.from == from && it.to == to }

    fun pack(language: String): LanguagePack? {
        if (language == PIVOT) return null
        val dirs = listOfNotNull(direction(language, PIVOT), direction(PIVOT, language))
        return if (dirs.isEmpty()) null else LanguagePack(language, dirs)
    }

    // A direct model if there is one; otherwise, when neither side is English,
    // two hops: into English and out of English.
    fun route(from: String, to: String): List<ModelDirection>? {
        if (from == to) return null
        direction(from, to)?.let { return listOf(it) }
        // With English on either side, only a direct model can serve, so there is no two-hop
        // fallback.
        if (from == PIVOT || to == PIVOT) return null
        // Order matters: the first hop translates into English, the second out of it.
        val to2 = direction(from, PIVOT) ?: return null
        val to1 = direction(PIVOT, to) ?: return null
        return listOf(to2, to1)
    }

    /**
     * English is never a pack, e.g. ("en", "ur") gives ["ur"] and ("ur", "de") gives ["ur", "de"].
     */
    fun packsFor(from: String, to: String): List<String>? =
        route(from, to)?.let { listOf(from, to).filter { l -> l != PIVOT }.distinct() }

    companion object {
        const val ASSET = "translation-models.json"
        const val PIVOT = "en"
        const val HOST = "firefox-settings-attachments.cdn.mozilla.net"

        val TYPES = setOf("model", "lex", "vocab")
        private val SHA = Regex("^[0-9a-f]{64}$")
        // Largest accepted size of a single model file.
        private const val MAX_FILE = 200L * 1024 * 1024
        private val NAME = Regex("^[A-Za-z0-9._-]{1,80}$")
        private val PATH = Regex("^/[A-Za-z0-9._/-]{1,200}$")
        private val LANGUAGE = Regex("^[a-z]{2}$")

        // https:// on the pinned host, a path of the allowed shape, no ".." or "//".
        fun pinnedUrl(url: String): Boolean {
            // The trailing slash keeps a longer host name that merely starts with HOST from
            // passing.
            if (!url.startsWith("https://$HOST/")) return false
            // The path keeps its leading "/", which PATH requires.
            val path = url.substring("https://$HOST".length)
            return PATH.matches(path) && !path.contains("..") && !path.contains("//")
        }

        // Null on anything that is not a well-formed catalog.
        fun parse(json: String): ModelCatalog? = runCatching {
            val root = JSONObject(json)
            // optInt gives 0 for a missing key, so a catalog without "format" is refused too.
            if (root.optInt("format") != 1) return null
            val arr = root.getJSONArray("directions")
            val directions = buildList<ModelDirection> {
                for (i in 0 until arr.length()) {
                    val d = arr.getJSONObject(i)
                    val from = d.getString("from")
                    val to = d.getString("to")
                    if (!LANGUAGE.matches(from)) return null
                    if (!LANGUAGE.matches(to) || from == to) return null
                    // Every direction has English on one side, which route and pack rely on.
                    if (from != PIVOT && to != PIVOT) return null
                    val fa = d.getJSONArray("files")
                    val files = (0 until fa.length()).map { j ->
                        val f = fa.getJSONObject(j)
                        ModelFile(
                            type = f.getString("type"),
                            name = f.getString("name"),
                            url = f.getString("url"),
                            size = f.getLong("size"),
                            sha256 = f.getString("sha256"),
                        )
                    }
                    // Exactly model + lex + vocab, once each. A fourth file or a
                    // repeated type is refused.
                    if (files.map { it.type }.toSet() != TYPES || files.size != TYPES.size) return null
                    if (files.any { f ->
                            !NAME.matches(f.name) || !pinnedUrl(f.url) ||
                                f.size <= 0 || f.size > MAX_FILE || !SHA.matches(f.sha256)
                        }
                    ) return null
                    // A repeated from/to pair rejects the whole catalog rather than letting one
                    // entry win.
                    if (any { it.from == from && it.to == to }) return null
                    add(ModelDirection(from, to, d.getString("version"), files))
                }
            }
            if (directions.isEmpty()) null else ModelCatalog(directions)
        }.getOrNull()

        @Volatile
        private var cached: ModelCatalog? = null

        /**
         * Only a successful parse is cached, so a failed load is retried on the next call.
         */
        fun load(context: Context): ModelCatalog? = cached ?: run {
            val text = runCatching {
                context.applicationContext.assets.open(ASSET).use {
                    String(it.readBytes(), Charsets.UTF_8)
                }
            }.getOrNull() ?: return null
            parse(text)?.also { cached = it }
        }
    }
}
