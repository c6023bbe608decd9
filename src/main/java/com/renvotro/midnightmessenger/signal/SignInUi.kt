package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.text.KeyboardOptions
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.SignInApi
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sign in to an existing account on this phone: the username first, then a way in — passkey,
 * email code, password or recovery code — and a second factor when the account asks for one.
 */
@Composable
fun SignInUi(onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val preview = LocalAccountSetupPreview.current
    val screen = remember { mutableStateOf(preview?.signInScreen ?: SignInScreen.USERNAME) }
    val busy = remember { mutableStateOf(false) }
    val username = remember { mutableStateOf(preview?.username.orEmpty()) }
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val totp = remember { mutableStateOf("") }
    val recovery = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val reservedHint = remember { mutableStateOf(false) }
    val emailOff = remember { mutableStateOf(false) }
    val signedInAs = remember { mutableStateOf("") }
    val passkey = remember { mutableStateOf<SignInApi.PasskeyChallenge?>(null) }
    val lockedTicket = remember { mutableStateOf<SignInApi.SignInTicket?>(null) }
    val secondStep = remember { mutableStateOf<SignalMessaging.SignInStep.NeedsSecondStep?>(null) }

    fun field(state: MutableState<String>, label: @Composable () -> Unit, secret: Boolean = false, digits: Boolean = false): @Composable () -> Unit = {
        OutlinedTextField(
            value = state.value,
            onValueChange = { state.value = it; error.value = "" },
            label = label,
            singleLine = true,
            visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = if (digits) KeyboardType.Number else KeyboardType.Text),
            modifier = Modifier.fillMaxWidth(),
        )
    }

    AppAlertDialog(
        onDismissRequest = { if (!busy.value) onClose() },
        icon = if (screen.value != SignInScreen.USERNAME && screen.value != SignInScreen.BACK_IN) ({
            IconButton(onClick = { screen.value = SignInScreen.METHODS.takeIf { screen.value != SignInScreen.METHODS } ?: SignInScreen.USERNAME; error.value = "" },
                content = ComposableSingletonsSignInUiKt.`lambda$-674520607`)
        }) else null,
        title = {
            when (screen.value) {
                SignInScreen.RECOVERY -> ComposableSingletonsSignInUiKt.`lambda$-1180243249`()
                else -> Text(stringResource(R.string.chat_entry_sign_in))
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when (screen.value) {
                    SignInScreen.USERNAME -> {
                        field(username, ComposableSingletonsSignInUiKt.`lambda$1236373986`)()
                        if (reservedHint.value) ComposableSingletonsSignInUiKt.`lambda$-455850003`()
                    }
                    SignInScreen.METHODS -> {
                        Text("@${username.value}", style = MaterialTheme.typography.titleMedium)
                        if (passkey.value != null) Button(
                            enabled = !busy.value,
                            onClick = {
                                busy.value = true
                                scope.launch {
                                    val step = passkeySignIn(context, passkey.value!!, lockedTicket.value)
                                    signInFlowHandle(context, signedInAs, screen, lockedTicket, secondStep, totp, error, step)
                                    signInFlowSetBusy(busy, false)
                                }
                            },
                            content = ComposableSingletonsSignInUiKt.`lambda$-386471014`,
                        )
                        if (!emailOff.value) OutlinedButton(onClick = { screen.value = SignInScreen.EMAIL_ADDRESS }) { Text(stringResource(R.string.onb_send_code)) }
                        OutlinedButton(onClick = { screen.value = SignInScreen.PASSWORD }) { Text(stringResource(R.string.login_use_password)) }
                        TextButton(onClick = { screen.value = SignInScreen.RECOVERY }) { ComposableSingletonsSignInUiKt.`lambda$-1180243249`() }
                    }
                    SignInScreen.EMAIL_ADDRESS -> field(email, ComposableSingletonsSignInUiKt.`lambda$1315709568`)()
                    SignInScreen.EMAIL_CODE -> field(code, { Text(stringResource(R.string.signin_code_label)) }, digits = true)()
                    SignInScreen.PASSWORD -> field(password, { Text(stringResource(R.string.login_password_title)) }, secret = true)()
                    SignInScreen.SECOND_STEP -> field(totp, { Text(stringResource(R.string.signin_totp_label)) }, digits = true)()
                    SignInScreen.RECOVERY -> {
                        field(recovery, ComposableSingletonsSignInUiKt.`lambda$-1789527108`)()
                        ComposableSingletonsSignInUiKt.`lambda$2042950242`()
                    }
                    SignInScreen.BACK_IN -> {
                        Text(stringResource(R.string.signin_done, signedInAs.value))
                        ComposableSingletonsSignInUiKt.`lambda$-853161952`()
                    }
                }
                if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall)
            }
        },
        confirmButton = {
            val action: (() -> Unit)? = when (screen.value) {
                SignInScreen.USERNAME -> ContinueWithUsername(preview, scope, busy, username, screen, error, reservedHint, passkey)
                SignInScreen.METHODS -> null
                SignInScreen.EMAIL_ADDRESS -> SendEmailCode(scope, busy, email, preview, screen, error, context, username, code, emailOff, signedInAs, lockedTicket, secondStep, totp)
                SignInScreen.EMAIL_CODE -> SignInWithEmailCode(scope, busy, code, preview, screen, error, context, username, signedInAs, lockedTicket, secondStep, totp)
                SignInScreen.PASSWORD -> ({
                    signInFlowSetBusy(busy, true)
                    scope.launch { PasswordSignIn(context, username, password, signedInAs, screen, lockedTicket, secondStep, totp, error, busy)() }
                    Unit
                })
                SignInScreen.SECOND_STEP -> secondStep.value?.let { step ->
                    {
                        signInFlowSetBusy(busy, true)
                        scope.launch { TotpSignIn(context, step, totp, signedInAs, screen, lockedTicket, secondStep, error, busy)() }
                        Unit
                    }
                }
                SignInScreen.RECOVERY -> if (lockedTicket.value != null || preview != null) FinishLockedWithRecovery(
                    recovery.value.isNotBlank(), scope, busy, preview, screen, lockedTicket, error, context, recovery, signedInAs, secondStep, totp,
                ) else ({
                    signInFlowSetBusy(busy, true)
                    scope.launch {
                        val problem = SignalMessaging.recover(context, signInFlowUsername(username), recovery.value.trim())
                        signInFlowHandle(
                            context, signedInAs, screen, lockedTicket, secondStep, totp, error,
                            if (problem == null) SignalMessaging.SignInStep.Done(SignalMessaging.myUsername())
                            else SignalMessaging.SignInStep.Failed(problem),
                        )
                        signInFlowSetBusy(busy, false)
                    }
                    Unit
                })
                SignInScreen.BACK_IN -> onClose
            }
            if (action != null) Button(onClick = action, enabled = !busy.value) {
                Text(stringResource(if (screen.value == SignInScreen.BACK_IN) R.string.action_done else R.string.action_continue))
            }
        },
        dismissButton = {
            if (screen.value != SignInScreen.BACK_IN) TextButton(onClick = onClose, enabled = !busy.value) { Text(stringResource(R.string.action_cancel)) }
        },
    )
}

/** Asks the phone's credential manager for the account's passkey and redeems its answer. */
private suspend fun passkeySignIn(
    context: Context,
    challenge: SignInApi.PasskeyChallenge,
    lockedTicket: SignInApi.SignInTicket?,
): SignalMessaging.SignInStep = try {
    val answer = CredentialManager.create(context).getCredential(
        context, GetCredentialRequest(listOf(GetPublicKeyCredentialOption(challenge.optionsJson))),
    )
    val json = (answer.credential as? PublicKeyCredential)?.authenticationResponseJson
        ?: return SignalMessaging.SignInStep.Failed(context.getString(R.string.signin_passkey_failed))
    SignalMessaging.finishPasskeySignIn(challenge, json, lockedTicket, context, null)
} catch (e: Exception) {
    SignalMessaging.SignInStep.Failed(e.message ?: context.getString(R.string.signin_passkey_failed))
}

internal fun signInFlowSetBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

internal fun signInFlowSetPassword(password: MutableState<String>, value: String) {
    password.value = value
}

internal fun signInFlowUsername(username: MutableState<String>): String = UsernameRules.canonical(username.value)

internal fun signInFlowPassword(password: MutableState<String>): String = password.value

internal fun signInFlowTotp(totp: MutableState<String>): String = totp.value.filter(Char::isDigit)

/**
 * Moves the flow on from a sign-in [step]: done shows who is signed in; a locked account asks
 * for its recovery code; a second factor asks for the authenticator code; a failure says why.
 */
internal fun signInFlowHandle(
    context: Context,
    signedInAs: MutableState<String>,
    screen: MutableState<SignInScreen>,
    lockedTicket: MutableState<SignInApi.SignInTicket?>,
    secondStep: MutableState<SignalMessaging.SignInStep.NeedsSecondStep?>,
    totp: MutableState<String>,
    error: MutableState<String>,
    step: SignalMessaging.SignInStep,
) {
    when (step) {
        is SignalMessaging.SignInStep.Done -> {
            signedInAs.value = step.username?.let { "@$it" } ?: context.getString(R.string.signin_your_account)
            screen.value = SignInScreen.BACK_IN
            error.value = ""
        }
        is SignalMessaging.SignInStep.NeedsSecondStep -> {
            error.value = ""
            if (step.ticket.needs.contains("recovery")) {
                lockedTicket.value = step.ticket
                screen.value = SignInScreen.RECOVERY
            } else {
                secondStep.value = step
                totp.value = ""
                screen.value = SignInScreen.SECOND_STEP
            }
        }
        is SignalMessaging.SignInStep.Failed -> error.value = step.message
    }
}

/** Looks the username up: an account there opens the ways in; none (or a reserved name) says so. */
internal fun signInFlowContinueWithUsername(
    preview: AccountSetupPreviewData?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    username: MutableState<String>,
    screen: MutableState<SignInScreen>,
    error: MutableState<String>,
    reservedHint: MutableState<Boolean>,
    passkey: MutableState<SignInApi.PasskeyChallenge?>,
) {
    if (preview != null) {
        screen.value = SignInScreen.METHODS
        return
    }
    val name = UsernameRules.canonical(username.value)
    if (name.isBlank()) return
    busy.value = true
    reservedHint.value = false
    scope.launch {
        val availability = runCatching { SignalMessaging.anonymous().usernameAvailability(name) }.getOrNull()
        when (availability) {
            is SignInApi.Availability.Available -> error.value = SignalMessaging.words(R.string.signin_no_account)
            SignInApi.Availability.Reserved -> reservedHint.value = true
            SignInApi.Availability.Invalid -> error.value = SignalMessaging.words(R.string.signin_no_account)
            else -> {
                passkey.value = passkeySignInOptions(name).getOrNull()
                screen.value = SignInScreen.METHODS
            }
        }
        busy.value = false
    }
}

/** Sends the sign-in code to the account's email; a relay without email sign-in hides that way. */
internal fun signInFlowSendEmailCode(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    email: MutableState<String>,
    preview: AccountSetupPreviewData?,
    screen: MutableState<SignInScreen>,
    error: MutableState<String>,
    context: Context,
    username: MutableState<String>,
    code: MutableState<String>,
    emailOff: MutableState<Boolean>,
    signedInAs: MutableState<String>,
    lockedTicket: MutableState<SignInApi.SignInTicket?>,
    secondStep: MutableState<SignalMessaging.SignInStep.NeedsSecondStep?>,
    totp: MutableState<String>,
) {
    if (preview != null) {
        screen.value = SignInScreen.EMAIL_CODE
        return
    }
    if (email.value.isBlank()) return
    busy.value = true
    scope.launch {
        when (val failed = startEmailSignIn(username.value, email.value)) {
            null -> {
                code.value = ""
                screen.value = SignInScreen.EMAIL_CODE
            }
            is SignalMessaging.SignInStep.Failed -> {
                if (failed.message.isBlank()) emailOff.value = true
                signInFlowHandle(context, signedInAs, screen, lockedTicket, secondStep, totp, error, failed)
            }
            else -> signInFlowHandle(context, signedInAs, screen, lockedTicket, secondStep, totp, error, failed)
        }
        busy.value = false
    }
}

/** Redeems the emailed code. */
internal fun signInFlowSignInWithEmailCode(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    code: MutableState<String>,
    preview: AccountSetupPreviewData?,
    screen: MutableState<SignInScreen>,
    error: MutableState<String>,
    context: Context,
    username: MutableState<String>,
    signedInAs: MutableState<String>,
    lockedTicket: MutableState<SignInApi.SignInTicket?>,
    secondStep: MutableState<SignalMessaging.SignInStep.NeedsSecondStep?>,
    totp: MutableState<String>,
) {
    if (preview != null) {
        signedInAs.value = "@${preview.username}"
        screen.value = SignInScreen.BACK_IN
        return
    }
    if (code.value.isBlank()) return
    busy.value = true
    scope.launch {
        val step = SignalMessaging.finishEmailSignIn(UsernameRules.canonical(username.value), code.value.trim(), context)
        signInFlowHandle(context, signedInAs, screen, lockedTicket, secondStep, totp, error, step)
        busy.value = false
    }
}

/**
 * Finishes a device-locked sign-in ([lockedTicket] held) with the account's recovery code.
 */
internal fun signInFlowFinishLockedWithRecovery(
    recoveryReady: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    preview: AccountSetupPreviewData?,
    screen: MutableState<SignInScreen>,
    lockedTicket: MutableState<SignInApi.SignInTicket?>,
    error: MutableState<String>,
    context: Context,
    recovery: MutableState<String>,
    signedInAs: MutableState<String>,
    secondStep: MutableState<SignalMessaging.SignInStep.NeedsSecondStep?>,
    totp: MutableState<String>,
) {
    if (!recoveryReady) return
    if (preview != null) {
        screen.value = SignInScreen.BACK_IN
        return
    }
    val ticket = lockedTicket.value ?: return
    busy.value = true
    scope.launch {
        val step = SignalMessaging.finishLockedSignInWithRecovery(context, ticket, recovery.value.trim())
        signInFlowHandle(context, signedInAs, screen, lockedTicket, secondStep, totp, error, step)
        if (step !is SignalMessaging.SignInStep.Failed) lockedTicket.value = null
        busy.value = false
    }
}
