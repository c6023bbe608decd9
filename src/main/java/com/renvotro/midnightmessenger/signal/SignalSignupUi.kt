/*
 * Builds the pre-home sign-up card. A brand header sits above a crossfade between the sign-up form
 * and the account-recovery form. As the user types a username, signupCodeFor picks the claim flow
 * when the name is in the reserved set and the invite flow otherwise, and that choice sets the
 * code field's text, the code length rule, the hint and the button label. Submitting sets busy,
 * clears the error and launches runSignup, which forwards to submitSignup; recovery takes the same
 * route through recoverAccountSubmit. The error and busy MutableState objects themselves are
 * handed to those calls, so the form reads back whatever they write.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppDirection
import com.renvotro.midnightmessenger.ui.AppHaptic
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.LeftToRight
import com.renvotro.midnightmessenger.ui.MidnightPalette
import com.renvotro.midnightmessenger.ui.dismissKeyboardActions
import com.renvotro.midnightmessenger.ui.rememberAppHaptic
import com.renvotro.midnightmessenger.ui.rememberDriftingHeaderBrush
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import kotlinx.coroutines.launch
import com.renvotro.midnightmessenger.signalpilot.LookalikeNames
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/** The names held back for their owners: signing up as one takes its claim code. */
private val RESERVED_USERNAMES: Set<String> = LookalikeNames.BUILT_IN.toSet()

/**
 * These are top-level vals, so each slot lambda is one shared instance. It is passed as a label,
 * prefix, supporting text or button content further down, not rebuilt on each recomposition.
 */
private val usernameLabel = ComposableSingletonsSignalSignupUi.lambda_1558635943
private val usernamePrefix = ComposableSingletonsSignalSignupUi.lambda_1331919240
private val secondaryFieldLabel = ComposableSingletonsSignalSignupUi.lambda_492234644
private val secondaryFieldSupporting = ComposableSingletonsSignalSignupUi.lambda_1371111495
private val pasteButtonLabel = ComposableSingletonsSignalSignupUi.lambda_422810679
private val recoverLinkLabel = ComposableSingletonsSignalSignupUi.lambda_1614183887
private val termsLinkLabel = ComposableSingletonsSignalSignupUi.lambda_19594022

/** Creates the account from the form: the optional name field is the display name. */
private suspend fun runSignup(
    kind: SignupCode,
    username: String,
    code: String,
    contact: String,
    context: Context,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) = submitSignup(kind, context, code, mutableStateOf(username), mutableStateOf(contact.trim()), error, busy)

/**
 * Recover an account on this phone: its username and the recovery code saved when it was made.
 * [onBack] returns to the sign-up form.
 */
@Composable
fun RecoverAccountForm(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These states are remembered inside this composable, so once the form leaves composition,
    // through onBack or the parent's crossfade, what was typed is dropped and a later visit starts
    // empty.
    val username = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Input goes through UsernameRules.typed before it is stored. Any edit clears the last
        // error so an old message is not left beside changed input.
        OutlinedTextField(
            value = username.value,
            onValueChange = { username.value = UsernameRules.typed(it); error.value = null },
            label = ComposableSingletonsSignalUiKt.chatRecoverUsername571,
            prefix = usernamePrefix,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The recovery code is capped at 64 characters but, unlike the sign-up code field, is not
        // trimmed here.
        OutlinedTextField(
            value = code.value,
            onValueChange = { code.value = it.take(64); error.value = null },
            label = ComposableSingletonsSignalUiKt.chatRecoveryCode572,
            supportingText = ComposableSingletonsSignalUiKt.chatRecoverCodeHint575,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The error line is composed only while error holds a message. Clearing it to null from
        // any field removes the line.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall) }
        // busy is set before the coroutine starts, so the button disables on the next
        // recomposition. The states themselves, not their current values, go to
        // recoverAccountSubmit, which can then end the busy phase or report an error. The button
        // needs a name accepted by UsernameRules.isValid and a non-blank code.
        Button(
            onClick = {
                busy.value = true
                error.value = null
                scope.launch { recoverAccountSubmit(context, username, code, error, busy) }
            },
            enabled = !busy.value && UsernameRules.isValid(username.value) && code.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.sigb_recover_account)) }
        // What each recovery way brings back, for someone who has lost their code.
        var story by remember { mutableStateOf(false) }
        TextButton(onClick = { story = true }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.you_recoverable_detail), fontSize = AppType.bodySmall)
        }
        // The dialog is composed only while story is true, and its dismiss callback sets it back
        // to false.
        if (story) RecoveryStoryDialog { story = false }
        // Back is disabled while busy, so the parent cannot swap this form away during a recovery
        // call.
        TextButton(onClick = onBack, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) {
            ComposableSingletonsSignalUiKt.actionBack578(this)
        }
    }
}

/**
 * Anchored at both ends: only lowercase letters, digits, dot and underscore, 3 to 32 of them. So
 * "bob.x" passes, while "Bob" (capital) and "bo" (too short) fail.
 */
private val USERNAME_PATTERN = Regex("^[a-z0-9._]{3,32}$")

/**
 * Local preview of the username → flow mapping so [SignalSignupCard] can label the
 * primary button and pick the right code field.
 */
fun signupCodeFor(username: String): SignupCode {
    // Normalising first means "@Alice " is looked up as "alice". Only an exact member of the
    // reserved set gives CLAIM. Every other string, including empty or pattern-invalid ones, gives
    // INVITE, so callers must check validity separately.
    val u = username.trim().lowercase().removePrefix("@")
    return if (u in RESERVED_USERNAMES) SignupCode.CLAIM else SignupCode.INVITE
}

/**
 * Pre-home signup: the user enters a username and the code their inviter or the
 * admin gave them, confirms the age gate, and the app creates the account.
 */
@Composable
fun SignalSignupCard() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = rememberAppHaptic()
    // These states are remembered outside AnimatedContent, so switching to the recovery form and
    // back keeps the typed username, code and contact.
    val username = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val contact = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val showRecoverForm = remember { mutableStateOf(false) }
    // Age gate: unchecked by default; blocks sign-up until ticked.
    val ageConfirmed = remember { mutableStateOf(false) }

    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column {
            // Brand header, then EITHER the sign-up form OR the
            // recover-an-account form, crossfaded in place.
            SignupHeader()
            // The crossfade is keyed on showRecoverForm. While it runs, both branches are composed
            // at once, each with its own recovering value.
            AnimatedContent(
                targetState = showRecoverForm.value,
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                label = "signup-or-recover",
            ) { recovering ->
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
            if (recovering) {
                RecoverAccountForm(onBack = { showRecoverForm.value = false })
            } else {
            OnboardingDots(active = 0)
            // Live local preview so the right field appears as the user types.
            val validName = USERNAME_PATTERN.matches(username.value)
            // The flow is recomputed on every recomposition from the current username, so typing a
            // reserved name switches the code field and button text immediately.
            val code2 = signupCodeFor(username.value)
            // Username is always shown left-to-right.
            LeftToRight {
                // Typed text is normalised the same way signupCodeFor does it and capped at 32,
                // the pattern's maximum, so the stored value is exactly what gets validated and
                // submitted. isError is raised only from length 3 up, so a name that is merely
                // short shows the too-short hint without a red outline. The hint itself crossfades
                // whenever its text or colour changes.
                OutlinedTextField(
                    value = username.value,
                    onValueChange = {
                        username.value = it.trim().lowercase().removePrefix("@").take(32)
                        error.value = null
                    },
                    label = usernameLabel,
                    prefix = usernamePrefix,
                    singleLine = true,
                    isError = username.value.isNotEmpty() && !validName && username.value.length >= 3,
                    supportingText = { AppDirection { val (hint, ok) = usernameHint(username.value, validName, code2); AnimatedContent(targetState = hint to ok, transitionSpec = { fadeIn() togetherWith fadeOut() }, label = "username-hint") { (text, good) -> Text(text = text, color = when { good -> Color(0xFF41C071); else -> MaterialTheme.colorScheme.onSurface }) } } },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        imeAction = ImeAction.Next,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // Claim or invite code, depending on the username.
            CodeField(
                value = code.value,
                onValueChange = { code.value = it; error.value = null },
                code2 = code2,
                username = username.value,
            )

            // The contact is capped at 64 characters and is not part of canSubmit, so it can stay
            // empty. runSignup trims it before submission.
            OutlinedTextField(
                value = contact.value, onValueChange = { contact.value = it.take(64) },
                label = secondaryFieldLabel,
                supportingText = secondaryFieldSupporting,
                singleLine = true, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(imeAction = androidx.compose.ui.text.input.ImeAction.Done),
                keyboardActions = dismissKeyboardActions(),
            )

            // Errors fade and expand in/out.
            AnimatedVisibility(
                visible = error.value != null,
                enter = fadeIn() + expandVertically(),
                exit = fadeOut() + shrinkVertically(),
            ) { Text(text = error.value ?: "", color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall) }

            // Claim codes need at least 8 characters; invite codes just need to be non-empty.
            val codeOk = code.value.trim().let { c -> if (code2 == SignupCode.CLAIM) c.length >= 8 else c.isNotEmpty() }
            // Toggling the age box also clears the error. The row is disabled while busy so the
            // confirmation cannot change during a submission.
            AgeGateRow(
                confirmed = ageConfirmed.value,
                enabled = !busy.value,
                onConfirmedChange = { ageConfirmed.value = it; error.value = null },
            )
            // Sign-up needs a valid username, a usable code and the age confirmation.
            val canSubmit = !busy.value && validName && codeOk && ageConfirmed.value

            // The enabled state already requires canSubmit, and the lambda checks ageConfirmed
            // again before acting. For example, in the claim flow a trimmed code "abc1234" (7
            // characters) makes codeOk false, so the button stays disabled even with the box
            // ticked. A tap sets busy, clears the error and plays a selection haptic before
            // launching.
            val continueToCode: () -> Unit = {
                if (ageConfirmed.value) {
                    busy.value = true
                    error.value = null
                    haptic(AppHaptic.SELECT)
                    // The coroutine runs in the composition's scope and is cancelled if the card
                    // leaves composition. runSignup receives the flow computed in this
                    // recomposition and a trimmed code.
                    scope.launch {
                        runSignup(
                            kind = code2,
                            username = username.value,
                            code = code.value.trim(),
                            contact = contact.value,
                            context = context,
                            error = error,
                            busy = busy
                        )
                    }
                }
            }

            // While busy, a small spinner sits before the label and the label switches to the
            // creating-account text. Otherwise, a claim flow with a valid name puts that name into
            // the button text.
            Button(onClick = continueToCode, enabled = canSubmit, modifier = Modifier.fillMaxWidth()) {
                if (busy.value) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                    Spacer(Modifier.size(10.dp))
                }
                Text(
                    text = when {
                        busy.value -> stringResource(R.string.onb_creating_account)
                        code2 == SignupCode.CLAIM && validName -> stringResource(R.string.onb_claim_name, username.value)
                        else -> stringResource(R.string.onb_create_account)
                    },
                )
            }

            // Only the flag flips here; the sign-up values stay in their states for when the user
            // comes back.
            TextButton(onClick = { showRecoverForm.value = true }, modifier = Modifier.fillMaxWidth(), content = recoverLinkLabel)
            } // end sign-up form
                } // end content column
                } // end AnimatedContent
        } // end Column
    } // end Surface
}

// ────────────────────────────────────────────────────────────────────────────
// Signup sub-routines (Composable so localized strings resolve at call site)
// ────────────────────────────────────────────────────────────────────────────

@Composable
private fun usernameHint(username: String, validName: Boolean, code: SignupCode): Pair<String, Boolean> = when {
    // The checks run in order and the first match wins. "" gives the empty hint, "ab" the
    // too-short hint, "ab!" (length 3 but failing the pattern) the invalid hint, and a valid
    // reserved name the reserved hint. The Boolean is true only for a valid name and turns the
    // hint text green.
    username.isEmpty() -> stringResource(R.string.onb_hint_empty) to false
    username.length < 3 -> stringResource(R.string.onb_username_too_short) to false
    !validName -> stringResource(R.string.onb_hint_invalid) to false
    code == SignupCode.CLAIM -> stringResource(R.string.onb_hint_reserved, username) to true
    else -> stringResource(R.string.onb_hint_good, username) to true
}


/**
 * Shows the claim or invite variant of the code field. Its label names the username in the claim
 * flow.
 */
@Composable
private fun CodeField(
    value: String,
    onValueChange: (String) -> Unit,
    code2: SignupCode,
    username: String,
) {
    val clipboard = androidx.compose.ui.platform.LocalClipboardManager.current
    val isClaim = code2 == SignupCode.CLAIM
    val label = if (isClaim) stringResource(R.string.onb_claim_code_label, username) else stringResource(R.string.onb_invite_code_label)
    val placeholder = if (isClaim) stringResource(R.string.onb_claim_placeholder) else "ABCD-EFGH"
    val supporting = if (isClaim) stringResource(R.string.onb_claim_only) else stringResource(R.string.onb_invite_from)
    // Typed text and pasted text both pass through the same trim and 64-character cap before
    // reaching onValueChange. The field uses a monospace font, a password keyboard type and no
    // autocorrect, and it never shows an error state itself. The paste button does nothing when
    // the clipboard holds no text.
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.trim().take(64)) },
        label = { Text(label) },
        placeholder = { Text(placeholder, fontFamily = FontFamily.Monospace) },
        supportingText = { Text(supporting) },
        singleLine = true,
        isError = false,
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = AppType.bodyLarge, letterSpacing = 1.sp),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = dismissKeyboardActions(),
        trailingIcon = { TextButton(onClick = { clipboard.getText()?.text?.let { onValueChange(it.trim().take(64)) } }, content = pasteButtonLabel) },
    )
}

/**
 * First-screen brand header with the ms-shield-lock asset.
 *
 * The header gradient and the lock's glow pulse are brand motion (Reduce Motion
 * freezes the glow to its resting size).
 */
@Composable
private fun SignupHeader() {
    // With reduced motion on, glowScale is fixed at 1 and no infinite transition is created at
    // all.
    val reducedMotion = rememberReducedMotion()
    val glowScale = if (reducedMotion) {
        1f
    } else {
        // The scale runs from 0.94 to 1.04 over 2400 ms and then reverses, so one full
        // grow-and-shrink takes 4800 ms.
        val transition = rememberInfiniteTransition(label = "signup-shield")
        transition.animateFloat(
            initialValue = 0.94f,
            targetValue = 1.04f,
            animationSpec = infiniteRepeatable(tween(2400), RepeatMode.Reverse),
            label = "signup-shield-scale",
        ).value
    }
    // Only the top corners are rounded, at 20 dp to match the Surface, so the header's gradient
    // follows the card's outline.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
            .background(rememberDriftingHeaderBrush()),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(contentAlignment = Alignment.Center) {
                // A 70 dp square clipped with 35 dp corners becomes a circle, drawn at 35% alpha
                // behind the 60 dp image. Both use the same glowScale, so the glow and the lock
                // pulse together.
                Box(
                    modifier = Modifier
                        .size(70.dp)
                        .scale(glowScale)
                        .alpha(0.35f)
                        .clip(RoundedCornerShape(35.dp))
                        .background(MidnightPalette.glow),
                )
                Image(
                    painter = painterResource(R.drawable.ms_shield_lock),
                    contentDescription = null,
                    modifier = Modifier.size(60.dp).scale(glowScale),
                )
            }
            Spacer(Modifier.size(14.dp))
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    stringResource(R.string.onb_welcome_title),
                    color = Color.White,
                    fontSize = AppType.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    stringResource(R.string.onb_welcome_body),
                    color = MidnightPalette.ice,
                    fontSize = AppType.bodySmall,
                )
            }
        }
    }
}

/**
 * The require-to-proceed age gate for signup. Unchecked until tapped; the sign-up
 * button stays disabled until the box is ticked. A separate button below the row
 * opens the published Terms.
 */
@Composable
private fun AgeGateRow(
    confirmed: Boolean,
    enabled: Boolean,
    onConfirmedChange: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    // toggleable on the whole row makes the row a single tap target with the checkbox role. The
    // Checkbox gets a null onCheckedChange so it does not handle taps itself, and one tap toggles
    // once.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .toggleable(value = confirmed, enabled = enabled, role = Role.Checkbox, onValueChange = onConfirmedChange)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = confirmed, onCheckedChange = null, enabled = enabled)
        Spacer(Modifier.size(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(R.string.onb_age_title), fontWeight = FontWeight.SemiBold)
            Text(
                stringResource(R.string.onb_age_required_body),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.bodySmall,
            )
        }
    }
    // The handler is remembered per context. runCatching swallows any exception from
    // startActivity, such as no app being able to open the link, so a failed tap has no effect.
    // The trailing Unit makes the lambda fit the onClick type.
    val openTerms = remember(context) {{
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(TERMS_URL)).addCategory(Intent.CATEGORY_BROWSABLE)
            )
        }
        Unit
    }}
    // The Terms button sits outside the toggleable row, so tapping it does not tick the box. It is
    // also not disabled while busy.
    TextButton(onClick = openTerms, modifier = Modifier.fillMaxWidth(), content = termsLinkLabel)
}

/** The published Terms of Use. */
const val TERMS_URL = "https://app.example/terms"
