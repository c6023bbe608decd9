/*
 * Holds composable content for the calls screen as properties of one object, so each lambda is
 * built once and can be passed wherever a content slot is expected. None of them take arguments or
 * keep state; they read only string resources and the Material theme, so the order of use does not
 * matter. The two LazyItemScope extensions are meant for lazy list items: each adds a 12 dp gap
 * and then a section title through CallsSectionTitle.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R

object ComposableSingletonsCallsTabUi {
  internal val `lambda$-38875864`: @Composable () -> Unit = {
      Icon(Icons.Default.Dialpad, contentDescription = null)
  }

  /**
   * Lays out a row at least 56 dp tall with 20 dp side padding: a 20 dp call icon, an 8 dp gap,
   * then the semibold label held to one line, so a long translation cannot make the row taller.
   */
  internal val `lambda$1295430030`: @Composable () -> Unit = {
      Row(modifier = Modifier.heightIn(min = 56.dp).padding(horizontal = 20.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
          Icon(Icons.Default.Call, contentDescription = null, modifier = Modifier.size(20.dp))
          Spacer(modifier = Modifier.width(8.dp))
          Text(text = stringResource(id = R.string.call_new_call), fontWeight = FontWeight.SemiBold, maxLines = 1, style = MaterialTheme.typography.labelLarge)
      }
  }

  internal val `lambda$1807374645`: @Composable LazyItemScope.() -> Unit = {
      Spacer(modifier = Modifier.height(12.dp))
      CallsSectionTitle(androidx.compose.ui.res.stringResource(R.string.call_frequent))
  }

  internal val `lambda$-454920044`: @Composable LazyItemScope.() -> Unit = {
      Spacer(modifier = Modifier.height(12.dp))
      CallsSectionTitle(androidx.compose.ui.res.stringResource(R.string.call_people_on))
  }
}
