package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.dismiss
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatEntry

private val ViewerBackground = Color(0xFF0F1620)
private val ViewerRaised = Color(0xFF1F2B3D)
private val ViewerText = Color(0xFFE6E8EB)
private val ViewerMuted = Color(0xFFA7B0B8)
private val ViewerBrass = Color(0xFFE6E8EB)
private val ViewerOnBrass = Color(0xFF0F1620)

// Gallery content: the title, the list or grid for the selected tab and the tab chips.
@Composable
internal fun ChatMediaGalleryContent(
    contactLabel: String,
    onDismiss: () -> Unit,
    galleryTitle: String,
    links: List<ChatEntry>,
    gridMedia: List<ChatEntry>,
    selectedTab: MutableState<MediaViewerRules.Tab>,
    openedFile: MutableState<ChatEntry?>,
    openedMedia: MutableState<ChatEntry?>
) {
    // The background comes before the bar paddings, so it also fills behind the status and
    // navigation bars while the content stays clear of them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ViewerBackground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .semantics {
                // Screen readers announce the contact label when this pane appears.
                paneTitle = contactLabel
                // This lets accessibility services close the pane. Returning true reports that the
                // action was handled.
                dismiss {
                    onDismiss()
                    true
                }
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The gallery title is formatted into the resource string and cut to two lines so a long
        // name cannot push the content area down.
        Text(
            text = stringResource(R.string.media_gallery_title, galleryTitle),
            modifier = Modifier.padding(16.dp),
            color = ViewerText,
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )

        // weight(1f) gives the content all height left between the title and the chips, so the
        // chip row stays at the bottom even when a list is short or empty.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            // Links have their own list; the other tabs share the media list.
            if (
                (selectedTab.value == MediaViewerRules.Tab.LINKS && links.isEmpty()) ||
                (selectedTab.value != MediaViewerRules.Tab.LINKS && gridMedia.isEmpty())
            ) {
                // FILES, PHOTOS and VIDEOS all test gridMedia for emptiness; only FILES gets the
                // file wording, and every other tab, LINKS included, gets the media wording.
                Text(
                    text = stringResource(
                        if (selectedTab.value == MediaViewerRules.Tab.FILES) R.string.file_empty else R.string.media_empty
                    ),
                    modifier = Modifier.align(Alignment.Center),
                    color = ViewerMuted,
                    style = MaterialTheme.typography.bodyMedium
                )
            } else if (selectedTab.value == MediaViewerRules.Tab.LINKS) {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Items have no key, so they are tracked by position in the list.
                    items(links) { message ->
                        Surface(color = ViewerRaised, shape = RoundedCornerShape(16.dp)) {
                            Text(
                                text = message.text,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(14.dp),
                                color = ViewerText,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            } else if (selectedTab.value == MediaViewerRules.Tab.FILES) {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // An entry without an attachment emits nothing here.
                    items(gridMedia) { message ->
                        val attachment = message.attachment ?: return@items
                        Surface(color = ViewerRaised, shape = RoundedCornerShape(16.dp)) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { openedFile.value = message }
                                    .padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                Text(
                                    text = attachment.fileName,
                                    color = ViewerText,
                                    maxLines = 1,
                                    softWrap = false,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // The message text sits under the file name, muted and cut to two
                                // lines.
                                Text(
                                    text = message.text,
                                    color = ViewerMuted,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                }
            } else {
                // Three fixed columns with square cells. On a 360dp wide screen each cell is (360
                // - 2*16 - 2*4) / 3, about 106.7dp.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Lazy keys must be unique. Entries with an attachment use its id, others use
                    // their timestamp, and two entries with the same key would make the grid
                    // throw.
                    items(items = gridMedia, key = { it.attachment?.id ?: it.at.toString() }) { message ->
                        val attachment = message.attachment ?: return@items
                        // Tapping the cell stores the entry in openedMedia. The file list uses
                        // openedFile instead.
                        Box(
                            modifier = Modifier
                                .aspectRatio(1f)
                                .clip(RoundedCornerShape(4.dp))
                                .background(ViewerRaised)
                                .clickable { openedMedia.value = message },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = attachment.fileName,
                                color = ViewerMuted,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One chip for each Tab entry, in declaration order. The when must cover every entry,
            // so adding a tab needs a new label here.
            MediaViewerRules.Tab.entries.forEach { tab ->
                val label = stringResource(
                    when (tab) {
                        MediaViewerRules.Tab.PHOTOS -> R.string.media_chip_photos
                        MediaViewerRules.Tab.VIDEOS -> R.string.media_chip_videos
                        MediaViewerRules.Tab.FILES -> R.string.media_chip_files
                        MediaViewerRules.Tab.LINKS -> R.string.media_chip_links
                    }
                )
                // A selected chip swaps to a light fill with dark text. An unselected chip keeps
                // the raised fill with light text.
                val selected = tab == selectedTab.value
                val containerColor = if (selected) ViewerBrass else ViewerRaised
                val contentColor = if (selected) ViewerOnBrass else ViewerText
                val shape = RoundedCornerShape(24.dp)
                // Each chip takes an equal share of the row and is at least 48dp tall. Clipping
                // before selectable keeps the touch ripple inside the rounded shape, and Role.Tab
                // lets accessibility report the selected state.
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .clip(shape)
                        .selectable(
                            selected = selected,
                            onClick = { selectedTab.value = tab },
                            role = Role.Tab
                        ),
                    shape = shape,
                    color = containerColor
                ) {
                    Box(
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = label,
                            color = contentColor,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelLarge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}
