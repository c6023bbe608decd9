/*
 * Renders one contact row with the contactTitle text, a subtitle of "@username" or the
 * private-section label, and the title's first character as the leading element. A checkbox shows
 * only while picking. The row counts as selected when the contact's accountId is in the shared
 * picks set. A press toggles that id in the set in group mode, and otherwise opens a private chat
 * unless the contact is the user itself.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.Contact

// One contact row of the start-chat list.
@Composable
fun LazyItemScope.StartChatSheetItemContent(
    items: List<Contact>,
    index: Int,
    onOpenPrivate: (Contact) -> Unit,
    me: String,
    picksDelegate: MutableState<Set<String>>,
    picking: Boolean,
    groupModeDelegate: MutableState<Boolean>,
) {
  val c = items[index]
  val sel = picksDelegate.value.contains(c.accountId)
  val title = contactTitle(c)
  val sub =
      c.username?.let { "@$it" }
          ?: stringResource(R.string.chat_start_section_private)
  PersonRow(
      title,
      sub,
      true,
      Modifier.animateItem(),
      { Text(contactTitle(c).take(1)) },
      { if (picking) Checkbox(checked = sel, onCheckedChange = null) },
      sel,
      remember(onOpenPrivate, c, me) {
        {
          // Both states are read when the row is pressed, so the remembered lambda sees the
          // current mode and picks.
          if (groupModeDelegate.value) {
            // In group mode a press toggles the contact in the picks.
            val id = c.accountId
            val picks = picksDelegate.value
            // With picks {a, b}, pressing b gives {a} and pressing c gives {a, b, c}.
            picksDelegate.value = if (id in picks) picks - id else picks + id
          } else if (c.accountId != me) {
            onOpenPrivate(c)
          }
        }
      },
  )
}
