/*
 * Renders one contact as a tappable row in a lazy list, showing an avatar, the name, one detail
 * line, and an optional favourite star and transport chip. Tapping the row stores the contact's
 * lookup in the shared viewing state, which the caller watches to open that contact.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.contacts.BookContact

@Composable
internal fun LazyItemScope.ContactItem(
    contact: BookContact,
    viewing: MutableState<String?>,
) {
    val openContactLabel = stringResource(R.string.call_contacts_open_contact)
    // Accessibility services announce the click label as the row's tap action.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = openContactLabel) { viewing.value = contact.lookup }
            .padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar key uses the account id when there is one and falls back to the lookup.
        PersonAvatar(
            name = contact.name,
            key = contact.accountId ?: contact.lookup,
            photoJpeg = contact.photoJpeg,
            sizeDp = 44,
        )
        // Weight 1f gives the text column all the leftover width, so the star and chip stay at the
        // end and long text is cut with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(contact.name, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val primaryPhone = contact.phones.firstOrNull()
            // Only one detail is shown, chosen in this order: username, then first phone, then
            // first email. For example, a contact with username "ana" and a phone shows "@ana ·
            // CarrierMSG", and the phone is hidden.
            val detailLine = when {
                contact.username != null -> "@${contact.username} · CarrierMSG"
                primaryPhone != null -> "${contactLabelText(primaryPhone.label)} · ${primaryPhone.value}"
                contact.emails.isNotEmpty() -> contact.emails.first()
                else -> null
            }
            // If the contact has no username, phone or email, no second line is drawn.
            if (detailLine != null) {
                Text(
                    detailLine,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        if (contact.favourite) {
            Icon(
                Icons.Default.Star,
                contentDescription = stringResource(R.string.call_contacts_favourite),
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.size(18.dp),
            )
        }
        // This uses the same username check as the first detail branch.
        if (contact.username != null) {
            TransportChip(TransportLabel.SHIELD)
        }
    }
}
