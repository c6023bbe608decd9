package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.CallReactionSet
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.appSecurePolicy
import kotlinx.coroutines.delay

@Composable
private fun CallReactionsSheet(
    favourites: List<String>,
    send: (String) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val showAllCategories = remember { mutableStateOf(false) }
    val tooltipText = remember { mutableStateOf<String?>(null) }
    val selectedForAction = remember { mutableStateOf<String?>(null) }

    // Refreshes the clock when the dim period ends so the dimmed state is repainted.
    val dimUntil by SignalCalls.reactionsDimUntil.collectAsState()
    // The stored time does not tick on its own; only the effect below updates it.
    val displayNow = remember { mutableStateOf(System.currentTimeMillis()) }
    // Keyed on dimUntil, so a new dim end cancels any pending wait and starts a fresh one.
    LaunchedEffect(dimUntil) {
        // The clock is read first, so a dimUntil already in the past clears dimming at once
        // without a delay.
        displayNow.value = System.currentTimeMillis()
        if (dimUntil > displayNow.value) {
            // With dimUntil 1500 ms ahead, this suspends for 1500 ms, then takes a new time that
            // makes dimmed false.
            delay(dimUntil - displayNow.value)
            displayNow.value = System.currentTimeMillis()
        }
    }
    // Compared against the stored displayNow rather than the live clock, so this only changes when
    // displayNow or dimUntil changes.
    val dimmed = dimUntil > displayNow.value
    val pagerState = rememberPagerState(pageCount = { CallReactionSet.CATEGORIES.size })
    val sheetSecurePolicy = appSecurePolicy()

    ModalBottomSheet(
        onDismissRequest = onClose,
        containerColor = Color(0xFF162030),
        properties = ModalBottomSheetProperties(securePolicy = sheetSecurePolicy),
    ) {
        CallReactionsSheetContent(
            columnScope = this,
            favourites = favourites,
            dimmed = dimmed,
            send = send,
            showAllCategories = showAllCategories,
            pagerState = pagerState,
            scope = scope,
            tooltipText = tooltipText,
            context = context,
            selectedForAction = selectedForAction,
        )
    }

    // The dialog stays open while an emoji is selected, and every dismiss path clears the
    // selection.
    selectedForAction.value?.let { emoji ->
        AppAlertDialog(
            onDismissRequest = { selectedForAction.value = null },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { selectedForAction.value = null }) {
                    Text(stringResource(R.string.signalpilot_reactions_sheet_close))
                }
            },
            title = { Text(stringResource(R.string.signalpilot_reactions_add_title)) },
            text = {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    for (e in favourites) {
                        val eName = stringResource(ReactionArt.name(e))
                        // The 48 dp circle is larger than the 36 dp image, keeping the tap target
                        // at the Material minimum.
                        Box(
                            modifier = Modifier
                                .size(48.dp)
                                .clip(CircleShape)
                                .clickable(onClickLabel = eName) {
                                    // Passes both the tapped favourite and the emoji chosen for
                                    // this dialog.
                                    reactionClickAction(
                                        context,
                                        favourites,
                                        e,
                                        emoji,
                                        selectedForAction,
                                    )
                                }
                                .semantics { contentDescription = eName },
                            contentAlignment = Alignment.Center,
                        ) {
                            ReactionImage(emoji = e, size = 36.dp)
                        }
                    }
                }
            },
        )
    }
}
