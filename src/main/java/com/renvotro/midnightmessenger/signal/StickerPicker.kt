/*
 * Provides the composer's sticker, emoji and GIF picker, plus a helper that splices text into a
 * text field. StickerPickerButton opens a dialog that hosts StickerCatalog and holds the open,
 * fetching and error state; a GIF pick launches sendGif in a coroutine. StickerCatalog shows a row
 * of filter chips whose keys are "extras" or StickerTab entry names, and its body branches on
 * those same strings. Grids go through StickerGrid, and each sticker is painted by
 * AppStickerImage, either from a drawable or on a canvas driven by a frame clock. insertAtCursor
 * replaces the current selection and refuses results over 4000 characters.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.CarrierStickers
import com.renvotro.midnightmessenger.signalpilot.ChatPayload
import com.renvotro.midnightmessenger.signalpilot.DisabledGifSearch
import com.renvotro.midnightmessenger.signalpilot.GifResult
import com.renvotro.midnightmessenger.signalpilot.GifSearchProvider
import com.renvotro.midnightmessenger.signalpilot.MediaStickers
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.rememberReducedMotion

import kotlinx.coroutines.launch

/** Emoji offered by the emoji tab of the sticker catalog. */
val EMOJI_GRID = "😀 😃 😄 😁 😆 😅 🤣 😂 🙂 😉 😊 😇 🥰 😍 🤩 😘 😋 😛 😜 🤪 😝 🤗 🤭 🤫 🤔 🫡 🤐 🤨 😐 😑 😶 🫥 😏 😒 🙄 😬 😌 😔 😪 😴 😎 🤓 🧐 😕 🫤 😟 🙁 😮 😯 😲 😳 🥺 🥹 😦 😧 😨 😰 😥 😢 😭 😱 😖 😣 😞 😓 😩 😫 🥱 😤 😡 😠 🤯 🥳 🥸 🤠 👻 💀 👽 🤖 😺 ❤️ 🧡 💛 💚 💙 💜 🖤 🤍 🤎 💔 ❣️ 💕 💞 💓 💗 💖 💘 💝 💯 ✨ 🔥 💫 ⭐ 🌟 👍 👎 👏 🙌 👐 🤲 🤝 🙏 ✌️ 🤞 🫶 🤟 🤘 👌 🤌 👈 👉 👆 👇 ☝️ ✋ 🤚 👋 💪 🌙 🌛 🌜 🌚 🌝 🌌 🌠 ☀️ 🌤️ ⛅ 🌧️ ⛈️ 🌈 ❄️ ☃️ 🌊 🌸 🌺 🌻 🌹 🍀 🌿 🌴 🌵 🐶 🐱 🦊 🐻 🐼 🦉 🦋 🐝 ☕ 🍵 🍕 🍔 🌮 🍣 🍩 🍪 🎂 🍰 🍿 🍷 🥂 🍻 🎉 🎊 🎈 🎁 🏆 🎯 🎮 🎧 🎵 🎶 📷 🎬 📚 ✈️ 🚀 🏖️ 🏔️ 🏙️ 🌃 🏠 💡 🔒 🔑 🛡️ 💎 ⏰ ✅ ❗ ❓".split(" ").filter { it.isNotBlank() }

/** Animated stickers listed in the animated tab; "anim-moon" is left out. */
private val OLDER_ANIMATED = MediaStickers.ANIMATED - "anim-moon"

/**
 * Paints a sticker: shields come from drawables, everything else is drawn on a canvas,
 * animated while the sticker is animated and reduced motion is off.
 */
@Composable
fun AppStickerImage(id: String, size: Dp, modifier: Modifier = Modifier, label: String? = null) {
    // Read here because the Canvas draw block below is not composable and cannot read LocalContext
    // itself, yet MediaArt.drawSticker needs a context.
    val context = LocalContext.current
    // A non-null result is used as a drawable resource and bypasses canvas drawing altogether.
    val res = shieldDrawable(id)
    // Resolved before the branch so both the Image and the Canvas carry the same description; the
    // label falls back from the caller's label to stickerLabel to the generic sticker string.
    val desc = stringResource(
        R.string.compose_sticker_desc,
        label ?: stickerLabel(id) ?: stringResource(R.string.compose_sticker),
    )
    if (res != null) {
        Image(painterResource(res), desc, modifier.size(size))
        // Drawable stickers return here, so they never set up reduced-motion or animation-clock
        // state.
        return
    }
    val reduced = rememberReducedMotion()
    val animate = (id in MediaStickers.ANIMATED || id in CarrierStickers.ANIMATED) && !reduced
    // Stickers that do not animate are always drawn at this fixed 400 ms time, so changing it
    // changes their still pose; animated ones overwrite it on the first frame.
    var time by remember { mutableLongStateOf(400L) }
    // When animate turns false the effect leaves composition, and time keeps its last frame value
    // instead of going back to 400.
    if (animate) {
        // Keyed on id, so switching stickers restarts the clock from zero for the new sticker.
        LaunchedEffect(id) {
            // The first frame's timestamp is the origin, so time is elapsed milliseconds: frames
            // at 1000 and 1016 give a time of 16.
            val start = withFrameMillis { it }
            // The loop has no exit; it stops only when the coroutine is cancelled as the effect
            // leaves composition.
            while (true) {
                // Because time is read inside the Canvas draw block, each write re-runs drawing on
                // the next frame.
                withFrameMillis { time = it - start }
            }
        }
    }
    // Gives the canvas the same accessibility description that the Image branch gets from its
    // content description.
    Canvas(modifier.size(size).semantics { contentDescription = desc }) {
        val canvas = drawContext.canvas.nativeCanvas
        // Paired with restore below so the centring translate does not leak into later drawing on
        // the shared native canvas.
        canvas.save()
        // Stickers are drawn around the canvas centre.
        canvas.translate(this.size.width / 2, this.size.height / 2)
        // The shorter side is passed as the size, so a non-square modifier still yields a sticker
        // that fits; reduced is passed so drawing can pick a still form.
        MediaArt.drawSticker(context, canvas, id, this.size.minDimension, time, reduced)
        canvas.restore()
    }
}

/** Display name of a sticker id: carrier names first, then media names, then shield names. */
@Composable
fun stickerLabel(id: String): String? =
    CarrierStickerNames.NAMES[id]?.let { stringResource(it) }
        ?: MediaStickers.NAMES[id]
        ?: shieldName(id)

/**
 * Shows a tab row of filter chips and, below it, the content of the selected tab. The selection is
 * a saved string that is either "extras" or a StickerTab name. Emoji taps call onEmoji, and
 * sticker taps call onSticker with the sticker id. GIF picks reach onGif together with the
 * provider that produced them.
 */
@Composable
fun StickerCatalog(
    onEmoji: (String) -> Unit,
    onSticker: (String) -> Unit,
    modifier: Modifier = Modifier,
    /** Label of the extras tab; the default label is used when null. */
    extrasLabel: String? = null,
    /** Shown as the first tab and opened by default when non-null. */
    extras: (@Composable () -> Unit)? = null,
    onGif: ((GifSearchProvider, GifResult) -> Unit)? = null,
    /** Draws the text in white for dark backgrounds. */
    dark: Boolean = false,
    /** Shows the remembrance tab. */
    remembrance: Boolean = false,
) {
    // Saved across recreation; the starting tab depends on whether extras was non-null at first
    // composition only.
    val selectedTab = rememberSaveable { mutableStateOf(if (extras != null) "extras" else "EMOJI") }
    // Shields unlocked by the founding tier.
    val tier by SignalMessaging.foundingTier.collectAsState()
    // Recomputed only when the tier changes; a set makes the per-shield lock checks below simple
    // membership tests.
    val shieldIds = remember(tier) { ChatPayload.stickersFor(tier).toSet() }
    // Synthetic previews never touch the real GIF search.
    val sr = LocalSyntheticPreview.current
    // Unkeyed remember, so the provider is chosen once; a later change of the preview flag does
    // not swap it.
    val gifProvider = remember {
        if (sr) DisabledGifSearch else SignalMessaging.gifSearch()
    }
    // With dark set, text is white and muted text is white at 70% alpha; otherwise theme colours
    // are used.
    val onSurface = if (dark) Color.White else MaterialTheme.colorScheme.onSurface
    val muted = if (dark) Color.White.copy(alpha = 0.7f) else MaterialTheme.colorScheme.onSurfaceVariant
    Column(modifier) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The extras chip always comes before the enum tabs.
            if (extras != null) {
                FilterChip(
                    selected = selectedTab.value == "extras",
                    onClick = { selectedTab.value = "extras" },
                    label = { Text(text = extrasLabel ?: stringResource(R.string.compose_tab_extras), color = onSurface) },
                )
            }
            // The GIF tab needs a GIF handler, the remembrance tab needs to be enabled.
            val visibleTabs = StickerTab.entries.filter {
                // Remaining tabs keep the enum's declaration order; only GIF and REMEMBRANCE can
                // be hidden.
                when (it) {
                    StickerTab.GIF -> onGif != null
                    StickerTab.REMEMBRANCE -> remembrance
                    else -> true
                }
            }
            // Each chip stores tab.name, which must match a string case in the when below or the
            // tab shows nothing.
            visibleTabs.forEach { tab ->
                FilterChip(
                    selected = selectedTab.value == tab.name,
                    onClick = { selectedTab.value = tab.name },
                    label = { Text(stringResource(tab.labelRes), color = onSurface) },
                )
            }
        }
        // Caps the body at 300 dp; taller content scrolls inside this column rather than growing
        // the dialog.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 300.dp)
                .verticalScroll(rememberScrollState())
                .padding(top = 8.dp),
        ) {
            // An unmatched key renders an empty body; "extras" with a null extras also renders
            // nothing.
            when (selectedTab.value) {
                "extras" -> if (extras != null) extras()
                "EMOJI" -> FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Each emoji is a 44 dp tappable cell whose click label names the emoji for
                    // accessibility.
                    EMOJI_GRID.forEach { emoji ->
                        Box(
                            Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)).clickable(
                                onClickLabel = stringResource(R.string.compose_add_item, emoji),
                                onClick = { onEmoji(emoji) },
                            ),
                            contentAlignment = Alignment.Center,
                        ) { Text(emoji, fontSize = AppType.headlineSmall) }
                    }
                }
                "REMEMBRANCE" -> StickerGrid(MediaStickers.REMEMBRANCE, onSticker, muted)
                "GIF" -> Column(
                    Modifier.padding(4.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The search service sees what the user types; the disclosure says so.
                    Text(
                        gifProvider.disclosure,
                        color = muted,
                        fontSize = AppType.labelMedium,
                    )
                    // The GIF chip only exists when onGif is non-null; this check lets the call
                    // below use it directly.
                    if (onGif != null) {
                        // Wraps the result so onGif also receives the provider that produced it.
                        GifPanel(gifProvider, { onGif(gifProvider, it) }, dark)
                    }
                }
                "SHIELDS" -> FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Every shield is listed, not just the unlocked ones in shieldIds.
                    ChatPayload.STICKERS.forEach { id ->
                        // Locked shields stay visible but cannot be sent.
                        val unlocked = id in shieldIds
                        // A shield without a name gets an empty label and click label.
                        val shieldName = shieldName(id) ?: ""
                        // clickable with enabled = false keeps locked shields from being sent
                        // while still drawing them.
                        Column(
                            Modifier.clip(RoundedCornerShape(12.dp))
                                .clickable(
                                    enabled = unlocked,
                                    onClickLabel = stringResource(R.string.compose_add_item, shieldName),
                                    onClick = { onSticker(id) },
                                )
                                .padding(4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Locked shields are drawn at 40% opacity.
                            AppStickerImage(id, 60.dp, Modifier.alpha(if (unlocked) 1f else 0.4f))
                            // Locked shields show the founding-tier text in place of their name.
                            Text(
                                if (unlocked) shieldName else stringResource(R.string.compose_founding_tier),
                                color = muted,
                                fontSize = AppType.labelMedium,
                            )
                        }
                    }
                }
                "ANIMATED" -> StickerGrid(OLDER_ANIMATED, onSticker, muted)
                // Carrier packs share one grid, picked by the tab's pack id.
                "MAIL", "LOFTS", "PARTY", "CHERAMI" -> {
                    // valueOf works because these four strings are StickerTab names; a key that
                    // matched no entry would throw IllegalArgumentException.
                    val pack = StickerTab.valueOf(selectedTab.value).pack
                    // A tab without a pack is passed an empty pack id; carrier grids use the
                    // larger 72 dp stickers.
                    StickerGrid(CarrierStickers.inPack(pack ?: ""), onSticker, muted, big = true)
                }
            }
        }
    }
}

/**
 * Lays out stickers in a wrapping grid, each with a one-line name under it, and calls onSticker
 * with the tapped id.
 */
@Composable
private fun StickerGrid(ids: List<String>, onSticker: (String) -> Unit, subtle: Color, big: Boolean = false) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Stickers without a label get an empty caption and click label.
        ids.forEach { id ->
            val name = stickerLabel(id).orEmpty()
            Column(
                Modifier.clip(RoundedCornerShape(12.dp)).clickable(
                    onClickLabel = stringResource(R.string.compose_add_item, name),
                    onClick = { onSticker(id) },
                ).padding(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Stickers are 72 dp when big and 64 dp otherwise.
                AppStickerImage(id, if (big) 72.dp else 64.dp)
                // Captions are held to one line so long names do not make one cell taller than its
                // neighbours.
                Text(name, color = subtle, fontSize = AppType.labelMedium, maxLines = 1)
            }
        }
    }
}

/** Insert [text] at the field's selection and put the cursor after it. The field is
 *  returned unchanged when the result would exceed 4000 characters. */
fun insertAtCursor(field: androidx.compose.ui.text.input.TextFieldValue, text: String): TextFieldValue {
    // min and max order a reversed selection, and coerceIn clamps out-of-range ends: for "hello"
    // with selection 4..1 and text "X", start is 1 and end is 4.
    val start = field.selection.min.coerceIn(0, field.text.length)
    // end is never below start, so the second substring always begins at or after the first one
    // ends.
    val end = field.selection.max.coerceIn(start, field.text.length)
    // Replaces the selected span: continuing the example, "h" + "X" + "o" gives "hXo".
    val inserted = field.text.substring(0, start) + text + field.text.substring(end)
    // Refuse rather than truncate.
    if (inserted.length > 4000) return field
    // The cursor lands right after the insert (1 + 1 = 2 in the example); the new value has no
    // composition range.
    return TextFieldValue(inserted, TextRange(start + text.length))
}

/**
 * Button that opens the sticker, emoji and GIF picker dialog.
 */
@Composable
fun StickerPickerButton(
    enabled: Boolean,
    onSticker: (String) -> Unit,
    onEmoji: (String) -> Unit,
    onGif: ((PreparedMedia) -> Unit)? = null,
) {
    // Remembered per button, so each composer's picker keeps its own open, fetching and error
    // state.
    val open = remember { mutableStateOf(false) }
    // Set while a GIF is being fetched; it blocks further GIF taps and outside-tap dismissal.
    val fetching = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Coroutines launched here are cancelled when the button leaves composition.
    val scope = rememberCoroutineScope()
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val pickLabel = stringResource(R.string.compose_sticker_picker)
    // Opening the picker clears any error left from a previous GIF attempt.
    TextButton(
        onClick = { open.value = true; error.value = null },
        enabled = enabled,
    ) { Text(pickLabel) }
    // The title mentions GIFs only when a GIF handler is supplied.
    val pickerTitle = if (onGif != null) R.string.compose_stickers_gifs else R.string.compose_stickers
    if (open.value) {
        // Outside taps are ignored while fetching, but the Cancel button below closes the dialog
        // regardless.
        AppAlertDialog(
            onDismissRequest = { if (!fetching.value) open.value = false },
            confirmButton = { TextButton(onClick = { open.value = false }) { Text(stringResource(R.string.compose_cancel)) } },
            title = { Text(stringResource(pickerTitle)) },
            text = {
                Column(Modifier.semantics { contentDescription = pickLabel }) {
                // Sticker taps close the dialog before calling onSticker, while emoji taps leave
                // it open so several can be added.
                StickerCatalog(
                    onEmoji = { onEmoji(it) },
                    onSticker = { id -> open.value = false; onSticker(id) },
                    onGif = if (onGif == null) null else { provider, gif ->
                        // Ignore taps while a GIF is still being fetched.
                        if (!fetching.value) {
                            // Set synchronously before launching, so a second tap before the
                            // coroutine runs is already ignored.
                            fetching.value = true
                            error.value = null
                            scope.launch {
                                // sendGif is handed the fetching, open and error holders along
                                // with onGif; this lambda never clears fetching itself.
                                sendGif(
                                    ctx, provider, gif, fetching,
                                    onGif, open, error,
                                )
                            }
                        }
                    },
                )
                // The fetching and error lines sit below the catalog and appear only while their
                // state is set.
                if (fetching.value) {
                    Text(stringResource(R.string.compose_gif_fetching), Modifier.padding(top = 6.dp), fontSize = AppType.labelMedium)
                }
                error.value?.let {
                    Text(it, Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.error, fontSize = AppType.labelMedium)
                }
                // This info text is shown on every tab.
                Text(
                    stringResource(R.string.compose_sticker_info) + " " + stringResource(R.string.stk_newer_app),
                    Modifier.padding(top = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppType.labelMedium,
                )
                }
            },
        )
    }
}
