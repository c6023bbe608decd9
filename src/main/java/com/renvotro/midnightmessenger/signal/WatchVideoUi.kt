/*
 * Draws the full-screen watch-together video surface and the dialog that starts a video.
 * WatchVideoHost reads the current media and session from state flows and uses the session only
 * when it belongs to the media on screen. It then lays out the player, session strip, controls and
 * banners one way in landscape and another in portrait. WatchPlayerView hosts the site's page in a
 * WebView and runs scripts from the session's Player in it; for YouTube it also attaches that
 * Player to WatchTogether and receives the page's reports. It pauses the player while the app is
 * in the background and destroys the WebView on dispose. WatchLinkDialog parses a typed or pasted
 * link and passes valid media to WatchTogether.startOrPlay.
 */
package com.renvotro.midnightmessenger.signal

import android.content.res.Configuration
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.calling.CallBubble
import com.renvotro.midnightmessenger.calling.WatchLink
import com.renvotro.midnightmessenger.calling.WatchPlayer
import com.renvotro.midnightmessenger.calling.WatchSession
import com.renvotro.midnightmessenger.calling.WatchVideoState
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType

/**
 * Returns true only when there is call state, its phase maps to a bubble phase, and
 * CallBubble.canMinimise accepts that phase; no call state or no bubble phase gives false.
 */
fun callIsLive(): Boolean {
    val phase = SignalCalls.state.value?.phase?.bubblePhase()
    return phase != null && CallBubble.canMinimise(phase)
}

/**
 * The full-screen watch-together video surface: the shared video's player, the session strip and
 * controls, and the session sheet when opened. Back closes it.
 */
@Composable
internal fun WatchVideoHost() {
    // With no media the composable renders nothing, so the surface exists only while a video is
    // set.
    val media = WatchVideoState.media.collectAsState().value ?: return
    val rawSession = WatchTogether.session.collectAsState().value
    WatchTogether.version.collectAsState().value  // recompose on every version bump
    // A session is used only if the user is watching it, it has not ended, and its link parses to
    // the same media shown here. For example, a session for a different video gives null, and only
    // the plain player with the site title appears.
    val session = rawSession?.takeIf {
        it.iAmWatching && !it.ended && WatchLink.parse(it.link) == media
    }
    // Opened by the indicator and closed by the sheet's callback; this state is local to this
    // composition.
    var sheetOpen by remember { mutableStateOf(false) }
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Back is intercepted for as long as this surface is composed, and closing goes through
    // WatchTogether rather than local state.
    BackHandler { WatchTogether.close() }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) {
                // Swallow touches so they don't reach whatever is behind this surface.
                awaitPointerEventScope { while (true) { awaitPointerEvent().changes.forEach { it.consume() } } }
            },
    ) {
        // Keyed on the media so a new video gets a fresh player.
        val player: @Composable (Modifier) -> Unit = { mod ->
            key(media) { WatchPlayerView(media, mod) }
        }
        // Both branches call the same player lambda, so only the modifiers and surrounding
        // controls differ between orientations.
        if (landscape) {
            // Landscape: the player fills the screen; the top row sits over it.
            Box(Modifier.fillMaxSize(), Alignment.TopStart) {
                player(Modifier.fillMaxSize())
                if (session != null) WatchFacesStrip(session)
                Row(
                    Modifier.align(Alignment.TopStart).systemBarsPadding().padding(4.dp).fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (session != null) WatchIndicator(session) { sheetOpen = true }
                    Spacer(Modifier.weight(1f))
                    WatchCloseButton()
                }
            }
        } else Column(
            Modifier.fillMaxSize().systemBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Top bar: the site is the title; live sessions show the indicator instead.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (session != null) WatchIndicator(session) { sheetOpen = true }
                else Text(
                    media.site.label,
                    Modifier.padding(start = 12.dp),
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.weight(1f))
                WatchCloseButton()
            }
            // The player: full width at the video's own shape — 16:9, or 9:16 for tall videos —
            // centred in the remaining space.
            Box(
                Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // The box's width and height bound the player. A 360×500dp box gives a 16:9 player
                // 360dp wide and 202.5dp tall. A tall video sizes from height first at 9:16,
                // giving 500dp tall and 281.25dp wide.
                player(
                    Modifier.fillMaxWidth()
                        .aspectRatio(if (media.tall) 9f / 16f else 16f / 9f, matchHeightConstraintsFirst = media.tall),
                )
                if (session != null) WatchFacesStrip(session)
            }

            // Session title, then the host's controls summary.
            if (session != null) Column(
                Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                session.title?.let {
                    Text(it, color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 2)
                }
                WatchHostControlsLine(session)
            }
            // Playback controls exist only for YouTube, and they receive the session even when it
            // is null.
            if (media.site == WatchLink.Site.YOUTUBE) {
                WatchPlaybackControls(session)
            }
            Text(
                stringResource(R.string.watch_site_note, media.site.label),
                Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                color = Color(0xFFB8B2A7), fontSize = AppType.labelMedium,
            )
        }
        // Drawn after either layout inside the outer Box, so the banners sit on top, with 56dp of
        // top padding to clear the top row.
        WatchTogetherBanners(
            WatchPlace.VIDEO,
            Modifier.align(Alignment.TopCenter).systemBarsPadding().padding(top = 56.dp),
        )
        // The sheet is drawn last so it covers everything. If the session stops matching, the
        // sheet hides but sheetOpen stays true, so it reappears when a matching session returns.
        if (sheetOpen && session != null) WatchSheet(session) { sheetOpen = false }
    }
}

/** The site's player in a WebView; for YouTube it is also attached as the session's player. */
@Composable
private fun WatchPlayerView(media: WatchLink.Media, modifier: Modifier) {
    // Holds the WebView once the factory has made it.
    val views = remember(media) { arrayOfNulls<WebView>(1) }
    // Remembered per media. The script is posted to the WebView's thread, and it is dropped while
    // the slot is empty, that is, before the factory runs or after dispose.
    val player = remember(media) {
        WatchTogether.Player { script ->
            val view = views[0]
            view?.post { view.evaluateJavascript(script, null) }
        }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    AndroidView(
        modifier = modifier,
        factory = { c ->
            WebView(c).apply {
                // Fills the shared slot that the Player lambda and the lifecycle observer read.
                views[0] = this
                setBackgroundColor(0xFF000000.toInt())
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // Lets the page start playback without a tap inside the WebView.
                settings.mediaPlaybackRequiresUserGesture = false
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.setSupportMultipleWindows(false)
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                // Third-party cookies are refused for this view only.
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                // YouTube pages report player state back: through a web message listener limited
                // to the page's origin, or the JS bridge where that isn't supported.
                if (media.site == WatchLink.Site.YOUTUBE) {
                    // The listener route is used when supported; otherwise the older JavaScript
                    // interface is used. Both register the same name, so the page's script can use
                    // one name either way.
                    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                        // Besides the allowed-origin set, the callback checks the origin again
                        // after trimming a trailing slash. It also requires the main frame before
                        // passing non-null data to WatchTogether.onPlayerReport.
                        WebViewCompat.addWebMessageListener(
                            this, "CarrierWatch", setOf("https://player.example"),
                        ) { _, message, origin, isMainFrame, _ ->
                            if (isMainFrame && origin.toString().trimEnd('/') == "https://player.example") {
                                message.data?.let { WatchTogether.onPlayerReport(it) }
                            }
                        }
                    } else {
                        addJavascriptInterface(WatchBridge(), "CarrierWatch")
                    }
                    // Attached only when the WebView is actually created; the matching detach
                    // happens in this composable's dispose block.
                    WatchTogether.attachPlayer(player)
                }
                // A client is set so that page navigations load inside this view instead of being
                // offered to other apps.
                webViewClient = object : WebViewClient() {}
                // The page HTML is built from the media. The base URL gives it the same origin
                // that the message listener accepts.
                loadDataWithBaseURL(
                    "https://player.example/", WatchLink.page(media), "text/html", "utf-8", null,
                )
            }
        },
    )
    // Keyed on media, so a new video gets its own observer and its own teardown of the previous
    // view.
    DisposableEffect(media) {
        // Pause the player and the WebView while the app is in the background.
        val observer = LifecycleEventObserver { _, event ->
            val view = views[0] ?: return@LifecycleEventObserver
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    if (media.site == WatchLink.Site.YOUTUBE) {
                        // The pause script is run directly rather than posted, because lifecycle
                        // events arrive on the main thread.
                        view.evaluateJavascript(WatchPlayer.pause(), null)
                    }
                    view.onPause()
                    // Tells WatchTogether the app went to the background after the player and
                    // WebView are paused; ON_START reverses both.
                    WatchTogether.onBackground(true)
                }
                Lifecycle.Event.ON_START -> {
                    view.onResume()
                    WatchTogether.onBackground(false)
                }
                else -> Unit
            }
        }
        // The observer exits early while the slot is empty, so events before the factory runs do
        // nothing.
        lifecycle.addObserver(observer)
        // The observer is removed and the player detached before the WebView is destroyed.
        // Clearing the slot makes any later script from the Player a no-op.
        onDispose {
            lifecycle.removeObserver(observer)
            WatchTogether.detachPlayer(player)
            views[0]?.destroy()
            views[0] = null
        }
    }
}

/** Dialog to paste a video link; prefilled from the clipboard when it holds a supported link. */
@Composable
fun WatchLinkDialog(onClose: () -> Unit) {
    val clip = LocalClipboardManager.current
    // The clipboard is read once per dialog, and its text is used only if it parses as a supported
    // link; otherwise the field starts empty.
    var link by remember {
        mutableStateOf(clip.getText()?.text?.takeIf { WatchLink.parse(it) != null } ?: "")
    }
    // Parsed again on every recomposition from the current text. The confirm button is enabled
    // only when this is non-null, and it passes the trimmed link to startOrPlay.
    val media = WatchLink.parse(link)
    // The confirm button closes the dialog after starting, and Cancel and dismiss close it without
    // starting anything.
    AppAlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.watch_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = link, onValueChange = { link = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.watch_hint)) },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                )
                // Tell the user when the link isn't supported.
                if (link.isNotBlank() && media == null) {
                    // Shown only for non-blank text that fails to parse, so an empty field shows
                    // no warning.
                    Text(stringResource(R.string.watch_not_supported), fontSize = AppType.labelMedium)
                }
            }
        },
        confirmButton = {
            val ctx = LocalContext.current
            TextButton(
                onClick = {
                    media?.let { WatchTogether.startOrPlay(ctx, it, link.trim()) }
                    onClose()
                },
                enabled = media != null, modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.watch_play)) }
        },
        dismissButton = {
            TextButton(onClick = onClose, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(stringResource(R.string.common_cancel))
            }
        },
    )
}
