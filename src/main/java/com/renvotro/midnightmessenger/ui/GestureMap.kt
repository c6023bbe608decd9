package com.renvotro.midnightmessenger.ui

/**
 * The app's gesture vocabulary in one place: which gesture means what app-wide, and
 * which gestures carry a different meaning in a particular screen context. Screens
 * consult this rather than each deciding on their own.
 */
object GestureMap {

    /** Every recognised gesture, with its stable [id]. */
    enum class Gesture(val id: String) {
        TAP("tap"),
        HOLD("hold"),
        SWIPE_RIGHT_ITEM("swipe_right_item"),
        SWIPE_SIDEWAYS_HEADER("swipe_sideways_header"),
        SWIPE_UP("swipe_up"),
        SWIPE_DOWN("swipe_down"),
        DOUBLE_TAP("double_tap"),
        EDGE_BACK("edge_back"),
        /**
         * This and the gestures below have no MAP entry, so with no context they are never
         * allowed.
         */
        SWIPE_SIDEWAYS("swipe_sideways"),
        DRAG("drag"),
        PINCH("pinch"),
        SLIDE_TOWARD_START("slide_toward_start"),
    }

    /** Every meaning a gesture can produce. */
    enum class Meaning(val id: String) {
        MAIN_ACTION("main_action"),
        MORE_OR_KEEP_DOING("more_or_keep_doing"),
        REPLY("reply"),
        NEXT_PREVIOUS_CHAT("next_previous_chat"),
        RESERVED("reserved"),
        DISMISS("dismiss"),
        QUICK_REACTION("quick_reaction"),
        BACK("back"),
        ROW_ACTIONS("row_actions"),
        NEXT_PREVIOUS_PAGE("next_previous_page"),
        ZOOM("zoom"),
        MANIPULATE("manipulate"),
        LOCK_HANDS_FREE("lock_hands_free"),
        CANCEL("cancel"),
        ANSWER_CALL("answer_call"),
        SEND("send"),              // never allowed for swipe up, see [allows]
    }

    /** The app-wide gesture meanings. */
    val MAP: Map<Gesture, Meaning> = linkedMapOf(
        Gesture.TAP to Meaning.MAIN_ACTION,
        Gesture.HOLD to Meaning.MORE_OR_KEEP_DOING,
        Gesture.SWIPE_RIGHT_ITEM to Meaning.REPLY,
        Gesture.SWIPE_SIDEWAYS_HEADER to Meaning.NEXT_PREVIOUS_CHAT,
        Gesture.SWIPE_UP to Meaning.RESERVED,
        Gesture.SWIPE_DOWN to Meaning.DISMISS,
        Gesture.DOUBLE_TAP to Meaning.QUICK_REACTION,
        Gesture.EDGE_BACK to Meaning.BACK,
    )

    /** Screen contexts that have their own gesture conventions. */
    enum class Context(val id: String) {
        ROW("row"), PAGER("pager"), VIEWER("viewer"),
        CANVAS("canvas"), CONTROL("control"), BANNER("banner"),
    }

    /** A gesture meaning that holds within one [Context]. */
    data class Convention(val context: Context, val gesture: Gesture, val meaning: Meaning)

    /** The context-local gesture conventions. */
    val CONVENTIONS: List<Convention> = listOf(
        Convention(Context.ROW, Gesture.SWIPE_SIDEWAYS, Meaning.ROW_ACTIONS),
        Convention(Context.PAGER, Gesture.SWIPE_SIDEWAYS, Meaning.NEXT_PREVIOUS_PAGE),
        Convention(Context.VIEWER, Gesture.DOUBLE_TAP, Meaning.ZOOM),
        Convention(Context.VIEWER, Gesture.PINCH, Meaning.ZOOM),
        Convention(Context.CANVAS, Gesture.DRAG, Meaning.MANIPULATE),
        Convention(Context.CANVAS, Gesture.PINCH, Meaning.MANIPULATE),
        Convention(Context.CONTROL, Gesture.SWIPE_UP, Meaning.LOCK_HANDS_FREE),
        Convention(Context.CONTROL, Gesture.SLIDE_TOWARD_START, Meaning.CANCEL),
        Convention(Context.BANNER, Gesture.SWIPE_UP, Meaning.DISMISS),
        Convention(Context.CONTROL, Gesture.SWIPE_UP, Meaning.ANSWER_CALL),
    )

    /**
     * Whether [gesture] may mean [meaning]. Swipe up never means send. With no
     * [context] only the app-wide [MAP] is consulted; with a context the gesture is
     * allowed only if some entry in [CONVENTIONS] matches context, gesture and meaning.
     */
    fun allows(gesture: Gesture, meaning: Meaning, context: Context? = null): Boolean {
        /**
         * This check runs before either lookup, so no entry added to MAP or CONVENTIONS can ever
         * make swipe up mean send.
         */
        if (gesture == Gesture.SWIPE_UP && meaning == Meaning.SEND) return false
        return if (context == null) {
            // Context conventions never apply app-wide. For example, allows(PINCH, ZOOM) is false
            // because PINCH has no MAP entry.
            MAP[gesture] == meaning
        } else {
            // With a context, MAP is not consulted, so allows(TAP, MAIN_ACTION, ROW) is false. One
            // gesture may hold several meanings in a context: in CONTROL, swipe up allows both
            // LOCK_HANDS_FREE and ANSWER_CALL.
            CONVENTIONS.any { it.context == context && it.gesture == gesture && it.meaning == meaning }
        }
    }

    // Width of the back-gesture edge band, the reply swipe's trigger distance and its
    // maximum pull.
    const val BACK_EDGE_PT = 24
    /**
     * The reply fires at 56 dp, and the pull stops at 88 dp, leaving 32 dp of travel past the
     * trigger.
     */
    const val REPLY_TRIGGER_DP = 56
    const val REPLY_MAX_PULL_DP = 88

    // Pull distance for the dismiss gesture.
    const val DISMISS_PULL_DP = 120
}
