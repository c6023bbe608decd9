/*
 * Compose UI for an in-person exchange of cards over QR codes. The screen loads this device's card
 * once, draws it through QrImage and qrBitmap, and uses a string mode to switch between showing,
 * scanning, the Hello code and a finished message. A camera payload is turned into latin-1 text
 * and passed to SignalMessaging.scanInPerson inside a coroutine. Its result sets hello, message,
 * error and mode, and Compose redraws from that state. qrBitmap encodes with the same charset, so
 * each byte matches one character in both directions. All state is held with remember, so it lasts
 * only while this screen stays in the composition.
 */
package com.renvotro.midnightmessenger.mesh

import android.graphics.Bitmap
import android.util.Size
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signal.SafetyQr
import com.renvotro.midnightmessenger.signal.SafetyQrCamera
import com.renvotro.midnightmessenger.signal.SignalMessaging
import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import com.renvotro.midnightmessenger.ui.AppType
import kotlinx.coroutines.launch

/**
 * Meet-in-person screen: shows this device's card as a QR code and scans the other phone's card with
 * the camera. Scanning a card either connects directly or yields a Hello QR to show back; on failure
 * the error shows and the screen returns to showing the own card.
 */
@Composable
fun MeetInPersonScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // System back always calls onBack, whatever the mode, so back from scan or hello leaves the
    // screen instead of returning to "show".
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // "show" our card, "scan" theirs, "hello" show the Hello QR, "done" finished.
    var mode by remember { mutableStateOf("show") }
    // Stays null until inPersonCard assigns it, and stays null if that call returns null; while
    // null, "show" mode shows the open-chats hint instead of a QR.
    var card by remember { mutableStateOf<String?>(null) }
    // Set only by a ShowHello result; the "hello" branch draws it.
    var hello by remember { mutableStateOf<String?>(null) }
    // Used by both later modes: in "hello" it holds the @username or the generic "them" text, and
    // in "done" it holds the whole connected sentence.
    var message by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the card loads once per entry into the composition and is not fetched
    // again when mode returns to "show".
    LaunchedEffect(Unit) { card = SignalMessaging.inPersonCard(context) }

    val cs = MaterialTheme.colorScheme
    Column(modifier = modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            Text(
                stringResource(R.string.mesh_meet_title),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.semantics { heading() },
            )
        }

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(R.string.mesh_meet_intro),
                fontSize = AppType.bodySmall,
                color = cs.onSurfaceVariant,
            )

            // Toggles between showing our card and scanning theirs; either clears the error.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The filled scan button appears in "show", "hello" and "done" alike, so the user
                // can scan again from any mode except "scan" itself.
                if (mode != "scan") {
                    Button(onClick = { mode = "scan"; error = null }) { Text(stringResource(R.string.mesh_meet_scan_theirs)) }
                } else {
                    OutlinedButton(onClick = { mode = "show"; error = null }) { Text(stringResource(R.string.mesh_meet_show_mine)) }
                }
            }

            error?.let { Text(it, fontSize = AppType.bodySmall, color = cs.error) }

            // Any mode string other than the three named ones falls into the last branch and is
            // treated as "done".
            when (mode) {
                "show" -> {
                    // The local copy lets the null check smart-cast, which the delegated var does
                    // not allow.
                    val c = card
                    if (c == null) {
                        Text(stringResource(R.string.mesh_meet_open_chats), fontSize = AppType.bodySmall)
                    } else {
                        QrImage(c, stringResource(R.string.mesh_meet_code_desc))
                        Text(stringResource(R.string.mesh_meet_show_hint), fontSize = AppType.bodySmall)
                    }
                }
                "scan" -> {
                    // Each decoded payload starts its own coroutine in the composition's scope,
                    // and that scope is cancelled when the screen leaves the composition.
                    SafetyQrCamera(
                        prompt = stringResource(R.string.mesh_meet_camera),
                        previewModifier = Modifier.size(300.dp),
                        resolution = Size(1920, 1080),
                    ) { payload ->
                        scope.launch {
                            // The QR bytes are read back as latin-1, matching how they were encoded.
                            when (val r = SignalMessaging.scanInPerson(context, String(payload, Charsets.ISO_8859_1))) {
                                is SignalAccount.InPersonResult.ShowHello -> {
                                    hello = r.helloCode
                                    // For example, username "alice" becomes "@alice"; a null
                                    // username uses the mesh_meet_them string.
                                    message = r.username?.let { "@$it" } ?: context.getString(R.string.mesh_meet_them)
                                    mode = "hello"
                                }
                                is SignalAccount.InPersonResult.Connected -> {
                                    message = context.getString(
                                        R.string.mesh_meet_connected,
                                        r.username?.let { "@$it" } ?: context.getString(R.string.mesh_meet_them),
                                    )
                                    mode = "done"
                                    // Runs only after message and mode are set, so the finished
                                    // state is already in place when sync starts.
                                    SignalMessaging.sync(context)
                                }
                                is SignalAccount.InPersonResult.Failed -> { error = r.reason; mode = "show" }
                                // A null result means the scanned data could not be read; it is
                                // handled the same way as Failed, but with a fixed message.
                                null -> { error = context.getString(R.string.mesh_meet_unreadable); mode = "show" }
                            }
                        }
                    }
                }
                "hello" -> {
                    // The fallback to an empty string keeps the format call valid when message was
                    // never set.
                    Text(stringResource(R.string.mesh_meet_card_scanned, message ?: ""), fontWeight = FontWeight.SemiBold)
                    // If hello is null, the QR is skipped and only the texts and the Done button
                    // remain.
                    hello?.let { QrImage(it, stringResource(R.string.mesh_meet_hello_desc)) }
                    Text(stringResource(R.string.mesh_meet_hello_hint), fontSize = AppType.bodySmall)
                    Button(onClick = onBack) { Text(stringResource(R.string.mesh_meet_done)) }
                }
                else -> { // "done"
                    Text(message ?: "", fontWeight = FontWeight.SemiBold)
                    Button(onClick = onBack) { Text(stringResource(R.string.mesh_meet_done)) }
                }
            }
        }
    }
}

/**
 * Renders [text] as a QR bitmap on a white background, or a notice when it can't be encoded.
 */
@Composable
private fun QrImage(text: String, description: String) {
    // Keyed on text, so the 900x900 bitmap is built again only when the encoded string changes,
    // not on every recomposition.
    val bmp = remember(text) { qrBitmap(text) }
    if (bmp == null) {
        // Shown when qrBitmap returns null, which happens whenever encoding or bitmap creation
        // throws, for example when the data is too much for a QR code.
        Text(stringResource(R.string.mesh_meet_too_large), fontSize = AppType.bodySmall)
    } else {
        Image(
            bitmap = bmp.asImageBitmap(),
            contentDescription = description,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .padding(8.dp)
                .semantics { contentDescription = description },
        )
    }
}

/** Encodes [text] (latin-1 => raw bytes, matching how it's later decoded off the camera) to an ARGB bitmap. */
private fun qrBitmap(text: String): Bitmap? = runCatching {
    // Latin-1 maps each character from 0 to 255 to one byte; a character above 255 cannot be
    // mapped and is replaced with '?'.
    val bytes = text.toByteArray(Charsets.ISO_8859_1)
    // One value sets the size of both the requested module matrix and the bitmap, so every pixel
    // maps to exactly one matrix cell.
    val size = 900
    val m = SafetyQr.encode(bytes, size)
    // Pixels are filled row by row: index i gives x = i % size and y = i / size. For example, i =
    // 1801 gives x = 1 and y = 2.
    val px = IntArray(size * size) { i ->
        val x = i % size
        val y = i / size
        // A set module becomes opaque black and every other cell becomes opaque white, so the code
        // reads well on any theme.
        if (m.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    }
    // The stride equals the width, so setPixels treats the array as rows packed one after another
    // with no gaps.
    Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { setPixels(px, 0, size, 0, 0, size, size) }
}.getOrNull()
