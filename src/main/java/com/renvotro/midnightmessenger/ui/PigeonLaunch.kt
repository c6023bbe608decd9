package com.renvotro.midnightmessenger.ui

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Row-major 2x3: `[a, b, c, d, e, f]`, mapping `[x y 1]` to
 * `(a*x + c*y + e,  b*x + d*y + f)`. Exactly SVG's `matrix(a,b,c,d,e,f)`. */
typealias Mat = FloatArray

/**
 * The motion for the intro: how every element of the art moves as a pure
 * function of time. No drawing here. [PigeonArt] owns the groups, and this
 * object gives each one a transform and an alpha for a given [PigeonLaunch.Pose].
 *
 * The beat:
 *
 * ```
 *  0.05–0.45  look       head and eyes come up
 *  0.40–0.62  glance     head dips and tilts toward the capsule
 *  1.52–1.76  ...and back
 *  0.58–0.74  blink      (and again at 2.26–2.42)
 *  0.42–0.86  capsule    arcs in from off the box to the feet
 *  0.86–0.98  click      capsule squashes once
 *  0.86–1.20  glint
 *  0.96–1.30  note       drops into the capsule
 *  1.30–1.48  seal       seats with an overshoot
 *  1.72–2.10  ready      the bird rises
 *  1.84–2.16  ruffle     wings flick once
 *  1.92–2.40  wordmark
 * ```
 */
object PigeonLaunch {
  const val TOTAL = 2.6f

  /** Fade length when the intro was skipped. */
  const val SKIP_FADE = 0.18f

  /** Fade length when the intro shows as a still frame. */
  const val STILL_FADE = 0.2f

  const val PLAYS_AT_START = false
  const val TEXT_TOP = 0.6f

  /** The intro shows as a still frame when motion is reduced, power saving is
   * on, or the app wasn't opened from the launcher. */
  fun still(reduceMotion: Boolean, powerSave: Boolean, fromLauncher: Boolean = true): Boolean =
      reduceMotion || powerSave || !fromLauncher

  fun fadeSeconds(skipped: Boolean, still: Boolean): Float = when {
    skipped -> SKIP_FADE
    still -> STILL_FADE
    else -> 0.3f
  }

  enum class Phase {
    /** The pigeon looks up, before the capsule starts moving. */
    LOOKING,

    /** The capsule flies in and clicks into place. */
    FITTING,

    /** The note drops in and the seal seats. */
    SEALING,

    /** Sealed; the bird rises and the wordmark comes in. */
    READY,
  }

  data class Pose(
    val look: Float,
    val glance: Float,
    val blink: Float,
    val capsule: Float,
    val click: Float,
    val glint: Float,
    val note: Float,
    val seal: Float,
    val ready: Float,
    /** The wing flick after the bird rises. */
    val ruffle: Float,
    /** The seal exists. False until its seating starts. */
    val sealShown: Boolean,
    /** 1.45 as the seal lands, easing to 1.0; 0 before it exists. */
    val sealScale: Float,
    val headY: Float,
    val headTilt: Float,
    val gazeX: Float,
    val gazeY: Float,
    val lift: Float,
    val chestX: Float,
    val chestY: Float,
    val wingSpread: Float,
    val capX: Float,
    val capY: Float,
    val capRot: Float,
    val capAlpha: Float,
    val capSquashX: Float,
    val capSquashY: Float,
    val noteY: Float,
    val noteAlpha: Float,
    val glintShown: Boolean,
    val wordmark: Float,
  )

  /** The art's box, in scene units. */
  const val BOX_W = 200f
  const val BOX_H = 250f

  // Timing, in scene seconds.
  const val LOOK_START = 0.05f
  const val LOOK_END = 0.45f
  const val GLANCE_DOWN_START = 0.40f
  const val GLANCE_DOWN_END = 0.62f
  const val GLANCE_UP_START = 1.52f
  const val GLANCE_UP_END = 1.76f
  const val BLINK_START = 0.58f
  const val BLINK_LEN = 0.16f
  const val BLINK2_START = 2.26f
  const val CAPSULE_START = 0.42f
  const val CAPSULE_END = 0.86f
  const val CLICK_START = 0.86f
  const val CLICK_END = 0.98f
  const val GLINT_START = 0.86f
  const val GLINT_END = 1.20f
  const val NOTE_START = 0.96f
  const val NOTE_END = 1.30f
  const val SEAL_START = 1.30f
  const val SEAL_END = 1.48f
  const val READY_START = 1.72f
  const val READY_END = 2.10f
  const val RUFFLE_START = 1.84f
  const val RUFFLE_END = 2.16f
  const val WORD_START = 1.92f
  const val WORD_END = 2.40f
  const val STILL_T = 2.6f
  const val FADE = 0.3f

  const val CAP = 3f

  // Wall-clock seconds before a still intro leaves: once ready, and at the latest.
  const val STILL_MIN = 0.5f
  const val STILL_MAX = 1.0f

  /**
   * Requires b > a. For example, norm(0.25f, 0.05f, 0.45f) is 0.5.
   */
  fun norm(t: Float, a: Float, b: Float) = ((t - a) / (b - a)).coerceIn(0f, 1f)

  fun ease(x: Float): Float {
    val p = x.coerceIn(0f, 1f)
    // Smoothstep: 0 maps to 0, 0.5 to 0.5, and 1 to 1, with zero slope at both ends.
    return p * p * (3 - 2 * p)
  }

  /** Off at both ends, peaked in the middle: a gesture that starts somewhere
   * and finishes somewhere (a ruffle, a blink). */
  fun bump(x: Float): Float = sin(x.coerceIn(0f, 1f) * PI.toFloat())

  /** Whether the intro should leave now: at once when skipped, on wall-clock
   * time when still, otherwise at the end of the scene with a small wall-clock
   * backstop. */
  fun shouldExit(
    sceneT: Float,
    wallElapsed: Float,
    ready: Boolean,
    skipped: Boolean,
    still: Boolean,
  ): Boolean = when {
    skipped -> true
    // A still intro leaves once ready after 0.5 s, and at 1.0 s in any case.
    still -> (ready && wallElapsed >= STILL_MIN) || wallElapsed >= STILL_MAX
    else -> sceneT >= TOTAL || wallElapsed >= 2.7f
  }

  /** Advances the scene by [dt] (never backwards), capped at the end. */
  fun advance(t: Float, dt: Float): Float = minOf(TOTAL, t + dt.coerceAtLeast(0f))

  fun phase(t: Float): Phase = when {
    t < CAPSULE_START -> Phase.LOOKING
    t < NOTE_START -> Phase.FITTING
    t < READY_START -> Phase.SEALING
    else -> Phase.READY
  }

  /** The wordmark's fade-in progress. */
  fun wordmark(t: Float): Float = ease(norm(t, WORD_START, WORD_END))

  fun pose(t: Float): Pose {
    // Progress of each beat; the glance goes down, then comes back up.
    val look = ease(norm(t, LOOK_START, LOOK_END))
    // The glance rises from 0.40 to 0.62, holds at 1 until 1.52, then falls back to 0 by 1.76.
    val glance = ease(norm(t, GLANCE_DOWN_START, GLANCE_DOWN_END)) *
        (1f - ease(norm(t, GLANCE_UP_START, GLANCE_UP_END)))
    // The two blink windows never overlap, so maxOf simply lets each one play.
    val blink = maxOf(
      bump(norm(t, BLINK_START, BLINK_START + BLINK_LEN)),
      bump(norm(t, BLINK2_START, BLINK2_START + BLINK_LEN)),
    )
    val capsule = ease(norm(t, CAPSULE_START, CAPSULE_END))
    val click = norm(t, CLICK_START, CLICK_END)
    val glint = norm(t, GLINT_START, GLINT_END)
    val note = ease(norm(t, NOTE_START, NOTE_END))
    val seal = norm(t, SEAL_START, SEAL_END)
    val ready = ease(norm(t, READY_START, READY_END))
    val ruffle = bump(norm(t, RUFFLE_START, RUFFLE_END))
    val wordmark = wordmark(t)

    val sealShown = seal > 0f
    // The seat overshoot: 1.45 as the seal lands, settling to 1.0.
    val sealScale = if (seal <= 0f) 0f else 1f + (1f - ease(seal)) * 0.45f
    // The capsule's y dips 16 units at the midpoint of its arc, because negative y is up.
    // noteAlpha fades in over 0.06 s and fades out across the last 18% of the drop.
    return Pose(
      look = look,
      glance = glance,
      blink = blink,
      capsule = capsule,
      click = click,
      glint = glint,
      note = note,
      seal = seal,
      ready = ready,
      ruffle = ruffle,
      sealShown = sealShown,
      sealScale = sealScale,
      headY = 7f * (1f - look) + 3f * glance - 2.5f * ready,
      headTilt = -9f * glance,
      gazeX = -1.5f * glance,
      gazeY = 1.9f * (1f - look) + 1.7f * glance,
      lift = 3f * ready,
      chestX = 1f + 0.035f * ready + 0.02f * ruffle,
      chestY = 1f + 0.03f * ready,
      wingSpread = 11f * ruffle,
      capX = lerp(CAP_FROM.x, CAP_AT.x, capsule),
      capY = lerp(CAP_FROM.y, CAP_AT.y, capsule) - 16f * bump(capsule),
      capRot = lerp(-48f, 0f, capsule),
      capAlpha = norm(t, CAPSULE_START, CAPSULE_START + 0.12f),
      capSquashX = 1f + 0.07f * bump(click),
      capSquashY = 1f - 0.10f * bump(click),
      noteY = lerp(NOTE_FROM_Y, NOTE_TO_Y, note),
      noteAlpha = if (note > 0f && note < 1f) norm(t, NOTE_START, NOTE_START + 0.06f) * (1f - norm(note, 0.82f, 1f)) else 0f,
      glintShown = glint > 0f && glint < 1f,
      wordmark = wordmark,
    )
  }

  fun lerp(a: Float, b: Float, f: Float) = a + (b - a) * f

  // -------------------------------------------------------------------------
  // --- the 2D substrate the art runs on ------------------------------------
  // -------------------------------------------------------------------------

  data class Pt(val x: Float, val y: Float)

  /** Scale [k] from box units to the screen, and where the feet sit on it. */
  data class Layout(val k: Float, val feetX: Float, val feetY: Float)

  // Pivots and positions, in the art's box units.
  val FEET = Pt(100f, 226f)
  val NECK_PIVOT = Pt(100f, 92f)
  val EYES = listOf(floatArrayOf(85f, 55f, 6f), floatArrayOf(115f, 54.4f, 6.3f))
  val SHOULDERS = listOf(Pt(62f, 106f), Pt(138f, 106f))
  val CAP_FROM = Pt(-34f, 200f)
  val CAP_AT = Pt(84f, 211f)
  val GLINT_AT = Pt(91f, 201f)
  const val NOTE_FROM_Y = 180f
  const val NOTE_TO_Y = 210f

  /**
   * Composes two transforms so that n applies first and m after. For example, mul(translate(5f,
   * 0f), scale(2f, 2f)) sends x = 1 to 7, not to 12.
   */
  fun mul(m: Mat, n: Mat): Mat = floatArrayOf(
    m[0] * n[0] + m[2] * n[1], m[1] * n[0] + m[3] * n[1],
    m[0] * n[2] + m[2] * n[3], m[1] * n[2] + m[3] * n[3],
    m[0] * n[4] + m[2] * n[5] + m[4], m[1] * n[4] + m[3] * n[5] + m[5],
  )

  fun translate(x: Float, y: Float): Mat = floatArrayOf(1f, 0f, 0f, 1f, x, y)
  fun scale(x: Float, y: Float): Mat = floatArrayOf(x, 0f, 0f, y, 0f, 0f)
  /**
   * Positive degrees turn +x toward +y. With y pointing down, that is clockwise on screen, as in
   * SVG.
   */
  fun rotate(deg: Float): Mat {
    val r = deg * PI.toFloat() / 180f
    val c = cos(r)
    val s = sin(r)
    return floatArrayOf(c, s, -s, c, 0f, 0f)
  }

  /** [m] about a point: move it to the origin, apply, move it back. */
  private fun about(p: Pt, m: Mat): Mat = mul(mul(translate(p.x, p.y), m), translate(-p.x, -p.y))

  /** Fits the art's box into [w]x[h], clamped by both axes, with the feet
   * centred horizontally at 54% of the height. */
  fun layout(w: Float, h: Float): Layout {
    // For example, a 1080x1920 screen gives min(3.456, 3.072), so k = 3.072 and the height
    // decides.
    val k = minOf(w * 0.64f / BOX_W, h * 0.40f / BOX_H)
    return Layout(k, w / 2f, h * 0.54f)
  }

  /**
   * This builds a fresh array on every read, so a caller mutating the result never alters the
   * shared value.
   */
  val IDENTITY: Mat get() = floatArrayOf(1f, 0f, 0f, 1f, 0f, 0f)

  /** Where [g] is drawn for pose [p], in box units. */
  fun groupTransform(g: PigeonArt.Group, p: Pose): Mat {
    // The chest scales about FEET so the feet stay planted while the body swells, and the lift is
    // applied after that scale. Every other body-bound group multiplies onto this.
    val body = mul(translate(0f, -p.lift), about(FEET, scale(p.chestX, p.chestY)))
    // The head inherits the body, so it rises and swells with it. Its tilt turns about NECK_PIVOT
    // first, then headY moves it; positive headY is downward.
    val head = mul(body, mul(translate(0f, p.headY), about(NECK_PIVOT, rotate(p.headTilt))))
    // The squash applies first, in the capsule's own frame, so it stays aligned with the capsule
    // as it rotates in from -48°. Only then does the capsule move to its position.
    val cap = mul(translate(p.capX, p.capY), mul(rotate(p.capRot), scale(p.capSquashX, p.capSquashY)))
    // The glint is 0.4 at its edges and 1.7 at its peak.
    val glintSize = 0.4f + 1.3f * bump(p.glint)

    // An eye on the head, squashed shut by the blink.
    fun eye(i: Int): Mat =
        mul(head, about(Pt(EYES[i][0], EYES[i][1]), scale(1f, 1f - p.blink * 0.92f)))

    return when (g) {
      // STAGE and LEGS ignore lift and chest scale, so they stay on the ground. The tail takes
      // half the lift.
      PigeonArt.Group.STAGE, PigeonArt.Group.LEGS -> IDENTITY
      PigeonArt.Group.TAIL -> translate(0f, -p.lift * 0.5f)
      PigeonArt.Group.BODY -> body
      PigeonArt.Group.WING_L -> mul(body, about(SHOULDERS[0], rotate(p.wingSpread)))
      PigeonArt.Group.WING_R -> mul(body, about(SHOULDERS[1], rotate(-p.wingSpread)))
      PigeonArt.Group.HEAD -> head
      PigeonArt.Group.EYE_L -> eye(0)
      PigeonArt.Group.EYE_R -> eye(1)
      // The gaze offset sits inside the eye's frame, so the pupil squashes shut with the blink.
      PigeonArt.Group.PUPIL_L -> mul(eye(0), translate(p.gazeX, p.gazeY))
      PigeonArt.Group.PUPIL_R -> mul(eye(1), translate(p.gazeX, p.gazeY))
      // The note is not tied to the capsule transform. It drops straight down at CAP_AT.x, which
      // is where the capsule has come to rest by 0.86, before NOTE_START at 0.96.
      PigeonArt.Group.NOTE -> translate(CAP_AT.x, p.noteY)
      PigeonArt.Group.CAPSULE -> cap
      // The seal rides the capsule transform, squash included. It scales about the capsule's
      // origin.
      PigeonArt.Group.SEAL -> mul(cap, scale(p.sealScale, p.sealScale))
      PigeonArt.Group.GLINT ->
        mul(translate(GLINT_AT.x, GLINT_AT.y), mul(rotate(p.glint * 45f), scale(glintSize, glintSize)))
    }
  }

  /** How opaque [g] is for pose [p]. */
  fun groupAlpha(g: PigeonArt.Group, p: Pose): Float = when (g) {
    PigeonArt.Group.NOTE -> p.noteAlpha
    PigeonArt.Group.CAPSULE -> p.capAlpha
    PigeonArt.Group.SEAL -> if (p.sealShown) p.capAlpha else 0f
    PigeonArt.Group.GLINT -> if (p.glintShown) bump(p.glint) else 0f
    else -> 1f
  }
}
