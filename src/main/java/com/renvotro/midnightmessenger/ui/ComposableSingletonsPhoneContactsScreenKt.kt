/*
 * Holds twelve fixed composable lambdas, each drawing one icon or one line of localized text for a
 * phone contacts screen. Each is a single stored value on an object, so every use shares one
 * instance. Text is looked up through stringResource at composition time, so it follows the
 * current locale. The receiver types (none, RowScope, LazyItemScope) decide which content slots
 * each lambda can fill.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R

object ComposableSingletonsPhoneContactsScreenKt {
  /**
   * The arrow is auto-mirrored, so it flips horizontally in right-to-left layouts.
   */
  public val lambda_1: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = stringResource(R.string.action_back),
    )
  }

  public val lambda_2: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.PersonAdd,
      contentDescription = stringResource(R.string.call_phone_contacts_add),
    )
  }

  public val lambda_3: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.MoreVert,
      contentDescription = stringResource(R.string.call_contacts_options),
    )
  }

  public val lambda_4: @Composable () -> Unit = {
    Text(stringResource(R.string.call_refresh))
  }

  public val lambda_5: @Composable () -> Unit = {
    Text(stringResource(R.string.call_phone_contacts_import_file))
  }

  /**
   * The RowScope receiver means this only fits slots whose content runs in a RowScope, such as a
   * button's content.
   */
  public val lambda_6: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.call_phone_contacts_allow))
  }

  public val lambda_7: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.call_phone_contacts_permission_settings))
  }

  public val lambda_8: @Composable () -> Unit = {
    Text(stringResource(R.string.call_phone_contacts_search))
  }

  /**
   * A null contentDescription leaves this icon out of accessibility announcements, unlike the
   * labelled icons here.
   */
  public val lambda_9: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Search,
      contentDescription = null,
    )
  }

  public val lambda_10: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = stringResource(R.string.call_clear_search),
    )
  }

  /**
   * The LazyItemScope receiver lets this serve directly as a lazy list item body, padded 20 dp on
   * every side.
   */
  public val lambda_11: @Composable LazyItemScope.() -> Unit = {
    Text(stringResource(R.string.call_phone_contacts_none_found),
      modifier = Modifier.padding(20.dp),
    )
  }

  /**
   * 500 is passed as the format argument, so it appears where the string's placeholder sits.
   */
  public val lambda_12: @Composable LazyItemScope.() -> Unit = {
    Text(stringResource(R.string.call_phone_contacts_limited, 500),
      modifier = Modifier.padding(20.dp),
    )
  }
}
