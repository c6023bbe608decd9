/*
 * Holds fixed pieces of Compose UI content, each a composable lambda that renders one localized
 * label, dialog title, dialog body or back-arrow icon. None of the lambdas captures outer state,
 * so one instance per value serves every caller, and only the string lookup runs at composition
 * time. Lambdas typed with a RowScope receiver match slots that lay their content out in a row,
 * such as Material3 button content. The plain ones match single-content slots like dialog titles
 * and bodies.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R

/**
 * Being an object, its values are created once on first access and then shared, so a slot handed
 * the same lambda receives an identical argument on every recomposition.
 */
internal object ComposableSingletonsPersonalAiUi {
      /**
       * stringResource reads the current configuration's resources, so the label follows the
       * active locale instead of text fixed when the value was created.
       */
      val `lambda-1`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.action_close)) }
    /**
     * The sparkle emoji is a literal prefix outside the resource, so it shows in every locale; a
     * resource text of "Compose" renders as "✨ Compose".
     */
    val `lambda-2`: @Composable (() -> Unit) = { Text("✨ ${stringResource(R.string.pai_composer_title)}") }
    val `lambda-3`: @Composable (() -> Unit) = { Text(stringResource(R.string.pai_mode_assist)) }
    val `lambda-4`: @Composable (() -> Unit) = { Text(stringResource(R.string.pai_mode_cowrite)) }
    val `lambda-5`: @Composable (() -> Unit) = { Text(stringResource(R.string.pai_cowrite_intent)) }
    val `lambda-6`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.pai_cowrite_go)) }
    val `lambda-7`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.action_cancel)) }
    val `lambda-8`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.compose_use)) }
    val `lambda-9`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.pai_try_again)) }
    /**
     * The delete label takes the theme's error color, which sets this destructive choice apart
     * from the plain cancel labels beside it.
     */
    val `lambda-10`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.action_delete),
            color = MaterialTheme.colorScheme.error,
        )
    }
    val `lambda-11`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.action_cancel)) }
    val `lambda-12`: @Composable (() -> Unit) = { Text(stringResource(R.string.pai_delete_model_title)) }
    val `lambda-13`: @Composable (() -> Unit) = { Text(stringResource(R.string.pai_delete_model_body)) }
    /**
     * The wipe confirmation uses the same error color as the delete label, so both irreversible
     * actions look alike.
     */
    val `lambda-14`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.pai_wipe_confirm),
            color = MaterialTheme.colorScheme.error,
        )
    }
    val `lambda-15`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.action_cancel)) }
    val `lambda-16`: @Composable (() -> Unit) = { Text(stringResource(R.string.pai_wipe_title)) }
    val `lambda-17`: @Composable (() -> Unit) = { Text(stringResource(R.string.pai_wipe_body)) }
    val `lambda-18`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.pai_export_share)) }
    val `lambda-19`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.action_cancel)) }
    val `lambda-20`: @Composable (() -> Unit) = { Text(stringResource(R.string.pai_export_title)) }
    val `lambda-21`: @Composable (() -> Unit) = { Text(stringResource(R.string.pai_export_body)) }
    /**
     * The content description gives screen readers a spoken label for the arrow, which carries no
     * text of its own.
     */
    val `lambda-22`: @Composable (() -> Unit) = {
        Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.action_back)
        )
    }
    val `lambda-23`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.pai_setup)) }
    val `lambda-24`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.pai_edit)) }
    val `lambda-25`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.pai_learn_now)) }
    val `lambda-26`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.pai_export)) }
    val `lambda-27`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.action_cancel)) }
    val `lambda-28`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.action_save)) }
    val `lambda-29`: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.action_cancel)) }
    /**
     * These five question labels take no row receiver, so each fits a single-content slot rather
     * than a button row.
     */
    val `lambda-30`: @Composable (() -> Unit) = { Text(stringResource(R.string.pai_q_name)) }
    val `lambda-31`: @Composable (() -> Unit) = { Text(stringResource(R.string.pai_q_greeting)) }
    val `lambda-32`: @Composable (() -> Unit) = { Text(stringResource(R.string.pai_q_sign_off)) }
    val `lambda-33`: @Composable (() -> Unit) = { Text(stringResource(R.string.pai_q_about)) }
    val `lambda-34`: @Composable (() -> Unit) = { Text(stringResource(R.string.pai_q_avoid)) }
}
