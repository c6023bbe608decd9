package com.renvotro.midnightmessenger.personalai

import android.content.Context
import org.json.JSONObject

/** Model catalogue parsed and validated from the bundled asset. */
class OpenModelCatalog private constructor(val models: List<OpenModel>) {

    /** Best bundled model whose host has enough ordinary memory; null when none fits. */
    fun pick(totalMemoryBytes: Long): OpenModel? = models
        .sortedByDescending { it.minimumMemoryBytes }
        .firstOrNull { totalMemoryBytes >= it.minimumMemoryBytes }

    fun model(id: String): OpenModel? = models.find { it.id == id }

    companion object {
        const val ASSET = "personal-ai-models.json"
        const val HOST = "huggingface.co"
        private const val MAX_FILE = 3L * 1024 * 1024 * 1024
        private val SHA = Regex("^[0-9a-f]{64}$")
        private val ID = Regex("^[a-z0-9._-]{1,80}$")
        private val NAME = Regex("^[A-Za-z0-9._-]{1,120}\\.gguf$")
        /** publisher/repository/revision pinned to a full commit, not a moving ref. */
        private val PATH = Regex("^/[A-Za-z0-9_.-]{1,96}/[A-Za-z0-9_.-]{1,96}/resolve/[0-9a-f]{40}/[A-Za-z0-9._-]{1,120}\\.gguf$")

        /** Accepts only Hugging Face download URLs pinned to a full commit revision. */
        fun pinnedUrl(url: String): Boolean {
            if (!url.startsWith("https://$HOST/")) return false
            val path = url.substring("https://$HOST".length)
            // PATH allows dots inside segments, so a ".." segment would still match and is refused
            // separately.
            return PATH.matches(path) && !path.contains("..")
        }

        /** Redirect targets allowed while downloading: the Hugging Face hosts
         *  and their subdomains. */
        fun allowedRedirectHost(host: String?): Boolean {
            val exact = host?.lowercase() ?: return false
            // Matching on ".$it" keeps lookalikes such as "evilhf.co" out while admitting real
            // subdomains.
            return listOf(HOST, "hf.co").any { exact == it || exact.endsWith(".$it") }
        }

        fun parse(json: String): OpenModelCatalog? = runCatching {
            val root = JSONObject(json)
            // A missing or non-1 "format" makes the whole parse return null, because optInt yields
            // 0 when the key is absent.
            if (root.optInt("format") != 1) return null
            val array = root.getJSONArray("models")
            val models = ArrayList<OpenModel>()
            for (i in 0 until array.length()) {
                val o = array.getJSONObject(i)
                val model = OpenModel(
                    id = o.getString("id"),
                    name = o.getString("name"),
                    license = o.getString("license"),
                    url = o.getString("url"),
                    fileName = o.getString("fileName"),
                    size = o.getLong("size"),
                    sha256 = o.getString("sha256"),
                    minimumMemoryBytes = o.getLong("minimumMemoryBytes")
                )
                // URL-controlled components remain constrained so a catalogue can
                // never smuggle credentials, ports, or dot traversal.
                require(ID.matches(model.id) && NAME.matches(model.fileName) &&
                    pinnedUrl(model.url) && model.url.endsWith("/${model.fileName}")
                )
                // Memory must exceed the file size, and size is capped at 3 GiB (3,221,225,472
                // bytes).
                require(model.size in 1L..MAX_FILE && SHA.matches(model.sha256) &&
                    model.minimumMemoryBytes > model.size
                )
                // A repeated id or fileName rejects the whole catalogue rather than dropping the
                // later entry.
                require(models.none { it.id == model.id || it.fileName == model.fileName })
                models += model
            }
            // An empty model list counts as invalid.
            require(models.isNotEmpty())
            OpenModelCatalog(models)
        }.getOrNull()

        @Volatile private var cached: OpenModelCatalog? = null

        /** Reads and caches the bundled catalogue; null when the asset is missing or invalid. */
        fun load(context: Context): OpenModelCatalog? {
            // Only a successful parse is cached, so a missing or invalid asset is read again on
            // every call.
            cached?.let { return it }
            val text = runCatching {
                context.applicationContext.assets.open(ASSET).use {
                    it.readBytes().toString(Charsets.UTF_8)
                }
            }.getOrNull() ?: return null
            return parse(text)?.also { cached = it }
        }
    }
}
