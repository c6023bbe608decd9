/*
 * Runs Cher Ami's chat turn and holds her state and content. [send] trims the text, stores it as
 * the person's turn, reloads the state, and passes it to answer. answer sorts the text into a
 * CherAmiIntent with route, then builds a Reply whose text becomes her turn and whose change
 * function is applied to the stored state in the same final update. Answers come from local rules,
 * the parsed asset cached in loadedContent, or the relay through ask and lookup. ask suspends on
 * the shared consent deferred until [answerConsent] or [forget] completes it.
 */
package com.renvotro.midnightmessenger.cherami

import android.content.Context
import com.renvotro.midnightmessenger.personalai.PersonalAiStore
import com.renvotro.midnightmessenger.signal.SignalMessaging
import com.renvotro.midnightmessenger.signalpilot.BackupExtras
import com.renvotro.midnightmessenger.signalpilot.RelayClient
import java.io.File
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Cher Ami, the companion in your private DM: her remembered state (sealed in the Personal AI
 * folder under the Personal AI key), her content (guide, quips, helplines, help cards: the asset
 * cher-ami.json), and [send], which reads a message, answers it locally or through the relay's
 * confidential AI and live lookups, and keeps both turns.
 */
object CherAmiCompanion {
    /** One page of the guide. [action] is "checkins", "title" or "personalai" when it has a button. */
    class GuideCard(val art: String, val title: String, val body: String, val example: String?, val action: String?)

    /**
     * Null means nothing is held in memory; [forget] sets it back to null, and [state] exposes it
     * read-only.
     */
    internal val mutableState = MutableStateFlow<CherAmiState?>(null)
    val state: StateFlow<CherAmiState?> = mutableState
    /**
     * No function in this object locks it; its internal visibility lets other code in the module
     * share it.
     */
    internal val mutex = Mutex()

    private const val CONTENT = "cher-ami.json"
    /**
     * The parsed asset is kept after the first successful read. If two threads race, both may
     * parse it, and the later write replaces the earlier with equal content.
     */
    @Volatile private var loadedContent: JSONObject? = null
    /** The consent question waiting for [answerConsent], if one is open. */
    @Volatile private var consent: CompletableDeferred<Boolean>? = null

    /**
     * A new store is built on each call. noBackupFilesDir keeps the sealed files out of Android's
     * automatic backup, so they travel only through [backupExtra].
     */
    internal fun store(context: Context): CherAmiStore = CherAmiStore(
        File(context.applicationContext.noBackupFilesDir, PersonalAiStore.FOLDER),
        CherAmiSealer(cherAmiKey),
    )

    /**
     * load, update and reset only move the work onto the IO dispatcher before calling the matching
     * state helper.
     */
    suspend fun load(context: Context): CherAmiState = withContext(Dispatchers.IO) { loadState(context) }

    suspend fun update(context: Context, change: (CherAmiState) -> CherAmiState) =
        withContext(Dispatchers.IO) { updateState(context, change) }

    suspend fun reset(context: Context) = withContext(Dispatchers.IO) { resetState(context) }

    /** Drops what is held in memory (the next load reads the file again); an open question is answered no. */
    fun forget() {
        // Completing with false resumes a waiting ask as a "no"; completing a deferred that is
        // already complete has no effect.
        consent?.complete(false)
        mutableState.value = null
    }

    fun backupExtra(context: Context): BackupExtras.Extra = CherAmiBackupExtra(context.applicationContext)

    /** Her content from the app's assets, read once; null when it is missing or unreadable. */
    fun content(context: Context): JSONObject? = loadedContent ?: runCatching {
        // A missing asset or bad JSON becomes null through runCatching. Null is not cached, so the
        // next call tries the asset again.
        context.applicationContext.assets.open(CONTENT).use { JSONObject(String(it.readBytes(), Charsets.UTF_8)) }
    }.getOrNull()?.also { loadedContent = it }

    /** The guide's cards in the phone's language; cards without a title or body are left out. */
    fun guide(context: Context): List<GuideCard> {
        // Missing content or a missing "guide" array gives an empty list, not an error.
        val cards = content(context)?.optJSONArray("guide") ?: return emptyList()
        val lang = language()
        // Entries that are not objects are skipped. example may be null, and a missing action is
        // turned from "" into null.
        return (0 until cards.length()).mapNotNull { i ->
            val card = cards.optJSONObject(i) ?: return@mapNotNull null
            val title = card.optJSONObject("title")?.let { CherAmiRules.pick(it, lang) } ?: return@mapNotNull null
            val body = card.optJSONObject("body")?.let { CherAmiRules.pick(it, lang) } ?: return@mapNotNull null
            GuideCard(
                card.optString("art"), title, body,
                card.optJSONObject("example")?.let { CherAmiRules.pick(it, lang) },
                card.optString("action").ifBlank { null },
            )
        }
    }

    /** The person's answer to "may I ask the confidential AI?"; ignored when nothing is asked. */
    fun answerConsent(yes: Boolean) {
        // Only the first answer counts, since a deferred completes once; with no open question
        // this does nothing.
        consent?.complete(yes)
    }

    /** Keeps [text] as your turn, works out her answer and keeps it as hers. */
    suspend fun send(context: Context, text: String) = withContext(Dispatchers.IO) {
        // Whitespace-only input is dropped before anything is stored.
        val said = text.trim()
        if (said.isEmpty()) return@withContext
        // The person's turn is saved before answering, because answering may wait on the network
        // or on consent.
        updateState(context) { it.withTurn(CherAmiTurn(true, said, System.currentTimeMillis())) }
        // Reloading after the save means answer sees the new turn in the state.
        val reply = answer(context, loadState(context), said)
        // reply.change runs on the state read inside this update, not the state answer saw. Writes
        // made meanwhile, such as ask's consent turn and confidentialAi flag, are therefore kept.
        updateState(context) {
            reply.change(it).withTurn(CherAmiTurn(false, reply.text, System.currentTimeMillis(), reply.source, reply.kind))
        }
    }

    // ---------------------------------------------------------------- answering

    private class Reply(
        val text: String,
        val kind: String? = null,
        val source: String? = null,
        val change: (CherAmiState) -> CherAmiState = { it },
    )

    /**
     * Any language other than English, Spanish or Portuguese falls back to English.
     */
    private fun language(): String = Locale.getDefault().language.takeIf { it in setOf("en", "es", "pt") } ?: "en"

    private suspend fun answer(context: Context, state: CherAmiState, text: String): Reply {
        val content = content(context)
        val lang = language()
        val route = route(text)
        val plain = CherAmiPersonality.plain(text, CherAmiPersonality.triggers(content))
        // Counts her turns, those not marked mine, for CherAmiPersonality.quip.
        val theirs = state.turns.count { !it.mine }
        // A light line after a real answer, never on a plain subject or one they asked to spare.
        fun withQuip(line: String, topic: String): String {
            // A plain subject, or text that touches a topic they asked to spare, returns the line
            // unchanged.
            if (plain || CherAmiPersonality.avoids(text, state.avoid.map { it.text })) return line
            val quip = CherAmiPersonality.quip(content, topic, lang, state.humour, theirs) ?: return line
            return "$line\n$quip"
        }
        val now = System.currentTimeMillis()
        // Each intent maps to exactly one reply; only the else branch tries several sources in
        // turn.
        return when (route.intent) {
            CherAmiIntent.EMPTY -> Reply("…")
            CherAmiIntent.BOUNDARY -> Reply("I can't help with that. I'm happy to help with something else.", "boundary")
            CherAmiIntent.CRISIS -> Reply(crisis(content), "crisis")
            CherAmiIntent.CRUDE -> Reply("Let's try that again — what do you need?")
            // A refused fact is rejected before pauseLearning is checked. A kept fact goes first,
            // so when two facts differ only in case, distinctBy keeps the newer one: ["Cats"] plus
            // "cats" gives ["cats"]. The text is cut to 200 characters and the list to 50 facts.
            CherAmiIntent.REMEMBER -> when {
                CherAmiRules.refusesToRemember(route.arg) ->
                    Reply("I'd rather not keep that one: it looks private, like a password, a code or a long number.")
                state.pauseLearning -> Reply("Learning is paused, so I won't keep that.")
                else -> Reply("Got it, I'll remember that.", change = { s ->
                    s.copy(facts = (listOf(CherAmiFact(route.arg.take(200), now)) + s.facts)
                        .distinctBy { it.text.lowercase() }.take(50))
                })
            }
            // Clears only what she learned about the person; turns, humour, title and settings
            // stay.
            CherAmiIntent.FORGET_ALL -> Reply("Done. I've forgotten everything you told me.", change = {
                it.copy(facts = emptyList(), likes = emptyList(), avoid = emptyList(), lastPlace = null)
            })
            // Matching is a case-insensitive substring test: "forget dog" removes both "my dog is
            // Rex" and "dogs scare me". The matches come from the state at answer time, and the
            // change subtracts them from the fresh state.
            CherAmiIntent.FORGET -> {
                // A bare "it", "that" and the like names no fact ("forget it" means never mind), so nothing matches.
                val gone = state.facts.filter { route.arg !in CherAmiPersonality.likeStops && it.text.contains(route.arg, ignoreCase = true) }
                if (gone.isEmpty()) Reply("I don't remember anything like that.")
                else Reply("Forgotten.", change = { s -> s.copy(facts = s.facts - gone.toSet()) })
            }
            CherAmiIntent.MEMORY -> {
                // Shows at most ten facts, in the order FactsNewestFirstComparator gives.
                val facts = state.facts.sortedWith(FactsNewestFirstComparator()).take(10)
                if (facts.isEmpty()) Reply("Nothing yet. Say \"remember that …\" and I'll keep it.")
                else Reply("Here's what I remember:\n" + facts.joinToString("\n") { "• ${it.text}" })
            }
            // The newest topic goes first, case-insensitive duplicates are removed, and the list
            // is capped at MAX_TOPICS.
            CherAmiIntent.AVOID -> Reply("Understood: no jokes about ${route.arg}.", change = { s ->
                s.copy(avoid = (listOf(CherAmiFact(route.arg, now)) + s.avoid).distinctBy { it.text.lowercase() }
                    .take(CherAmiPersonality.MAX_TOPICS))
            })
            CherAmiIntent.LIKE -> {
                // The new list is built from answer-time state and then written whole. The change
                // checks pauseLearning again in case it was turned on while answering.
                val likes = (listOf(CherAmiFact(route.arg, now)) + state.likes).distinctBy { it.text.lowercase() }
                    .take(CherAmiPersonality.MAX_TOPICS)
                // The tag quip is dropped when humour is off, meaning quipEvery is 0.
                val tag = CherAmiPersonality.tagQuip(content, likes.map { it.text }, lang)
                    ?.takeIf { CherAmiPersonality.quipEvery(state.humour) > 0 }
                if (state.pauseLearning) Reply("Learning is paused, so I won't keep that.")
                else Reply(listOfNotNull("Noted: you like ${route.arg}.", tag).joinToString("\n"),
                    change = { s -> if (s.pauseLearning) s else s.copy(likes = likes) })
            }
            CherAmiIntent.HUMOUR -> {
                val levels = CherAmiPersonality.humourLevels
                // indexOf gives -1 for an unknown level. "less" then coerces to index 0, and
                // "more" goes to index 0 too. At the top, "more" stays at lastIndex. "off" is set
                // directly.
                val at = levels.indexOf(CherAmiPersonality.humour(state.humour))
                val next = when (route.kind) {
                    "off" -> "off"
                    "less" -> levels[(at - 1).coerceAtLeast(0)]
                    else -> levels[(at + 1).coerceAtMost(levels.lastIndex)]
                }
                Reply("Humour: $next.", change = { it.copy(humour = next) })
            }
            CherAmiIntent.LENGTH -> {
                // Any kind other than "shorter" makes her chattier.
                val next = if (route.kind == "shorter") CherAmiChattiness.QUIET else CherAmiChattiness.CHATTY
                Reply(if (next == CherAmiChattiness.QUIET) "I'll keep it short." else "I'll say a bit more.",
                    change = { it.copy(chattiness = next.wire) })
            }
            // always = true asks for a joke regardless of the usual pacing. If none comes back,
            // the wording says whether humour is off or there were simply no jokes.
            CherAmiIntent.JOKE -> Reply(
                CherAmiPersonality.quip(content, "joke", lang, state.humour, theirs, always = true)
                    ?: if (CherAmiPersonality.quipEvery(state.humour) == 0) "Humour is off, as you asked."
                    else "My joke shelf is empty today.",
            )
            CherAmiIntent.GREETING -> Reply(withQuip("Hello, ${address(state)}! How can I help?", "greeting"))
            CherAmiIntent.HOW_ARE_YOU -> Reply(withQuip("Feathers in order, thank you. What can I do for you?", "howareyou"))
            CherAmiIntent.BYE -> Reply("Safe flight, ${address(state)}.")
            CherAmiIntent.ACK -> Reply("👍")
            CherAmiIntent.THANKS -> {
                // The new count comes from answer-time state and is written as an absolute value.
                val helpful = state.helpful + 1
                // The count goes up even when the medal is hidden or this number is not a
                // milestone.
                val medal = CherAmiPersonality.milestone(helpful)?.takeIf { state.showMilestones }
                Reply(listOfNotNull("Any time.", medal?.let { "That's $it thank-yous. 🎖️" }).joinToString(" "),
                    change = { it.copy(helpful = helpful) })
            }
            CherAmiIntent.WEATHER -> weather(state, route, lang, now)
            else -> {
                // Tried in order: the offline answer, a help card (only for HELP), the relay, then
                // the fallback. Each return here leaves answer directly.
                CherAmiOffline.answer(text, now)?.let { return Reply(it, "offline") }
                val help = if (route.intent == CherAmiIntent.HELP) helpCard(content, text, lang) else null
                if (help != null) return Reply(help, "help")
                ask(context, state, route, text, lang, plain) ?: Reply(withQuip(fallback(route.intent, state), "chat"))
            }
        }
    }

    /** How she addresses the person, from the chosen title. */
    private fun address(state: CherAmiState): String = when (CherAmiTitle.of(state.title)) {
        CherAmiTitle.CAPTAIN -> "Captain"
        CherAmiTitle.MAJOR -> "Major"
        CherAmiTitle.HANDLER -> "Handler"
        // Falls back to "friend" when no Signal username is available.
        CherAmiTitle.NAME -> SignalMessaging.myUsername() ?: "friend"
        CherAmiTitle.DEAR_FRIEND -> "dear friend"
    }

    /**
     * Lookup intents with lookups turned off get a hint about the setting instead of a generic
     * apology.
     */
    private fun fallback(intent: CherAmiIntent, state: CherAmiState): String = when {
        intent in CherAmiAi.lookupIntents && !state.lookups -> "Live lookups are off in my settings."
        intent in CherAmiAi.lookupIntents -> "I couldn't look that up right now. Try again in a moment."
        else -> "I'm best with small things: the weather, conversions, the time in a city, or remembering something for you."
    }

    /** Support lines for the phone's country from her content, or the emergency-number line. */
    private fun crisis(content: JSONObject?): String {
        // Helplines are kept per country code, as arrays under "helplines".
        val country = Locale.getDefault().country
        val list = content?.optJSONObject("helplines")?.optJSONArray(country)
        // Entries without a name or number are dropped. Only the first line's emergency number is
        // appended, after the bullet list.
        val lines = (0 until (list?.length() ?: 0)).mapNotNull { list?.optJSONObject(it) }.map {
            CherAmiHelpline(it.optString("name"), it.optString("number"), it.optBoolean("text"), it.optString("emergency"))
        }.filter { it.name.isNotBlank() && it.number.isNotBlank() }
        val head = "I'm really glad you told me. You deserve support right now."
        if (lines.isEmpty()) return "$head If you are in danger, call your local emergency number."
        return head + "\n" + lines.joinToString("\n") {
            "• ${it.name}: ${it.number}${if (it.text) " (call or text)" else ""}"
        } + lines.first().emergency.takeIf { it.isNotBlank() }?.let { "\nIn an emergency: $it" }.orEmpty()
    }

    /** A local help card whose words appear in the question, in the phone's language. */
    private fun helpCard(content: JSONObject?, text: String, lang: String): String? {
        // The first card in array order that has any word appearing in the lowercased question
        // wins.
        val cards = content?.optJSONArray("help") ?: return null
        val lower = text.lowercase()
        for (i in 0 until cards.length()) {
            val card = cards.optJSONObject(i) ?: continue
            val words = card.optJSONArray("words") ?: continue
            if ((0 until words.length()).any { w -> words.optString(w).lowercase().let { it.isNotBlank() && lower.contains(it) } }) {
                return card.optJSONObject("text")?.let { CherAmiRules.pick(it, lang) }
            }
        }
        return null
    }

    /**
     * Null when there is no Signal account; weather, ask and lookup then fall back.
     */
    private fun relay(): RelayClient? = SignalMessaging.account?.relay

    /** The weather for the named place (or the last place mentioned), through the relay's lookup. */
    private fun weather(state: CherAmiState, route: CherAmiRoute, lang: String, now: Long): Reply {
        // With no place named, the remembered last place is used (lastPlaceAt is given the current
        // time).
        val place = CherAmiRules.placeQuery(route.arg).ifBlank { state.lastPlaceAt(now).orEmpty() }
        if (place.isBlank()) return Reply("Where? Say \"weather in Lisbon\", for example.")
        if (!state.lookups) return Reply("Live lookups are off in my settings.")
        val ask = CherAmiAi.lookup(route.copy(arg = place)) ?: return Reply(fallback(route.intent, state))
        val json = lookup(ask) ?: return Reply(fallback(route.intent, state))
        // org.json's optDouble returns NaN for a missing or non-numeric field, so NaN is treated
        // as absent.
        val temp = json.optDouble("tempC").takeIf { !it.isNaN() }
        val wind = json.optDouble("windKmh").takeIf { !it.isNaN() }
        // The relay's summary is preferred. Otherwise the line is built from temperature and wind,
        // either of which may be missing.
        val line = json.optString("summary").ifBlank {
            listOfNotNull(temp?.let { "${CherAmiOffline.number(it)} °C" }, wind?.let { "wind ${CherAmiOffline.number(it)} km/h" })
                .joinToString(", ")
        }
        if (line.isBlank()) return Reply(fallback(route.intent, state))
        // -1 stands in when the response carries no weather code.
        val topic = CherAmiPersonality.weatherTopic(json.optInt("code", -1), temp, wind)
        val quip = topic?.let { CherAmiPersonality.quip(loadedContent, it, lang, state.humour, state.turns.size) }
        // The relay's place name is shown when present. The change records the place, cut to 100
        // characters, so a later bare "weather" reuses it.
        return Reply(listOfNotNull("${json.optString("place").ifBlank { place }}: $line", quip).joinToString("\n"),
            "lookup", json.optString("source").ifBlank { null },
            change = { it.copy(lastPlace = CherAmiFact(place.take(100), now)) })
    }

    /** A live lookup on the relay: GET /v1/lookup/<kind>?<the payload's other fields>. */
    private fun lookup(payload: JSONObject): JSONObject? {
        // A payload such as {"kind":"weather","q":"lisbon"} becomes "/v1/lookup/weather?q=lisbon".
        // Values are URL-encoded, with spaces as '+', but keys are not.
        val kind = payload.optString("kind")
        val query = payload.keys().asSequence().filter { it != "kind" }
            .joinToString("&") { "$it=" + URLEncoder.encode(payload.optString(it), "UTF-8") }
        // Any exception, or a missing relay, gives null.
        return runCatching { relay()?.liveLookup("/v1/lookup/$kind?$query") }.getOrNull()
    }

    /**
     * The relay's confidential AI for this question, when it may be used: asked first when the
     * setting is unset (the answer is kept), skipped when it is off, not eligible or not offered.
     * Lookup questions the AI may not answer go to the plain lookup instead.
     */
    private suspend fun ask(context: Context, state: CherAmiState, route: CherAmiRoute, text: String, lang: String, plain: Boolean): Reply? {
        // With no relay, answer goes on to the fallback.
        val relay = relay() ?: return null
        // helpCardFound is false because answer has already tried the help cards before calling
        // ask.
        var decision = CherAmiAi.decide(state.confidentialAi, route.intent, state.lookups, helpCardFound = false)
        if (decision == CherAmiAiDecision.ASK) {
            // A failed status call counts as not offered. The setting stays unset, so the question
            // is asked again next time.
            if (runCatching { CherAmiAi.offered(relay.cherAmiStatus()) }.getOrDefault(false)) {
                val waiter = CompletableDeferred<Boolean>()
                // The waiter is published before the question turn is stored, so an answer given
                // on seeing the question finds it.
                consent = waiter
                updateState(context) {
                    it.withTurn(CherAmiTurn(false,
                        "I can ask my confidential AI on the relay for this. It doesn't keep what you ask. Shall I?",
                        System.currentTimeMillis(), kind = "consent"))
                }
                // finally clears the open question even if the wait is cancelled.
                val yes = try { awaitConsent(waiter) } finally { consent = null }
                // The answer is stored, so later questions are decided without asking.
                updateState(context) { it.copy(confidentialAi = yes) }
                decision = if (yes) CherAmiAiDecision.USE else CherAmiAiDecision.SKIP
            } else {
                decision = CherAmiAiDecision.SKIP
            }
        }
        // The payload is built only for lookup intents with lookups on. It is sent with the AI
        // request and reused for the plain lookup.
        val payload = if (route.intent in CherAmiAi.lookupIntents && state.lookups) CherAmiAi.lookup(route) else null
        if (decision == CherAmiAiDecision.USE) {
            val style = CherAmiAi.Style(address(state), CherAmiChattiness.of(state.chattiness).wire, CherAmiPersonality.humour(state.humour), plain)
            val body = CherAmiAi.requestBody(CherAmiAi.normalizeQuestion(text), lang, payload, style)
            // A failed call or an unparsable answer falls through to the plain lookup.
            val answer = runCatching { relay.cherAmiAsk(body) }.getOrNull()?.let { CherAmiAi.parseAnswer(it) }
            if (answer != null) {
                return Reply(answer.text, "ai", answer.sources.joinToString(", ").ifBlank { null })
            }
        }
        val found = payload?.let { lookup(it) } ?: return null
        // The first non-blank field in this order is used, cut to MAX_ANSWER_CHARS.
        val line = listOf("answer", "text", "summary", "extract", "definition").map { found.optString(it) }.firstOrNull { it.isNotBlank() }
            ?: return null
        return Reply(line.take(CherAmiAi.MAX_ANSWER_CHARS), "lookup", found.optString("source").ifBlank { null })
    }

    // ---------------------------------------------------------------- reading a message

    private val CRISIS = listOf(
        "kill myself", "suicide", "end my life", "want to die", "hurt myself", "self harm", "self-harm",
        "suicidarme", "quiero morir", "matarme", "me matar", "quero morrer", "suicídio", "suicidio",
    )
    /**
     * These sets match the whole normalized text, so "hi there" is not a greeting.
     */
    private val GREETINGS = setOf("hi", "hello", "hey", "good morning", "good evening", "hola", "buenos días", "buenas", "olá", "ola", "oi", "bom dia")
    private val THANKS = setOf("thanks", "thank you", "thx", "ty", "gracias", "obrigado", "obrigada", "valeu")
    private val BYES = setOf("bye", "goodbye", "see you", "good night", "adiós", "adios", "chau", "tchau", "até logo")
    private val HOW_ARE_YOU = setOf("how are you", "how are you doing", "how's it going", "cómo estás", "como estas", "como vai", "tudo bem")
    private val ACKS = setOf("ok", "okay", "cool", "nice", "great", "vale", "bueno", "beleza", "certo")
    private val MEMORY = setOf("what do you remember", "what do you know about me", "what do you remember about me", "qué recuerdas", "o que você lembra")
    private val FORGET_ALL = setOf("forget everything", "forget all", "forget it all", "olvida todo", "esquece tudo", "esqueça tudo")

    /**
     * Applied to the original trimmed text rather than raw, so the kept fact keeps its case and
     * final punctuation.
     */
    private val REMEMBER = Regex("(?iu)^(?:please\\s+)?(?:remember|recuerda|lembra|lembre)(?:\\s+(?:that|que))?\\s+(.+)$")
    private val FORGET = Regex("(?iu)^(?:please\\s+)?(?:forget|olvida|esquece|esqueça)(?:\\s+(?:that|que|about))?\\s+(.+)$")
    /**
     * The day word may come before or after the place. Because the place group is lazy, a trailing
     * day lands in group 3: "weather in porto tomorrow" gives arg "porto", kind "tomorrow".
     */
    private val WEATHER = Regex("(?iu)^(?:what's\\s+|what\\s+is\\s+|how's\\s+)?(?:the\\s+)?(?:weather|clima|tiempo|tempo)(?:\\s+(tomorrow|today|mañana|amanhã))?(?:\\s+(?:in|at|for|en|em)\\s+(.+?))?(?:\\s+(tomorrow|today|mañana|amanhã))?$")
    private val SUN = Regex("(?iu)^(?:when\\s+is\\s+)?(?:the\\s+)?(?:sunrise|sunset)(?:\\s+(?:in|at|en|em)\\s+(.+))?$")
    /**
     * "convert 10,5 usd to eur" gives amount "10.5", from "USD", to "EUR". Without a number the
     * amount is empty.
     */
    private val FX = Regex("(?iu)^(?:convert\\s+)?(\\d+(?:[.,]\\d+)?)?\\s*([a-z]{3})\\s+(?:to|in|en|em)\\s+([a-z]{3})$")
    private val PRICE = Regex("(?iu)^(?:what's\\s+|what\\s+is\\s+)?(?:the\\s+)?price\\s+of\\s+([a-z0-9 -]{2,30})(?:\\s+in\\s+([a-z]{3}))?$")
    /**
     * "what does x mean" fills group 1 and "define x" fills group 2; joining them gives the term
     * either way.
     */
    private val DEFINE = Regex("(?iu)^(?:define|what\\s+does\\s+(.+?)\\s+mean|definition\\s+of)\\s*(.*)$")
    private val WIKI = Regex("(?iu)^(?:who\\s+(?:is|was)|what\\s+(?:is|was)|tell\\s+me\\s+about|quién\\s+es|quem\\s+é)\\s+(.+)$")
    private val SEARCH = Regex("(?iu)^(?:search(?:\\s+for)?|look\\s+up|busca|pesquisa)\\s+(.+)$")
    private val NEWS = setOf("news", "the news", "headlines", "what's the news", "noticias", "notícias")
    private val HELP = Regex("(?iu)^(?:help|how\\s+do\\s+i|how\\s+can\\s+i|ayuda|ajuda)\\b(.*)$")

    private fun route(text: String): CherAmiRoute {
        // Lowercases, straightens curly apostrophes and strips trailing !, ? and . so "Thanks!!"
        // becomes "thanks".
        val raw = text.lowercase(Locale.ROOT).replace('’', '\'').trim().trimEnd('!', '?', '.').trim()
        if (raw.isEmpty()) return CherAmiRoute(CherAmiIntent.EMPTY)
        val tone = CherAmiPersonality.tone(text)
        // A boundary tone wins over everything else, crisis wording included.
        if (tone == "boundary") return CherAmiRoute(CherAmiIntent.BOUNDARY)
        if (CRISIS.any { raw.contains(it) }) return CherAmiRoute(CherAmiIntent.CRISIS)
        // The first match returns, so order matters: FORGET_ALL and MEMORY are tested before the
        // REMEMBER and FORGET patterns, so "forget everything" is not read as forgetting the word
        // "everything".
        CherAmiPersonality.command(raw, raw)?.let { return it }
        CherAmiPersonality.like(raw)?.let { return it }
        if (raw in FORGET_ALL) return CherAmiRoute(CherAmiIntent.FORGET_ALL)
        if (raw in MEMORY) return CherAmiRoute(CherAmiIntent.MEMORY)
        REMEMBER.matchEntire(text.trim())?.let { return CherAmiRoute(CherAmiIntent.REMEMBER, arg = it.groupValues[1].trim()) }
        FORGET.matchEntire(raw)?.let { return CherAmiRoute(CherAmiIntent.FORGET, arg = it.groupValues[1].trim()) }
        // WEATHER and DEFINE come before WIKI, so "what is the weather" is a weather question, not
        // a WIKI lookup.
        WEATHER.matchEntire(raw)?.let { m ->
            val day = (m.groupValues[1] + m.groupValues[3]).let { if (it.startsWith("tom") || it.startsWith("ma") || it.startsWith("am")) "tomorrow" else "today" }
            return CherAmiRoute(CherAmiIntent.WEATHER, arg = m.groupValues[2], kind = day)
        }
        SUN.matchEntire(raw)?.let { return CherAmiRoute(CherAmiIntent.SUN, arg = it.groupValues[1]) }
        FX.matchEntire(raw)?.let { m ->
            return CherAmiRoute(CherAmiIntent.FX, amount = m.groupValues[1].replace(',', '.'),
                from = m.groupValues[2].uppercase(Locale.ROOT), to = m.groupValues[3].uppercase(Locale.ROOT))
        }
        PRICE.matchEntire(raw)?.let { return CherAmiRoute(CherAmiIntent.PRICE, coin = it.groupValues[1].trim(), vs = it.groupValues[2]) }
        DEFINE.matchEntire(raw)?.let { m -> return CherAmiRoute(CherAmiIntent.DEFINE, arg = (m.groupValues[1] + m.groupValues[2]).trim()) }
        if (raw in NEWS) return CherAmiRoute(CherAmiIntent.NEWS)
        SEARCH.matchEntire(raw)?.let { return CherAmiRoute(CherAmiIntent.SEARCH, arg = it.groupValues[1].trim()) }
        WIKI.matchEntire(raw)?.let { return CherAmiRoute(CherAmiIntent.WIKI, arg = it.groupValues[1].trim()) }
        HELP.matchEntire(raw)?.let { return CherAmiRoute(CherAmiIntent.HELP, arg = it.groupValues[1].trim()) }
        if (raw in GREETINGS) return CherAmiRoute(CherAmiIntent.GREETING)
        if (raw in THANKS) return CherAmiRoute(CherAmiIntent.THANKS)
        if (raw in BYES) return CherAmiRoute(CherAmiIntent.BYE)
        if (raw in HOW_ARE_YOU) return CherAmiRoute(CherAmiIntent.HOW_ARE_YOU)
        if (raw in ACKS) return CherAmiRoute(CherAmiIntent.ACK)
        // A crude tone is used only when no other route matched.
        if (tone == "crude") return CherAmiRoute(CherAmiIntent.CRUDE)
        // Keeps the original trimmed text, not the normalized form, for the relay.
        return CherAmiRoute(CherAmiIntent.CHAT, arg = text.trim())
    }
}
