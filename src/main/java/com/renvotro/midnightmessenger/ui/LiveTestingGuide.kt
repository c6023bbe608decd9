/*
 * Shows a static guide to which features can be tried on a live device and which are not
 * connected. It renders a heading, five collapsible routes and two caveat notes. Each TestRoute
 * keeps its own expanded flag, so opening one route leaves the others unchanged.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

/**
 * Emits sibling composables with no wrapping container, so the caller's layout decides their order
 * and spacing.
 */
@Composable
internal fun LiveTestingGuide() {
    Text("What you can test", style = MaterialTheme.typography.titleMedium)
    // Each title is also the rememberSaveable input in TestRoute, so changing a title here resets
    // that route to collapsed.
    TestRoute(
        "Phone · Cellular handoff",
        "Phone → choose a contact or number → Call. Confirm the call in your phone's dialer. This is a regular carrier call, not an end-to-end encrypted CarrierMSG call."
    )
    TestRoute(
        "SMS · Live after setup",
        "Messages → SMS → choose a contact. Send a reviewed text and have the other phone reply. Try a reply with CarrierMSG in the background."
    )
    TestRoute(
        "MMS · Outgoing test",
        "In a one-person chat, add a picture, short audio or video and review Send MMS. Check receipt on the other phone. Incoming downloads and Group Text sending are unavailable."
    )
    TestRoute(
        "Wallet · Local and read-only",
        "Create or recover an unfunded Cardano wallet privately, open it with biometrics and check your backup. An optional provider check covers two initial addresses only. Funding and sending are unavailable."
    )
    TestRoute(
        "Community · On this phone",
        "Edit your profile and matching preferences, then reopen them. They are local; no profile is published and no live matches or verification are provided."
    )
    // These services get no expandable route; they are only listed as plain text.
    Text(
        "Not connected: Loft delivery, encrypted voice/video, RCS, native NIGHT/DUST and shielded USDCx. No setup switch can activate these services yet.",
        style = MaterialTheme.typography.bodySmall
    )
    // The onSurfaceVariant colour sets this reminder apart from the unavailable-services note
    // above it.
    Text(
        "Choose recipients and review each send yourself. Sent is not Delivered; carrier SMS/MMS are not end-to-end encrypted.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * Starts collapsed, and the flag is restored after activity recreation.
 */
@Composable
private fun TestRoute(title: String, detail: String) { var expanded by rememberSaveable(title) { mutableStateOf(false) }
    // The whole header row is one button that flips the flag, and stateDescription lets
    // accessibility services announce the state in words instead of relying only on the glyph.
    Surface(shape = midnightShape(12.dp), color = MaterialTheme.colorScheme.surfaceContainer) { Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { TextButton({ expanded = !expanded }, Modifier.fillMaxWidth().semantics { stateDescription = if (expanded) "Instructions expanded" else "Instructions collapsed" }) {
        // weight(1f) gives the title the remaining row width, which pushes the glyph to the end.
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
        // The detail text after this row is composed only while the route is expanded.
        Text(if (expanded) "−" else "+", Modifier.padding(start = 8.dp))
    }; if (expanded) { Text(detail, Modifier.padding(start = 8.dp, end = 8.dp, bottom = 12.dp), style = MaterialTheme.typography.bodySmall) } } } }
