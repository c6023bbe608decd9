/*
 * Runs a cell activation flow in which a camera scan or an incoming Loft link yields a parsed
 * activation, a dialog asks for confirmation, and a coroutine calls SignalMessaging.activateCell.
 * The panel's remembered state (scanning, scanned, busy, error, activated) moves it between three
 * views: idle, scanning and success. The confirmation dialog appears whenever scanned is non-null,
 * whichever view is showing. On success, ActivatedAnimation plays a seal that scales in and then
 * draws a tick.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.OperatorPairing
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import kotlinx.coroutines.launch
import kotlin.text.Charsets

/**
 * Scans a cell activation code with the camera, asks for confirmation and
 * activates the cell; [onActivated] is called once activation succeeds.
 */
@Composable
fun CellActivationPanel(
    onActivated: () -> Unit,
) {
    // Activation runs in this scope, which is tied to the panel's composition and is cancelled
    // when the panel leaves it.
    val scope = rememberCoroutineScope()
    var scanning by remember { mutableStateOf(false) }
    // Used as the key around the camera, so every increment discards the camera composable and
    // builds a fresh one.
    var camAttempts by remember { mutableIntStateOf(0) }
    // A non-null value opens the confirmation dialog below.
    var scanned by remember { mutableStateOf<MidnightSelectLinks.CellActivation?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the pairing returned by a successful activation; while it is non-null, the success
    // view takes priority over every other view.
    var activated by remember { mutableStateOf<OperatorPairing?>(null) }
    // A null username falls back to the generic account label when selfLabel is built.
    val selfUsername = SignalMessaging.myUsername()
    val context = LocalContext.current
    // Reruns only when the context changes.
    LaunchedEffect(context) { CellActivationErrors.useContext(context) }
    // A Loft link that opened the app or was pasted stands in for a scan: it goes to the same confirmation.
    val linked by WebLinkRequests.loftRequest.collectAsState()
    // Reruns whenever loftRequest emits; a non-null takeLoft result stops any scan in progress and
    // clears the error before the dialog opens.
    LaunchedEffect(linked) { WebLinkRequests.takeLoft()?.let { scanning = false; error = null; scanned = it } }

    val selfLabel = selfUsername?.let { "@$it" } ?: stringResource(R.string.cell_your_account)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // Copied into a val because the delegated var cannot be smart cast to non-null.
        val done = activated
        // Branch order sets precedence: success first, then scanning, then idle.
        when {
            done != null -> {
                ActivatedAnimation()
                Text(stringResource(R.string.cell_act_activated), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary, fontSize = AppType.titleLarge, modifier = Modifier.align(Alignment.CenterHorizontally))
                Text(
                    stringResource(R.string.cell_act_done_body, loftName(done.cellId, context = LocalContext.current), selfLabel),
                    fontSize = AppType.bodySmall,
                )
                // Clearing activated returns the panel to the idle view.
                TextButton(onClick = { activated = null }) { Text(stringResource(R.string.done)) }
            }
            scanning -> {
                Text(stringResource(R.string.cell_act_point), fontSize = AppType.bodySmall)
                // For example, a wrong code moves camAttempts from 1 to 2, which recreates the
                // camera so it can scan again.
                key(camAttempts) {
                    SafetyQrCamera(
                        prompt = stringResource(R.string.cell_act_camera_prompt),
                        onScanned = { bytes ->
                            val act = MidnightSelectLinks.parseCell(String(bytes, Charsets.UTF_8))
                            if (act == null) {
                                error = context.getString(R.string.cell_act_not_cell_code)
                                camAttempts++
                            } else {
                                scanning = false
                                error = null
                                scanned = act
                            }
                        },
                    )
                }
                // Cancelling leaves scanned alone, so a dialog that is already open stays open.
                TextButton(onClick = { scanning = false; error = null }) { Text(stringResource(R.string.cancel)) }
            }
            else -> {
                Text(stringResource(R.string.cell_act_idle), fontSize = AppType.bodySmall)
                // Incrementing here gives every scan session a newly created camera.
                Button(onClick = { scanning = true; error = null; camAttempts++ }) { Text(stringResource(R.string.opbind_scan_cell)) }
            }
        }
        // Shown below whichever view is active, so a failed activation's message still appears
        // after the panel returns to idle.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall) }
    }

    // Rendered outside the Column so it overlays any view; dismissal and both buttons are blocked
    // while busy, so a running activation cannot be abandoned through the dialog.
    scanned?.let { act ->
        AppAlertDialog(
            onDismissRequest = { if (!busy) scanned = null },
            title = { Text(stringResource(R.string.cell_act_confirm_title, loftName(act.cellId, context = LocalContext.current), selfLabel)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                    Text(stringResource(R.string.cell_act_confirm_body_wallet))
                    Text(stringResource(R.string.cell_id_line, act.cellId), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppType.labelMedium)
                    // A spinner row appears only while the activation coroutine is running.
                    if (busy) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                        Text(stringResource(R.string.cell_act_activating))
                    }
                }
            },
            confirmButton = {
                TextButton(enabled = !busy, onClick = {
                    busy = true; error = null
                    scope.launch {
                        // On success, activated is set before onActivated runs; on failure, the
                        // exception message is shown, or a generic string if the message is null.
                        SignalMessaging.activateCell(act).fold(
                            onSuccess = { activated = it; onActivated() },
                            onFailure = { error = it.message ?: context.getString(R.string.cell_act_failed) },
                        )
                        // Reached after either outcome, so the dialog closes and the buttons
                        // re-enable on success and on failure alike.
                        busy = false
                        scanned = null
                    }
                }) { Text(stringResource(R.string.cell_act_activate)) }
            },
            dismissButton = { TextButton(enabled = !busy, onClick = { scanned = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/**
 * A seal shape that springs in from a smaller scale, then draws a
 * confirming tick over it.
 */
@Composable
fun ActivatedAnimation() {
    // Scale starts at 0.4 and springs to 1; the tick's progress runs from 0 to 1.
    val scale = remember { Animatable(0.4f) }
    val check = remember { Animatable(0f) }
    // Each animateTo suspends until it finishes, so the tick starts drawing only after the spring
    // settles; this runs once per entry into composition.
    LaunchedEffect(Unit) {
        scale.animateTo(1f, spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow))
        check.animateTo(1f, tween(durationMillis = 450))
    }
    val primary = MaterialTheme.colorScheme.primary
    val onPrimary = MaterialTheme.colorScheme.onPrimary
    val activationLabel = stringResource(R.string.cell_act_activated)
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The graphicsLayer scale resizes the whole canvas about its centre, so the seal grows in
        // place.
        Canvas(
            modifier = Modifier.size(96.dp).graphicsLayer { scaleX = scale.value; scaleY = scale.value }
                .semantics { contentDescription = activationLabel },
        ) {
            val w = size.width
            val h = size.height
            // Coordinates are fractions of the canvas size, mirrored about x = 0.5 (0.90/0.10,
            // 0.86/0.14, 0.78/0.22). Straight upper sides run from a top point at 4% of the
            // height, and two quadratic curves meet at a bottom point at 97%.
            val hex = Path().apply {
                moveTo(w * 0.5f, h * 0.04f)
                lineTo(w * 0.90f, h * 0.20f)
                lineTo(w * 0.86f, h * 0.58f)
                quadraticTo(w * 0.78f, h * 0.84f, w * 0.50f, h * 0.97f)
                quadraticTo(w * 0.22f, h * 0.84f, w * 0.14f, h * 0.58f)
                lineTo(w * 0.10f, h * 0.20f)
                close()
            }
            drawPath(hex, color = primary)
            // Progress is split in halves: the first half draws a→b, the second half draws b→c.
            val t = check.value
            if (t > 0f) {
                val a = Offset(size.width * 0.30f, size.height * 0.52f)
                val b = Offset(size.width * 0.45f, size.height * 0.67f)
                val c = Offset(size.width * 0.72f, size.height * 0.38f)
                // Width is 8% of the canvas, about 7.7dp at 96dp; only its width is passed to
                // drawLine.
                val stroke = Stroke(width = size.width * 0.08f, cap = StrokeCap.Round)
                // Doubled and capped, so at t = 0.25 the a→b stroke is half drawn, and from t =
                // 0.5 onward it is complete.
                val first = (t * 2f).coerceAtMost(1f)
                drawLine(onPrimary, a, Offset(a.x + (b.x - a.x) * first, a.y + (b.y - a.y) * first), stroke.width, StrokeCap.Round)
                if (t > 0.5f) {
                    // Maps t from 0.5–1 onto 0–1, so at t = 0.75 the b→c stroke is half drawn, and
                    // at t = 1 it reaches c.
                    val second = (t - 0.5f) * 2f
                    drawLine(onPrimary, b, Offset(b.x + (c.x - b.x) * second, b.y + (c.y - b.y) * second), stroke.width, StrokeCap.Round)
                }
            }
        }
    }
}
