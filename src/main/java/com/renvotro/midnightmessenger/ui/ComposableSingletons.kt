/*
 * Holds reusable composable content slots: button labels, icons, titles and list-item bodies. Each
 * one is stored once as a val in an internal object, so every use passes the same lambda instance
 * rather than building a new one on each recomposition. None of the lambdas reads outside values.
 * The receiver type decides where each fits: RowScope for button-style row content, LazyItemScope
 * for lazy-list item bodies, and no receiver for title or icon slots. Resource-backed labels look
 * up their text with stringResource at composition time, so they follow the current locale, while
 * the MMS object uses literal text.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme

/**
 * Labels for the chat organization screen. The first and third entries render the same
 * notification-settings string, but they are separate instances, so either gives the same visible
 * result.
 */
internal object ComposableSingletonsChatOrganizationUiKt {
    internal val `lambda$1867698922`: @Composable() RowScope.() -> Unit = @Composable { Text(text = stringResource(R.string.main_text_notification_settings)) }
    internal val `lambda$1195338245`: @Composable() RowScope.() -> Unit = @Composable { Text(text = stringResource(R.string.main_apply)) }
    internal val `lambda$-2070191697`: @Composable() RowScope.() -> Unit = @Composable { Text(text = stringResource(R.string.main_text_notification_settings)) }
    internal val `lambda$-66398504`: @Composable() RowScope.() -> Unit = @Composable { Text(text = stringResource(R.string.main_retry)) }
    internal val `lambda$1704117059`: @Composable() RowScope.() -> Unit = @Composable { Text(text = stringResource(R.string.action_back)) }
}

/**
 * Every entry takes a RowScope receiver, so it drops straight into a button's content slot and
 * lays out as one child of that row.
 */
internal object ComposableSingletonsContactActionsKt {
    internal val `lambda$-1244380760`: @Composable() RowScope.() -> Unit = @Composable { Text(text = stringResource(R.string.action_message)) }
    internal val `lambda$4070335`: @Composable() RowScope.() -> Unit = @Composable { Text(text = stringResource(R.string.action_call)) }
    internal val `lambda$-1320383631`: @Composable() RowScope.() -> Unit = @Composable { Text(text = stringResource(R.string.call_refresh)) }
    internal val `lambda$-483588688`: @Composable() RowScope.() -> Unit = @Composable { Text(text = stringResource(R.string.call_edit_contact)) }
    internal val `lambda$-2054884449`: @Composable() RowScope.() -> Unit = @Composable { Text(text = stringResource(R.string.action_retry)) }
    internal val `lambda$1604875345`: @Composable() RowScope.() -> Unit = @Composable { Text(text = stringResource(R.string.action_done)) }
}

internal object ComposableSingletonsChatComposerKt {
    /**
     * Having no receiver, this fits a plain icon slot. The localized content description gives the
     * microphone a spoken label for accessibility services.
     */
    internal val `lambda$909359666`: @Composable() () -> Unit = @Composable { Icon(imageVector = Icons.Default.Mic, contentDescription = stringResource(R.string.main_composer_record_voice)) }
}

// Shared button labels, icons and titles used by the chat history pane.
internal object ComposableSingletonsChatHistoryPaneKt {

    /**
     * The RowScope receiver marks this as button content, while the entries typed as plain () ->
     * Unit below serve slots that need no row, such as titles, labels and icons.
     */
    internal val `lambda$1032751212`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_details))
    }

    /**
     * This dismiss icon carries a localized description so accessibility services can announce
     * what it does.
     */
    internal val `lambda$-1978287393`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.main_history_dismiss_notice))
    }

    internal val `lambda$936356339`: @Composable () -> Unit = {
        Text(stringResource(R.string.main_history_search_messages))
    }

    /**
     * The null contentDescription marks the search icon as decorative, so accessibility services
     * skip it and leave naming the action to nearby text.
     */
    internal val `lambda$-1267081420`: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }

    /**
     * This close icon carries a description, unlike the search icon above, so it can be announced
     * on its own.
     */
    internal val `lambda$657320658`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.main_close_search))
    }

    internal val `lambda$-888037521`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_history_clear_text))
    }

    internal val `lambda$637076995`: @Composable () -> Unit = {
        Text(stringResource(R.string.main_history_saved_only))
    }

    internal val `lambda$-1818386352`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_history_retry_library))
    }

    internal val `lambda$-1828861895`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_history_reset))
    }

    /**
     * The main_retry string is also rendered by another entry further down in this object. The two
     * are distinct instances with identical output.
     */
    internal val `lambda$341207945`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_retry))
    }

    internal val `lambda$1532953038`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_history_load_earlier))
    }

    internal val `lambda$-408000554`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_history_retry_cleanup))
    }

    internal val `lambda$-1541824620`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_close))
    }

    /**
     * This title takes no receiver, matching title-style slots that are not laid out as a row.
     */
    internal val `lambda$1602137711`: @Composable () -> Unit = {
        Text(stringResource(R.string.main_history_cleanup_title))
    }

    internal val `lambda$871373426`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_retry))
    }

    internal val `lambda$2110556311`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_done))
    }

    internal val `lambda$-1314444112`: @Composable () -> Unit = {
        Text(stringResource(R.string.action_message))
    }

    internal val `lambda$-158464834`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_history_retry_text))
    }

    internal val `lambda$-613521488`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_history_reply))
    }

    internal val `lambda$1379911911`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_history_forward))
    }

    internal val `lambda$-1014214872`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_history_delete))
    }

    internal val `lambda$-1035336072`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_history_review_new_draft))
    }

    internal val `lambda$-917845236`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_history_select_messages))
    }

    internal val `lambda$1710193796`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.main_history_show_in_conversation))
    }

    /**
     * The RowScope receiver lays the icon, the 8 dp spacer and the text side by side. The icon's
     * null description leaves the spoken label to the text.
     */
    internal val `lambda$-1751842939`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.AutoAwesome, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.main_history_reply_ideas))
    }
}

// Shared, capture-free composable slots used by the platform MMS dialogs and lists.
internal object ComposableSingletonsPlatformMmsUiKt {
  /**
   * These labels are literal strings rather than resources, so they read the same whatever the
   * device's language setting is.
   */
  internal val `lambda$-1731315675`: @Composable RowScope.() -> Unit = {
    Text(text = "Keep editing")
  }

  /**
   * "Done" is rendered by four separate vals in this object. All of them produce identical output,
   * so swapping one for another changes nothing on screen.
   */
  internal val `lambda$1629848874`: @Composable RowScope.() -> Unit = {
    Text(text = "Done")
  }

  internal val `lambda$-1149311309`: @Composable RowScope.() -> Unit = {
    Text(text = "View")
  }

  internal val `lambda$1979678714`: @Composable RowScope.() -> Unit = {
    Text(text = "Phone connection settings")
  }

  internal val `lambda$-1074194987`: @Composable RowScope.() -> Unit = {
    Text(text = "Done")
  }

  internal val `lambda$-118599185`: @Composable RowScope.() -> Unit = {
    Text(text = "Done")
  }

  /**
   * The LazyItemScope receiver lets this go directly into a lazy list's item block. With no
   * progress value the bar is indeterminate, and fillMaxWidth stretches it across the list.
   */
  internal val `lambda$-556024108`: @Composable LazyItemScope.() -> Unit = {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
  }

  /**
   * This title takes no receiver, so it suits title slots such as a dialog or section header.
   */
  internal val `lambda$-594451291`: @Composable () -> Unit = {
    Text(text = "Incoming pictures")
  }

  internal val `lambda$1710510360`: @Composable RowScope.() -> Unit = {
    Text(text = "Save again")
  }

  internal val `lambda$1060658115`: @Composable () -> Unit = {
    Text(text = "Picture send history")
  }

  /**
   * The text is tinted with the theme's error color, read from MaterialTheme at composition, so it
   * follows whichever color scheme is active.
   */
  internal val `lambda$-2120621763`: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "Could not start. Try again when ready.",
      color = MaterialTheme.colorScheme.error,
    )
  }

  internal val `lambda$-1895033784`: @Composable () -> Unit = {
    Text(text = "Picture activity")
  }

  internal val `lambda$1494521198`: @Composable () -> Unit = {
    Text(text = "Pictures & Wi-Fi calling")
  }

  internal val `lambda$1975561100`: @Composable RowScope.() -> Unit = {
    Text(text = "Done")
  }

  /**
   * "Help" also appears in the next entry as a separate instance with the same content.
   */
  internal val `lambda$-1908795830`: @Composable RowScope.() -> Unit = {
    Text(text = "Help")
  }

  internal val `lambda$1045077224`: @Composable RowScope.() -> Unit = {
    Text(text = "Help")
  }

  internal val `lambda$709821371`: @Composable RowScope.() -> Unit = {
    Text(text = "Details")
  }

  /**
   * This title takes no receiver, matching a dialog title slot rather than button content.
   */
  internal val `lambda$-1844770710`: @Composable () -> Unit = {
    Text(text = "Send attachment?")
  }

  internal val `lambda$273155343`: @Composable RowScope.() -> Unit = {
    Text(text = "Download")
  }

  /**
   * The close icon is shrunk to 18 dp from Icon's default 24 dp size. Its description is literal
   * text like the other labels in this object.
   */
  internal val `lambda$1819360539`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "Show pictures later",
      modifier = Modifier.size(18.dp),
    )
  }

  /**
   * The RowScope receiver again marks this as button content, following the same pattern as the
   * other action labels here.
   */
  internal val `lambda$38155939`: @Composable RowScope.() -> Unit = {
    Text(text = "Send")
  }
}
