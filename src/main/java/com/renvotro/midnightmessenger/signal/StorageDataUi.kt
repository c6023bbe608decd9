/*
 * Builds the data and storage settings screen: it measures the app's disk use per category, draws
 * the result as a proportioned bar above a list of category rows, and lets the user clear some
 * categories after a confirmation dialog. Each measurement fills two state holders, the usage
 * report and the free bytes, and a LaunchedEffect refills them whenever an integer revision
 * counter changes. Tapping a row's action only records the category. The dialog then reads it with
 * the last report, and confirming passes the category and the counter to a coroutine.
 * measureStorage gathers the paths and platform figures for a measurement, and small lookups map
 * each category to a colour, title and note.
 */
package com.renvotro.midnightmessenger.signal

import android.app.usage.StorageStatsManager
import android.content.Context
import android.os.Process
import android.os.StatFs
import android.os.storage.StorageManager
import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.CherAmi
import com.renvotro.midnightmessenger.ui.midnightShape
import java.io.File
import kotlinx.coroutines.launch
import androidx.compose.material3.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import com.renvotro.midnightmessenger.personalai.PersonalAi
import com.renvotro.midnightmessenger.translate.TranslationPacks

/**
 * Settings ▸ Data & storage — how much space the app is using per category,
 * and how to free some of it.
 *
 * The screen measures on the IO dispatcher and only renders what it measured.
 * After a category is cleared the report is measured again so the bar shows
 * the result.
 */
@Composable
fun StorageDataScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The system back gesture calls the same onBack as the toolbar arrow, so both ways out behave
    // alike.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means no measurement has arrived yet: the report shows the measuring text and the
    // category list is not drawn.
    var usage by remember { mutableStateOf<StorageData.Usage?>(null) }
    // Free bytes left on the data volume. It stays null when they could not be read, and then the
    // "of free" line is skipped.
    var free by remember { mutableStateOf<Long?>(null) }
    // The state object itself is kept, not only its value, so it can be handed to
    // clearPendingCategory. The delegated refresh below is the key that restarts measurement when
    // the counter changes.
    val refreshState = remember { mutableIntStateOf(0) }
    val refresh by refreshState
    // The category awaiting confirmation. A non-null value opens the dialog, and every dialog
    // button sets it back to null.
    var clearing by remember { mutableStateOf<StorageData.Category?>(null) }
    // Runs on first composition and again whenever refresh changes. Under LaunchedEffect keying, a
    // change that arrives mid-measurement cancels that run and starts a new one.
    LaunchedEffect(refresh) {
        val measured = measureStorageAsync(context)
        usage = measured.first
        free = measured.second
    }

    val colors = CherAmi.colors
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, end = 16.dp, top = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { BackIcon() }
            Text(
                stringResource(R.string.stor_title),
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.semantics { heading() },
            )
        }

        // --- The report -------------------------------------------------------------
        val u = usage
        // usage was copied into the local u because a delegated var cannot be smart-cast. The null
        // checks in this section and the category list rely on that copy.
        Surface(
            shape = midnightShape(16.dp),
            color = colors.surface,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shown until the first measurement lands. After a clear, the old report stays on
                // screen while the new one is measured.
                if (u == null) {
                    Text(
                        stringResource(R.string.stor_measuring),
                        color = colors.muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    // The headline uses the report's total, formatted in the platform's short
                    // style.
                    Text(
                        stringResource(R.string.stor_used, formatSize(context, u.total)),
                        color = colors.text,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Left out entirely when free space is unknown, rather than showing zero.
                    free?.let {
                        Text(
                            stringResource(R.string.stor_of_free, formatSize(context, it)),
                            color = colors.muted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // The bar appears only once a report exists, because it needs the per-category
                    // bytes.
                    UsageBar(u)
                }
            }
        }

        // --- The categories -----------------------------------------------------------
        Text(
            stringResource(R.string.stor_manage),
            modifier = Modifier
                .padding(start = 20.dp, top = 18.dp, bottom = 8.dp)
                .semantics { heading() },
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The rows are hidden until measured, so no action can be tapped before sizes are known.
        if (u != null) {
            Surface(
                shape = midnightShape(16.dp),
                color = colors.surface,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            ) {
                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                    // Rows follow the key order of u.bytes. A category missing from that map gets
                    // no row and so cannot be cleared from here.
                    u.bytes.keys.forEach { category ->
                        val action = when (category) {
                            // Only cache, translation packs and the personal AI model get an
                            // action. Every other category gets a null label, and CategoryRow then
                            // draws no button.
                            StorageData.Category.CACHE ->
                                stringResource(R.string.stor_clear)
                            StorageData.Category.TRANSLATION,
                            StorageData.Category.PERSONAL_AI ->
                                stringResource(R.string.action_delete)
                            else -> null
                        }
                        // onAction only stores the category. Nothing is deleted until the dialog's
                        // confirm button is pressed.
                        CategoryRow(
                            category = category,
                            sizeText = formatSize(context, u.of(category)),
                            actionLabel = action,
                            onAction = { clearing = category },
                        )
                    }
                }
            }
        }
        // This note is shown whether or not a measurement has arrived.
        Text(
            stringResource(R.string.stor_never_note),
            color = colors.muted,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
        )
    }

    // --- Confirmation -----------------------------------------------------------
    val pending = clearing
    // Both values are read into locals so they smart-cast, and the dialog lambdas capture fixed
    // values instead of live state.
    val current = usage
    // The dialog needs a report to say how much will be freed. If a category is pending while
    // usage is null, the dialog opens once a report arrives.
    if (pending != null && current != null) {
        // The else branch serves PERSONAL_AI. Only three categories can set clearing, through the
        // action rule in the list above.
        val title = when (pending) {
            StorageData.Category.CACHE -> stringResource(R.string.stor_clear_cache_title)
            StorageData.Category.TRANSLATION -> stringResource(R.string.stor_delete_packs_title)
            else -> stringResource(R.string.stor_delete_ai_title)
        }
        // Tapping outside or pressing back resets clearing, which closes the dialog without
        // deleting anything.
        AppAlertDialog(
            onDismissRequest = { clearing = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        clearing = null
                        scope.launch {
                            // Uses the captured pending value, since clearing was set to null just
                            // before this coroutine starts.
                            // The revision is bumped only after the delete returns (and a few
                            // times more), so the re-measure in the LaunchedEffect sees the freed
                            // space.
                            clearPendingCategory(pending, context, refreshState)
                        }
                    },
                ) {
                    // The confirm label matches the row's button: "clear" for the cache and
                    // "delete" for the other two categories.
                    Text(
                        stringResource(
                            if (pending == StorageData.Category.CACHE) R.string.stor_clear
                            else R.string.action_delete,
                        ),
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { clearing = null }) { DismissLabel() }
            },
            title = { Text(title) },
            text = {
                Text(
                    stringResource(R.string.stor_frees, formatSize(context, current.of(pending))) +
                        "\n\n" + stringResource(noteOf(pending)),
                )
            },
        )
    }
}

@Composable
private fun BackIcon() {
    // The auto-mirrored arrow flips in right-to-left layouts, so it always points toward "back".
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
}

@Composable
private fun DismissLabel() {
    Text(stringResource(R.string.action_cancel))
}

/** Deletes what [pending] names: the app cache, the translation packs or the personal AI model. */
/** Measures the app's storage by category, plus the free space left on the data volume (null if unknown). */
fun measureStorage(context: Context): Pair<StorageData.Usage, Long?> {
    // Every path and system service below is resolved from the application context.
    val app = context.applicationContext
    // Both model directories live under the no-backup directory, so each is built as a child of
    // it.
    val noBackup = app.noBackupFilesDir
    // This is the platform's app-size figure for the default volume and the current user. Any
    // failure, including a missing service hitting the !! or an exception from the query, becomes
    // null, and StorageData.measure receives null.
    val appBytes = runCatching {
        app.getSystemService(StorageStatsManager::class.java)!!
            .queryStatsForPackage(StorageManager.UUID_DEFAULT, app.packageName, Process.myUserHandle())
            .appBytes
    }.getOrNull()
    // Arguments in order: the data directory root, the no-backup directory, the cache directory,
    // the translation model directory, the AI model directory, the current time and the platform
    // app size.
    val usage = StorageData.measure(
        File(app.applicationInfo.dataDir),
        noBackup,
        app.cacheDir,
        File(noBackup, "translation-models-v1"),
        File(File(noBackup, "personal-ai-v1"), "models"),
        System.currentTimeMillis(),
        appBytes,
    )
    // StatFs on the data directory gives the bytes available to this app. A failure yields null,
    // which hides the "of free" line on screen.
    val freeBytes = runCatching { StatFs(app.applicationInfo.dataDir).availableBytes }.getOrNull()
    return usage to freeBytes
}

/** Known usage as a proportioned bar; segments below 0.2% of the total are left out. */
@Composable
private fun UsageBar(usage: StorageData.Usage) {
    // Clamping the total at 1 avoids dividing by zero. With a total of 0, every fraction is 0, no
    // segment passes the filter, and only the raised background shows.
    val total = usage.total.coerceAtLeast(1L)
    // The label is read here because stringResource is composable and cannot run inside the
    // semantics lambda.
    val a11y = stringResource(R.string.stor_bar_cd)
    // clearAndSetSemantics drops the segments' own semantics, so accessibility services hear one
    // description for the whole bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(12.dp)
            .clip(CircleShape)
            .background(CherAmi.colors.raised)
            .clearAndSetSemantics { contentDescription = a11y },
        verticalAlignment = Alignment.Top,
    ) {
        // Segments are drawn left to right in the map's key order, the same order as the category
        // rows.
        usage.bytes.forEach { (category, bytes) ->
            val frac = bytes.toFloat() / total
            // For example, with a total of 1,000,000 bytes, 1,500 bytes gives 0.0015 and is
            // skipped, while 3,000 gives 0.003 and is drawn. The filter also keeps every weight
            // positive, which Modifier.weight requires.
            if (frac > 0.002f) {
                // Row shares the full width among weighted children in proportion to their
                // weights. Drawn segments of 0.5 and 0.25 therefore take two thirds and one third
                // of the bar, even when skipped segments leave the weights summing below 1.
                Box(
                    modifier = Modifier
                        .weight(frac)
                        .fillMaxHeight()
                        .background(colorOf(category)),
                )
            }
        }
    }
}

@Composable
private fun CategoryRow(
    category: StorageData.Category,
    sizeText: String,
    actionLabel: String?,
    onAction: () -> Unit,
) {
    val colors = CherAmi.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot uses the same colour as this category's bar segment, so a row can be matched to
        // its part of the bar.
        Box(Modifier.size(12.dp).clip(CircleShape).background(colorOf(category)))
        Spacer(Modifier.width(14.dp))
        // A weight of 1 gives the text all the width left over, which keeps the action button at
        // the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                stringResource(titleOf(category)),
                color = colors.text,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                sizeText,
                color = colors.text,
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                stringResource(noteOf(category)),
                color = colors.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // A null label means this category cannot be cleared, so no button is drawn.
        actionLabel?.let {
            // The minimum height keeps the button at least a 48dp touch target.
            TextButton(onClick = onAction, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(it, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}

/**
 * Lists every category with no else branch. Because this when is an expression, a new category
 * must get a colour here before the code compiles.
 */
@Composable
private fun colorOf(category: StorageData.Category): Color = when (category) {
    StorageData.Category.CACHE -> CherAmi.colors.brass
    StorageData.Category.TRANSLATION -> CherAmi.colors.airmail
    StorageData.Category.PERSONAL_AI -> CherAmi.colors.wax
    StorageData.Category.CHAT_MEDIA -> CherAmi.colors.primary
    StorageData.Category.WALLET -> CherAmi.colors.success
    StorageData.Category.MESH -> CherAmi.colors.warning
    StorageData.Category.APP -> CherAmi.colors.outline
    StorageData.Category.OTHER -> CherAmi.colors.muted
}

/**
 * Returns a string resource id, and like colorOf it covers every category with no else branch.
 */
private fun titleOf(category: StorageData.Category): Int = when (category) {
    StorageData.Category.CACHE -> R.string.stor_cat_cache
    StorageData.Category.TRANSLATION -> R.string.stor_cat_translation
    StorageData.Category.PERSONAL_AI -> R.string.stor_cat_ai
    StorageData.Category.CHAT_MEDIA -> R.string.stor_cat_media
    // The wallet title reuses a string resource from outside this screen's stor_ set.
    StorageData.Category.WALLET -> R.string.yous_wallet_title
    StorageData.Category.MESH -> R.string.stor_cat_mesh
    StorageData.Category.APP -> R.string.stor_cat_app
    StorageData.Category.OTHER -> R.string.stor_cat_other
}

/**
 * Returns the explanatory note's resource id. The same note appears under each row and in the
 * confirmation dialog.
 */
private fun noteOf(category: StorageData.Category): Int = when (category) {
    StorageData.Category.CACHE -> R.string.stor_cat_cache_note
    StorageData.Category.TRANSLATION -> R.string.stor_cat_translation_note
    StorageData.Category.PERSONAL_AI -> R.string.stor_cat_ai_note
    StorageData.Category.CHAT_MEDIA -> R.string.stor_cat_media_note
    StorageData.Category.WALLET -> R.string.stor_cat_wallet_note
    StorageData.Category.MESH -> R.string.stor_cat_mesh_note
    StorageData.Category.APP -> R.string.stor_cat_app_note
    StorageData.Category.OTHER -> R.string.stor_cat_other_note
}

/** How a size reads on this phone — "4.3 MB" — in the platform's own short format. */
private fun formatSize(context: Context, bytes: Long): String =
    Formatter.formatShortFileSize(context, bytes)
