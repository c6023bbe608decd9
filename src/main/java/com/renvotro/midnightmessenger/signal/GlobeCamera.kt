package com.renvotro.midnightmessenger.signal

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.min

/**
 * Orbit camera for the globe. Yaw/pitch (radians) position the camera, zoom scales the sphere.
 * Drag = rotate, release = fling with friction, pinch = zoom, flyTo = animated move to a target.
 * When idle for long enough the globe picks up an ambient spin.
 */
class GlobeCamera(
    var yaw: Float = 0f,
    var pitch: Float = 0.32f,
    var zoom: Float = 1f
) {
    enum class Mode { IDLE, DRAGGING, PINCHING, FLINGING, FLYING }

    var mode = Mode.IDLE
        private set
    var yawSpeed = 0f
        private set
    var pitchSpeed = 0f
        private set
    /**
     * Starts at negative infinity, so before any touch spinFactor already returns 1 and the
     * ambient spin runs at full strength.
     */
    var lastTouch = Float.NEGATIVE_INFINITY
        private set
    var aimed = false
        private set

    /**
     * State of an in-flight fly. Any touch changes `mode`, so the per-frame update stops
     * writing the interpolation.
     */
    private val fromV = FloatArray(3)
    private val toV = FloatArray(3)
    private var flyStart = 0f
    private var flyLength = 1f
    /**
     * NaN until the first step, which therefore advances with dt = 0.
     */
    private var lastStep = Float.NaN

    /** Sets the yaw only if the camera hasn't been aimed or touched yet. */
    fun aimOnce(yaw: Float) {
        if (aimed) return
        this.yaw = yaw
        aimed = true
    }

    val busy: Boolean get() = mode != Mode.IDLE

    fun touchDown(now: Float) {
        aimed = true // any touch counts as "the user took over"
        mode = Mode.DRAGGING
        yawSpeed = 0f
        pitchSpeed = 0f
        lastTouch = now
    }

    fun drag(dYaw: Float, dPitch: Float, now: Float) {
        // A drag that arrives while idle, flinging or flying counts as a new touch and cancels the
        // fling or fly.
        if (mode != Mode.DRAGGING && mode != Mode.PINCHING) touchDown(now)
        yaw += dYaw
        pitch = (pitch + dPitch).coerceIn(-GLOBE_PITCH_LIMIT, GLOBE_PITCH_LIMIT)
        lastTouch = now
    }

    fun pinch(scale: Float, now: Float) {
        // Joining a drag keeps its speeds; once PINCHING, release never flings, since it only
        // flings out of DRAGGING.
        if (mode != Mode.PINCHING) { if (mode != Mode.DRAGGING) touchDown(now); mode = Mode.PINCHING }
        // Zero, negative or non-finite scales are ignored but still count as a touch.
        if (scale.isFinite() && scale > 0f) zoom = (zoom * scale).coerceIn(GLOBE_ZOOM_MIN, GLOBE_ZOOM_MAX)
        lastTouch = now
    }

    /** Hand the globe its release speed; below threshold it drops to rest at once. */
    fun release(yawSpeed: Float, pitchSpeed: Float, now: Float, inertia: Boolean = true) {
        lastTouch = now
        val ys = if (yawSpeed.isFinite()) yawSpeed.coerceIn(-GLOBE_MAX_SPEED, GLOBE_MAX_SPEED) else 0f
        val ps = if (pitchSpeed.isFinite()) pitchSpeed.coerceIn(-GLOBE_MAX_SPEED, GLOBE_MAX_SPEED) else 0f
        // Flings only out of a drag and above 0.15 rad/s combined; (0.1, 0.1) gives 0.14 and stops
        // dead.
        if (inertia && mode == Mode.DRAGGING && hypot(ys.toDouble(), ps.toDouble()).toFloat() > 0.15f) {
            this.yawSpeed = ys
            this.pitchSpeed = ps
            mode = Mode.FLINGING
        } else {
            this.yawSpeed = 0f
            this.pitchSpeed = 0f
            mode = Mode.IDLE
        }
    }

    /**
     * Fly the camera to a world direction and zoom. The yaw target is read through `wrapAngle`
     * so it interpolates the short way around.
     */
    fun flyTo(targetYaw: Float, targetPitch: Float, targetZoom: Float, now: Float, instant: Boolean = false) {
        aimed = true
        fromV[0] = yaw; fromV[1] = pitch; fromV[2] = zoom
        // The target stays relative to the current yaw: yaw 3.0 and target -3.0 give a -6.0 delta,
        // wrapped to 0.28, so toV[0] is 3.28.
        toV[0] = yaw + wrapAngle(targetYaw - yaw)
        toV[1] = targetPitch.coerceIn(-GLOBE_PITCH_LIMIT, GLOBE_PITCH_LIMIT)
        toV[2] = targetZoom.coerceIn(GLOBE_ZOOM_MIN, GLOBE_ZOOM_MAX)
        yawSpeed = 0f
        pitchSpeed = 0f
        flyStart = now
        // Duration uses only the yaw and pitch distance, not the zoom change. An instant fly lands
        // on the next step.
        flyLength = if (instant) 0f
        else flyDuration(hypot((toV[0] - fromV[0]).toDouble(), (toV[1] - fromV[1]).toDouble()).toFloat())
        mode = Mode.FLYING
        lastTouch = now
    }

    fun flyToPoint(x: Float, y: Float, z: Float, targetZoom: Float, now: Float, instant: Boolean = false) =
        flyTo(yawToFace(x, z), pitchToFace(x, y, z), targetZoom, now, instant)

    /**
     * Ambient auto-spin factor. Zero unless idle; it starts once the user has been still for
     * GLOBE_IDLE_RESUME seconds and ramps up to 1 over GLOBE_SPIN_FADE seconds.
     * Every touch path stamps `lastTouch`, so a running spin stops the moment the user grabs it.
     */
    fun spinFactor(now: Float): Float {
        if (mode != Mode.IDLE) return 0f
        val idle = (now - lastTouch) - GLOBE_IDLE_RESUME
        if (idle <= 0f) return 0f
        return min(1f, idle / GLOBE_SPIN_FADE)
    }

    /**
     * Advance one frame. Returns true on the frame a fly lands.
     */
    fun step(now: Float, spin: Float): Boolean {
        // Clamped to 0..0.1 s so a stalled frame or a clock running backwards can't jump the
        // camera.
        val dt = if (lastStep.isNaN()) 0f else (now - lastStep).coerceIn(0f, 0.1f)
        lastStep = now
        val arrived: Boolean
        when (mode) {
            Mode.FLINGING -> {
                yaw += yawSpeed * dt
                val clamped = pitch + pitchSpeed * dt
                pitch = clamped.coerceIn(-GLOBE_PITCH_LIMIT, GLOBE_PITCH_LIMIT)
                // Kill the pitch speed at the pole instead of letting it wind up against the clamp.
                if (clamped != pitch) pitchSpeed = 0f
                // Frame-rate independent: at dt = 1/60 the factor is about 0.961.
                val decay = exp(-GLOBE_FRICTION * dt)
                yawSpeed *= decay
                pitchSpeed *= decay
                if (hypot(yawSpeed.toDouble(), pitchSpeed.toDouble()).toFloat() < GLOBE_STOP_SPEED) {
                    yawSpeed = 0f
                    pitchSpeed = 0f
                    mode = Mode.IDLE
                    // Stamping here makes the ambient spin wait GLOBE_IDLE_RESUME after a fling
                    // settles.
                    lastTouch = now
                }
                arrived = false
            }
            Mode.FLYING -> {
                val p = if (flyLength <= 0f) 1f else ((now - flyStart) / flyLength).coerceIn(0f, 1f)
                val k = easeInOut(p)
                yaw = fromV[0] + (toV[0] - fromV[0]) * k
                pitch = fromV[1] + (toV[1] - fromV[1]) * k
                zoom = fromV[2] + (toV[2] - fromV[2]) * k
                if (p >= 1f) {
                    // toV[0] may lie outside (-PI, PI], so yaw is wrapped once on landing.
                    yaw = wrapAngle(toV[0])
                    mode = Mode.IDLE
                    lastTouch = now
                    arrived = true
                } else arrived = false
            }
            Mode.IDLE -> {
                // Ambient spin, eased in by spinFactor.
                yaw += spin * spinFactor(now) * dt
                arrived = false
            }
            else -> arrived = false
        }
        // Re-wrap yaw once it has wound far from zero.
        if (abs(yaw) > 64f) yaw = wrapAngle(yaw)
        return arrived
    }
}
