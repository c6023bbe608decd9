package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppHaptic
import com.renvotro.midnightmessenger.ui.CherAmi
import com.renvotro.midnightmessenger.ui.Motion
import com.renvotro.midnightmessenger.ui.UxPass
import com.renvotro.midnightmessenger.ui.rememberAppHaptic
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import kotlinx.coroutines.launch

/**
 * The chat screen's column: it pads the IME inset itself (excluding the navigation
 * bars), measures the children above and below the [chatTimeline] child at their
 * natural heights, lets [ChatKeyboardPlan] decide which of them are shown and how
 * tall the timeline is, and gives the timeline that fixed height.
 *
 * A surface-colored veil is drawn behind the area from the top of the bottom
 * children (the composer) down to the column's bottom edge.
 */
@Composable
fun ChatKeyboardColumn(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  val density = LocalDensity.current
  // The top of the bottom stack, published during placement. Starts at MAX, so
  // nothing is veiled until the first placement has run.
  val composerTop = remember { mutableIntStateOf(Int.MAX_VALUE) }
  val scrim = MaterialTheme.colorScheme.surface.copy(alpha = COMPOSER_VEIL_ALPHA)
  val scrimDraw: DrawScope.() -> Unit = remember(scrim) {
    {
      // Fill only from the composer's top down to the bottom edge.
      val topY = composerTop.intValue.toFloat()
      // While the top is still Int.MAX_VALUE, or at or below the bottom edge, nothing is drawn.
      if (topY < size.height) drawRect(scrim, Offset(0f, topY), Size(size.width, size.height - topY))
    }
  }
  Layout(
    content = content,
    modifier = modifier
      // Painted before the inset padding, so the veil also covers the padded IME area.
      .drawBehind(scrimDraw)
      // The navigation bars are left out of the padding.
      .windowInsetsPadding(WindowInsets.ime.exclude(WindowInsets.navigationBars))
      .clipToBounds(),
  ) { measurables, constraints ->
    // Measure the bottom and top children, hand their heights and the timeline
    // floor to ChatKeyboardPlan, then place the top children top-down and the
    // bottom children bottom-up, with the timeline in between at a fixed height.
    val h = constraints.maxHeight; val w = constraints.maxWidth
    val childConstraints = Constraints(minWidth = 0, maxWidth = w, minHeight = 0, maxHeight = h)
    // Only the first marked child counts as the timeline. With none, every child is a top child
    // and nothing is placed bottom-up.
    val timelineIdx = measurables.indexOfFirst { it.parentData is ChatTimelineMarker }
    val top = if (timelineIdx < 0) measurables else measurables.subList(0, timelineIdx)
    val bottom = if (timelineIdx < 0) emptyList() else measurables.subList(timelineIdx + 1, measurables.size)
    // Each child is measured against the full height at its natural size. Fitting them in is left
    // to the plan.
    val bottomPlaceables = bottom.map { it.measure(childConstraints) }
    val topPlaceables = top.map { it.measure(childConstraints) }
    val plan = ChatKeyboardPlan.plan(
      height = h,
      top = topPlaceables.map { it.height },
      bottom = bottomPlaceables.map { it.height },
      minTimeline = with(density) { MIN_TIMELINE.dp.roundToPx() },
    )
    // plan.timelineHeight must not be negative, or Constraints.fixed throws.
    val timelinePlaceable =
      if (timelineIdx < 0) null
      else measurables[timelineIdx].measure(Constraints.fixed(w, plan.timelineHeight))
    layout(w, h) {
      var y = 0
      topPlaceables.forEachIndexed { i, p ->
        if (plan.topShown[i]) {
          p.placeRelative(0, y)
          y += p.height
        }
      }
      // The timeline starts right under the shown top children. Its height from the plan is what
      // makes it meet the bottom stack.
      timelinePlaceable?.placeRelative(0, y)
      var bottomY = h
      // This runs from the last child, so the last bottom child sits on the bottom edge. Hidden
      // children take no space in either stack.
      for (i in bottomPlaceables.indices.reversed()) {
        if (plan.bottomShown[i]) {
          val p = bottomPlaceables[i]
          bottomY -= p.height
          p.placeRelative(0, bottomY)
        }
      }
      // Publish the top of the bottom stack for the veil.
      if (timelinePlaceable != null) composerTop.intValue = bottomY
    }
  }
}

/** Alpha of the surface-colored veil drawn behind the composer. */
const val COMPOSER_VEIL_ALPHA = 0.86f
/** The timeline's minimum height in dp, handed to [ChatKeyboardPlan]. */
private const val MIN_TIMELINE = 96

/** Flags the message timeline - the child [ChatKeyboardColumn] places between the
 *  top and bottom children. */
fun Modifier.chatTimeline(): Modifier = this.then(ChatTimelineMarker)

/**
 * True while the device's network has internet capability; a default network
 * callback keeps it live.
 */
@Composable
fun rememberOnline(): Boolean {
  val context = LocalContext.current
  val online = remember { mutableStateOf(isOnline(context)) }
  DisposableEffect(context) {
    val cm = context.getSystemService(ConnectivityManager::class.java)
    // Registration failures are swallowed: the state then simply stops updating,
    // and unregistering is skipped.
    val callback = object : ConnectivityManager.NetworkCallback() {
      // Internet capability is not checked here; onCapabilitiesChanged refines it.
      override fun onAvailable(network: Network) { online.value = true }
      // Another network may still be up, so the state is re-read instead of being set to false.
      override fun onLost(network: Network) { online.value = isOnline(context) }
      override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        online.value = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      }
    }
    // This is true only when there is a manager and registering did not throw.
    val registered = runCatching { cm?.registerDefaultNetworkCallback(callback) }.isSuccess && cm != null
    onDispose {
      if (registered) runCatching { cm?.unregisterNetworkCallback(callback) }
    }
  }
  return online.value
}

/** One-shot connectivity read; defaults to online on any failure or when there is
 *  no ConnectivityManager. */
internal fun isOnline(context: Context): Boolean = runCatching {
  // This return leaves isOnline itself with true. With no active network, getNetworkCapabilities
  // gets null, the capability read is null, and the result is false.
  val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
  val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
  capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}.getOrDefault(true)

/**
 * The send affordance. Shows the shield send plate, or morphs to [idle] when an
 * idle pane is given, the composer has no text and nothing is sending.
 */
@Composable
fun SendButton(
  label: String,
  enabled: Boolean,
  onSend: () -> Unit,
  onSendLater: (() -> Unit)?,
  sending: Boolean = false,
  /** True while the composer has text; defaults to [enabled]. */
  hasText: Boolean = enabled,
  /** False dims the enabled plate and drops its glow. */
  online: Boolean = true,
  /** Shown instead of the plate while the composer is empty and nothing is sending. */
  idle: (@Composable () -> Unit)? = null,
) {
  val reduced = rememberReducedMotion()
  val showIdle = idle != null && !hasText && !sending
  AnimatedContent(
    targetState = showIdle,
    contentAlignment = Alignment.Center,
    transitionSpec = {
      (Motion.popIn(reduced) togetherWith Motion.popOut(reduced))
    },
    label = "send-morph",
  ) { bid ->
    if (bid) idle?.invoke()
    else ShieldSendButton(label, enabled, onSend, onSendLater, sending, online, reduced)
  }
}

/** The send plate: a round fill with a shield outline and the send (or save) glyph. */
@Composable
private fun ShieldSendButton(
  label: String,
  enabled: Boolean,
  onSend: () -> Unit,
  onSendLater: (() -> Unit)?,
  sending: Boolean,
  online: Boolean,
  reduced: Boolean,
) {
  val scheme = MaterialTheme.colorScheme
  val haptic = rememberAppHaptic()
  val scope = rememberCoroutineScope()

  // Presence = scale, 0.86→1 on a spring; reduced motion snaps.
  val targetScale = if (enabled) 1f else 0.86f
  // A damping ratio of 0.5 overshoots slightly past the target before settling.
  val liveScale by animateFloatAsState(
    targetValue = targetScale,
    animationSpec = if (reduced) tween(0) else spring(dampingRatio = 0.5f, stiffness = 400f),
    label = "send-grow",
  )
  val glow by animateFloatAsState(
    targetValue = if (enabled && online) 1f else 0f,
    animationSpec = if (reduced) tween(0) else tween(220),
    label = "send-glow",
  )

  // Sending: the glow pulses between 0.55 and 1.
  val pulse = if (sending && !reduced) {
    // The infinite transition exists only while sending without reduced motion; otherwise the
    // pulse is a constant 1.
    rememberInfiniteTransition(label = "send-pulse").animateFloat(
      initialValue = 0.55f, targetValue = 1f,
      animationSpec = infiniteRepeatable(tween(700, easing = LinearEasing), RepeatMode.Reverse),
      label = "send-pulse-v",
    ).value
  } else 1f

  // Press clock in ms: rests at 260, restarts from 0 on each tap; drives the press
  // scale and the ring.
  val seal = remember { Animatable(260f) }

  val brass = CherAmi.colors.brass
  // A disabled plate that is still sending keeps the primary fill.
  val fill = when {
    !enabled && !sending -> scheme.surfaceVariant
    online -> scheme.primary
    else -> scheme.primary.copy(alpha = 0.55f)
  }
  val tint = when {
    !enabled && !sending -> scheme.onSurface.copy(alpha = 0.38f)
    else -> scheme.onPrimary
  }
  val primary = scheme.primary
  // The known labels are localized; anything else is used as given.
  val a11yLabel =
    if (label == "Send") stringResource(R.string.action_send)
    else if (label == "Save") stringResource(R.string.action_save)
    else label
  val sendLaterLabel = stringResource(R.string.compose_send_later)
  // The clock is read inside the layer block, so the press animation updates the layer without
  // recomposing.
  val elevation: GraphicsLayerScope.() -> Unit = remember(reduced, seal) {
    {
      // Press scale from the press clock; 1.0 under reduced motion.
      val s = if (reduced) 1f else UxPass.SealSend.buttonScale(seal.value.toInt())
      scaleX = s; scaleY = s
    }
  }
  val sealSemantics: SemanticsPropertyReceiver.() -> Unit = remember(a11yLabel) {
    { contentDescription = a11yLabel }
  }
  // The glow is read at draw time through its State, so it needs no key here; the pulse and the
  // colors are plain values captured at composition, so they are the keys.
  val drawFill: DrawScope.() -> Unit = remember(pulse, primary, fill, tint) {
    {
      // In the 48dp box, c is 24dp. The plate radius is then about 20.6dp, and the glow radius is
      // about 34.8dp, which reaches past the box. The glow's peak alpha is 0.38.
      val c = size.minDimension / 2f
      // Soft radial glow around the plate.
      val g = glow * 0.38f * pulse
      if (g > 0f) {
        drawCircle(
          brush = Brush.radialGradient(colors = listOf(primary.copy(alpha = g), Color.Transparent), center = center, radius = c * 1.45f),
          radius = c * 1.45f,
        )
      }
      drawCircle(fill, radius = c * 0.86f, center = center)
      // The shield outline inside the plate.
      val sw = c * 1.05f; val sh = c * 1.22f
      drawPath(
        path = shieldOutline(center.x - sw / 2f, center.y - sh / 2f, sw, sh),
        color = tint.copy(alpha = 0.28f),
        style = Stroke(width = 1.4.dp.toPx()),
      )
    }
  }
  // Brass ring over the content, faded by the press clock.
  val drawRing: ContentDrawScope.() -> Unit = remember(seal, brass) {
    {
      // The content is drawn first, so the ring lies over the glyph.
      drawContent()
      val k = UxPass.SealSend.ringAlpha(seal.value.toInt())
      if (k > 0f) {
        val c = size.minDimension / 2f
        drawCircle(color = brass.copy(alpha = k), radius = c * 0.98f, style = Stroke(width = 2.dp.toPx()))
      }
    }
  }
  val onTap = remember(haptic, reduced, scope, seal, onSend) {
    {
      haptic(AppHaptic.SENT)
      // Under reduced motion the clock stays at 260, so there is no press scale or ring.
      if (!reduced) scope.launch {
        seal.snapTo(0f); seal.animateTo(260f, tween(260, easing = LinearEasing))
      }
      // Sending does not wait for the press animation.
      onSend()
    }
  }
  Box(
    modifier = Modifier
      .size(48.dp)
      .scale(liveScale)
      .graphicsLayer(elevation)
      .semantics(mergeDescendants = false, properties = sealSemantics)
      .drawBehind(drawFill)
      .drawWithContent(drawRing)
      // Tap sends; long press (when offered) sends later.
      .combinedClickable(
        enabled = enabled,
        onClickLabel = a11yLabel,
        role = Role.Button,
        onLongClickLabel = onSendLater?.let { sendLaterLabel },
        onLongClick = onSendLater,
        onClick = onTap,
      ),
    contentAlignment = Alignment.Center,
  ) {
    Icon(
      imageVector = if (label == "Save" || label == stringResource(R.string.action_save)) Icons.Default.Check
        else Icons.AutoMirrored.Filled.Send,
      contentDescription = null, modifier = Modifier.size(20.dp), tint = tint,
    )
  }
}

/** A shield outline in the given box: straight upper sides, curved lower sides
 *  meeting in a bottom point. */
private fun shieldOutline(left: Float, top: Float, w: Float, h: Float): Path = Path().apply {
  val mx = left + w * 0.50f
  // The tip is at 2% of the height, the shoulders at 17%, the waist at 48%, and the bottom point
  // at 99%. The sides are at 8% and 92% of the width.
  moveTo(mx, top + h * 0.02f)
  val right = left + w * 0.92f
  val shoulder = top + h * 0.17f
  lineTo(right, shoulder)
  val waist = top + h * 0.48f
  lineTo(right, waist)
  val lower = top + h * 0.74f
  val base = top + h * 0.90f
  // This is the right lower curve, from the waist to the bottom point. The next curve mirrors it
  // on the left.
  cubicTo(right, lower, left + w * 0.73f, base, mx, top + h * 0.99f)
  val leftEdge = left + w * 0.08f
  cubicTo(left + w * 0.27f, base, leftEdge, lower, leftEdge, waist)
  lineTo(leftEdge, shoulder)
  close()
}
