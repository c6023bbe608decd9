package com.renvotro.midnightmessenger.i18n

import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppHaptic
import com.renvotro.midnightmessenger.ui.AppHaptics
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.rememberReducedMotion

/**
 * Preview overrides. A null centre lets the opening pick the start item, and a null atMs lets the
 * clock run live.
 */
data class HelloPreview(
    val centre: String? = null,
    val atMs: Long? = null,
)

@Composable
fun GreetingWallScreen(
    onContinue: () -> Unit,
    preview: Boolean = false,
    previewOptions: HelloPreview = HelloPreview(),
) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()

    val script = remember { HelloOpening.load(context) }
    /**
     * If the script fails to load, the opening runs on default timing.
     */
    val timing = script?.timing ?: HelloOpening.Timing()
    val wall = remember { GreetingWall.load(context) }
    val list = remember(wall) { GreetingWall.ordered(wall, AppLanguage.phoneLanguages()) }
    val cycle = remember(wall) { HelloOpening.cycle(wall) }

    /**
     * Any failure reading the accessibility service counts as touch exploration being off.
     */
    val touchExplore = remember(context) {
        runCatching {
            val manager = context.getSystemService(AccessibilityManager::class.java)
            manager?.isTouchExplorationEnabled == true
        }.getOrDefault(false)
    }
    /**
     * Touch exploration is treated like reduced motion, so the animated opening is skipped.
     */
    val reducedMotion = rememberReducedMotion() || touchExplore

    // A previewed centre tag wins when the list holds it; otherwise the opening picks the start item.
    val previewIndex = previewOptions.centre?.let { tag -> list.indexOfFirst { it.tag == tag }.takeIf { it >= 0 } }
    /**
     * Keyless remember: the start item is fixed for the screen's lifetime, even if preview options
     * change later.
     */
    val preferred = remember {
        previewIndex ?: HelloOpening.centre(wall, list, AppLanguage.chosenTag(context))
    }

    // Elapsed time of the opening, advanced once per frame.
    val elapsed = rememberSaveable { mutableLongStateOf(previewOptions.atMs ?: 0L) }
    /**
     * Starts as touched when a previewed centre was found, so centre changes give haptics right
     * away.
     */
    val touched = rememberSaveable { mutableStateOf(previewIndex != null) }

    LaunchedEffect(reducedMotion, previewOptions.atMs) {
        // A fixed atMs freezes the opening at that time.
        if (reducedMotion || previewOptions.atMs != null) return@LaunchedEffect
        // Resuming from the saved elapsed value continues the opening after recreation instead of
        // restarting it.
        val start = elapsed.longValue
        val origin = withFrameMillis { it }
        // Runs until the keys change or the screen leaves composition.
        while (true) {
            withFrameMillis { now -> elapsed.longValue = start + (now - origin) }
        }
    }

    val frame = remember(reducedMotion, timing) {
        derivedStateOf { frameFor(timing, elapsed, reducedMotion) }
    }
    /**
     * Readers recompose only when the cycle index changes, not on every frame.
     */
    val cycleIndex = remember { derivedStateOf { frame.value.cycleIndex } }

    val listState = rememberLazyListState(initialFirstVisibleItemIndex = preferred)
    val index = remember {
        // Before the list can report a centred item, the preferred start item stands in.
        derivedStateOf { listState.centredIndex() ?: preferred }
    }
    LaunchedEffect(listState) { listState.interactionSource.interactions.collect { touched.value = true } }
    /**
     * No haptic fires until the user has interacted with the list.
     */
    LaunchedEffect(index.value) { if (touched.value) AppHaptics.perform(view, AppHaptic.SELECT) }

    /**
     * An empty list throws here.
     */
    val greeting = list.getOrNull(index.value) ?: list.first()
    val tap = GreetingWall.tap(greeting)
    /**
     * When switching is not possible yet, the English entry is used for the button.
     */
    val language = when (tap) { is GreetingWall.Tap.Switch -> tap.language; is GreetingWall.Tap.NotYet -> tap.english }
    val scheme = MaterialTheme.colorScheme
    val header = @Composable { modifier: Modifier, size: Dp -> headerContent(script, wall, frame, reducedMotion, greeting, cycle, elapsed, timing, touched, cycleIndex, modifier, size) }
    val wheel = @Composable { modifier: Modifier -> wheelContent(frame, scheme, list, listState, reducedMotion, touched, preview, context, language, onContinue, scope, greeting, index, modifier) }
    /**
     * Reading the picker value inside graphicsLayer applies the fade without recomposing the
     * footer.
     */
    val footer = @Composable { modifier: Modifier -> Column(modifier.graphicsLayer { alpha = frame.value.picker.toFloat() }.padding(horizontal = 22.dp, vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) { Text(stringResource(R.string.language_change_later), color = scheme.onSurfaceVariant, fontSize = AppType.labelMedium, textAlign = TextAlign.Center); Button(onClick = { continueTap(preview, context, language, onContinue) }, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp), colors = ButtonDefaults.buttonColors(containerColor = scheme.primary, contentColor = scheme.onPrimary)) { Text("${stringResource(R.string.greet_continue)} · ${language.native}", fontSize = AppType.bodyLarge, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis) } } }

    Box(Modifier.fillMaxSize().background(scheme.background)) {
        BoxWithConstraints(Modifier.fillMaxSize().systemBarsPadding()) {
            constrainedBody(wheel, header, footer, this)
        }
    }
}
