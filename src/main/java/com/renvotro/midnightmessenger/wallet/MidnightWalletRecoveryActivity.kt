/*
 * Runs the wallet recovery flow: showing and checking the recovery words, exporting an encrypted
 * backup file, and restoring a wallet from words or from a chosen backup file. All UI state lives
 * in Compose mutable-state properties on the activity, so assigning screen, notice or busy from
 * callbacks and coroutines recomposes Content, which routes on the screen string. Sensitive
 * actions run only after authenticate approves them. Restores from any source go through
 * beginRestore, which picks a direct restore, a refusal, or a replace confirmation. Several paths
 * zero-fill entropy and passphrase arrays once they are done with them, and onPause drops the
 * displayed words.
 */
package com.renvotro.midnightmessenger.wallet

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signal.BackupPlace
import com.renvotro.midnightmessenger.signal.BackupPlaceChoices
import com.renvotro.midnightmessenger.signal.BackupPlaces
import com.renvotro.midnightmessenger.ui.AndroidAppearanceStore
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.signalpilot.ChatBackup
import com.renvotro.midnightmessenger.ui.MidnightTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.InputStream
import java.util.Arrays

/**
 * Alias used by the buttons and dialog below for their fixed content slots.
 */
private val Labels = ComposableSingletonsMidnightWalletRecoveryActivityKt

class MidnightWalletRecoveryActivity : FragmentActivity() {
  /**
   * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
   */
  internal lateinit var store: MidnightTestWalletStore

  /**
   * Route read by Content: "words", "check", "backup", "shared", "restoreWords", "restoreFile" and
   * "guardians" pick a screen, and any other value renders Home.
   */
  internal var screen by mutableStateOf("home")
  /**
   * Recomputed by refresh from the store; Home hides the word and backup options while it is
   * false.
   */
  private var hasWallet by mutableStateOf(false)
  internal var backedUp by mutableStateOf(false)
  /**
   * While true, Option buttons and the restore buttons are disabled and Backup is not ready, so a
   * second operation cannot start on top of a running one.
   */
  internal var busy by mutableStateOf(false)
  internal var notice by mutableStateOf<String?>(null)
  /**
   * Non-null only while the phrase is being shown or checked; Words and Check send the user home
   * as soon as it is null.
   */
  private var words by mutableStateOf<List<String>?>(null)
  /**
   * Zero-based indexes into the phrase that Check asks for; the field label shows position + 1.
   */
  private var positions by mutableStateOf(emptyList<Int>())
  /**
   * Entropy waiting for the user to confirm a replace; while non-null, ReplaceDialog is drawn over
   * whatever screen is active.
   */
  private var confirmReplace by mutableStateOf<ByteArray?>(null)
  /**
   * Bytes read by openDocument and decrypted later by RestoreFile.
   */
  internal var backupFile by mutableStateOf<ByteArray?>(null)
  /**
   * Plain field rather than Compose state, holding the encrypted backup between launching the
   * create-document picker and receiving its result.
   */
  internal var pendingExport: ByteArray? = null
  private var guardianPreview by mutableStateOf(false)

  /**
   * Registered as a property initializer because the Activity Result API requires registration
   * before the activity is started. The "wt" mode truncates the destination, so overwriting a
   * longer existing file leaves no trailing old bytes.
   */
  internal val createDocument =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
      val destination = result.data?.data
      // Taken and cleared first, so a later result cannot write the same backup a second time.
      val backup = pendingExport
      pendingExport = null

      // A cancelled picker, a missing destination URI, or no pending backup all end with the same
      // not-saved notice.
      if (result.resultCode != RESULT_OK || destination == null || backup == null) {
        notice = getString(R.string.wal_rec_backup_not_saved)
        return@registerForActivityResult
      }

      lifecycleScope.launch {
        runCatching {
          withContext(Dispatchers.IO) {
            contentResolver.openOutputStream(destination, "wt").use { output ->
              require(output != null)
              output.write(backup)
            }
          }
        }.onSuccess {
          // The backup bytes are zero-filled on success and on failure alike.
          backup.fill(0)
          store.markBackedUp()
          backedUp = true
          notice = getString(R.string.wal_rec_backup_saved)
          // Leads to Shared, where the user confirms the file really reached its destination.
          screen = "shared"
        }.onFailure {
          backup.fill(0)
          notice = getString(R.string.wal_rec_backup_save_failed)
        }
      }
    }

  /**
   * The picker accepts any MIME type; the callback gets null when the user cancels, and nothing
   * changes then.
   */
  private val openDocument =
    registerForActivityResult(ActivityResultContracts.OpenDocument()) { source ->
      source ?: return@registerForActivityResult

      lifecycleScope.launch {
        busy = true
        notice = getString(R.string.wal_rec_opening)
        val file =
          runCatching {
            withContext(Dispatchers.IO) {
              val copied = contentResolver.openInputStream(source).use { input ->
                require(input != null)
                // Memory use stays bounded whatever the file size: at most 16 * 1024 + 1 = 16385
                // bytes are read.
                input.readNBytesBounded(MAX_BACKUP_FILE + 1)
              }
              // Empty files are rejected. With MAX_BACKUP_FILE = 1000, a 1000-byte file passes, while a
              // 1001-byte read means the file was larger and is rejected.
              require(copied.size in 1..MAX_BACKUP_FILE)
              copied
            }
          }.getOrElse {
            notice = getString(R.string.wal_rec_open_failed)
            busy = false
            return@launch
          }

        backupFile = file
        busy = false
        notice = getString(R.string.wal_rec_open_ready)
        screen = "restoreFile"
      }
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // FLAG_SECURE keeps the window out of screenshots and screen recordings while words or
    // passphrases are on screen.
    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    // Keeps autofill services away from every field in this window, including the recovery words
    // and passphrases.
    window.decorView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
    store = MidnightTestWalletStore(this, null)
    // Runs before setContent so the first frame already reflects whether a wallet exists and is
    // backed up.
    refresh()
    guardianPreview = GuardianRecoveryPreview.isEnabled(this)

    setContent {
      // Read once per composition from the shared preferences file named "MainActivity".
      val appearance = remember {
        AndroidAppearanceStore(getSharedPreferences("MainActivity", Context.MODE_PRIVATE)).load()
      }
      MidnightTheme(appearance) {
        Surface(Modifier.fillMaxSize()) {
          Column(
            modifier = Modifier
              .fillMaxSize()
              .systemBarsPadding()
              .imePadding()
              .verticalScroll(rememberScrollState())
              .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
          ) { Content() }
        }
      }
    }
  }

  /**
   * Runs whenever the activity leaves the foreground. It drops the displayed phrase and zero-fills
   * any entropy awaiting replace confirmation. A screen that needs words is sent home, since it
   * would have nothing left to show. Coroutines that are already running keep going.
   */
  override fun onPause() {
    words = null
    positions = emptyList()
    confirmReplace?.fill(0)
    confirmReplace = null
    if (screen == "words" || screen == "check") screen = "home"
    super.onPause()
  }

  /**
   * Sets backedUp to false whenever no wallet exists, whatever the store reports.
   */
  internal fun refresh() {
    hasWallet = store.exists()
    backedUp = hasWallet && store.backedUp()
  }

  /**
   * Draws the header, the test-network banner and any notice, then the screen chosen by screen,
   * and last the replace dialog when one is pending.
   */
  @Composable
  private fun Content() {
    Row(
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
    ) {
      IconButton(onClick = {
        if (screen == "home") finish() else {
          screen = "home"
          words = null
          notice = null
        }
      }, content = Labels.`lambda$-922288365`)
      Text(stringResource(R.string.wal_recovery_title), style = MaterialTheme.typography.headlineSmall)
    }
    Text(
      stringResource(R.string.wal_rec_test_banner, MidnightNetworkConfig.ACTIVE.label),
      color = MaterialTheme.colorScheme.error,
      style = MaterialTheme.typography.labelLarge
    )
    notice?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium) }

    when (screen) {
      "words" -> Words()
      "check" -> Check()
      "backup" -> Backup()
      "shared" -> Shared()
      "restoreWords" -> RestoreWords()
      "restoreFile" -> RestoreFile()
      "guardians" -> if (guardianPreview) {
        GuardianRecoveryPreviewScreen(::beginRestore)
      } else Home()
      else -> Home()
    }

    confirmReplace?.let { entropy -> ReplaceDialog(entropy) }
  }

  @Composable
  private fun Home() {
    Text(stringResource(R.string.wal_rec_home_intro), style = MaterialTheme.typography.bodyMedium)
    // Showing words and making a file backup need an existing wallet; restoring is always offered.
    if (hasWallet) {
      Text(
        stringResource(if (backedUp) R.string.wal_rec_backed_up else R.string.wal_rec_not_backed_up),
        color = if (backedUp) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.titleMedium
      )
      Option(
        stringResource(R.string.wal_rec_words_title),
        stringResource(R.string.wal_rec_words_help),
        stringResource(R.string.wal_rec_words_action)
      ) {
        // The phrase is loaded only after authenticate approves.
        authenticate(getString(R.string.wal_rec_auth_show_words)) { showWords() }
      }
      Option(
        stringResource(R.string.wal_rec_cloud_title),
        stringResource(R.string.wal_rec_cloud_help),
        stringResource(R.string.wal_rec_cloud_action)
      ) {
        notice = null
        screen = "backup"
      }
    }
    Option(
      stringResource(R.string.wal_rec_restore_title),
      stringResource(if (hasWallet) R.string.wal_rec_restore_help_replace else R.string.wal_rec_restore_help_new),
      stringResource(R.string.wal_rec_restore_words_action)
    ) {
      notice = null
      screen = "restoreWords"
    }
    // Opening a backup file needs no authentication up front; decrypting it needs the passphrase,
    // and replacing a wallet needs authentication later.
    OutlinedButton(
      onClick = {
        notice = null
        openDocument.launch(arrayOf("*/*"))
      },
      modifier = Modifier.fillMaxWidth(),
      content = Labels.`lambda$-474454430`
    )
    if (guardianPreview) {
      OutlinedButton(onClick = { screen = "guardians" }, modifier = Modifier.fillMaxWidth(), content = Labels.`lambda$-38455502`)
    }
  }

  @Composable
  private fun Option(title: String, help: String, action: String, onClick: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
      Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(help, style = MaterialTheme.typography.bodySmall)
        Button(onClick = onClick, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text(action) }
      }
    }
  }

  /**
   * Lays the phrase out two words per row with 1-based numbers: row index 3, column 1 gives 3 * 2
   * + 1 + 1 = 8. With an odd word count, the last row holds a single word.
   */
  @Composable
  private fun Words() {
    val phrase = words ?: run {
      screen = "home"
      return
    }
    Text(stringResource(R.string.wal_rec_step1_title), style = MaterialTheme.typography.titleMedium)
    Text(stringResource(R.string.wal_rec_step1_body), style = MaterialTheme.typography.bodyMedium)
    phrase.chunked(2).forEachIndexed { row, pair ->
      Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        pair.forEachIndexed { column, word ->
          Text(
            "${row * 2 + column + 1}. $word",
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f).padding(vertical = 2.dp)
          )
        }
      }
    }
    // New check positions are chosen each time the user moves on to the check.
    Button(onClick = {
      positions = MidnightWalletRecovery.checkPositions()
      screen = "check"
    }, modifier = Modifier.fillMaxWidth(), content = Labels.`lambda$207112242`)
  }

  /**
   * Asks for the words at positions and, if checkPasses accepts them, marks the wallet backed up.
   */
  @Composable
  private fun Check() {
    val phrase = words ?: run {
      screen = "home"
      return
    }
    Text(stringResource(R.string.wal_rec_step2_title), style = MaterialTheme.typography.titleMedium)
    Text(stringResource(R.string.wal_rec_step2_body), style = MaterialTheme.typography.bodyMedium)
    // Keyed on positions, so a new set of positions starts with empty answers and clears the
    // wrong-answer flag.
    val answers = remember(positions) { mutableStateOf(List(positions.size) { "" }) }
    val wrong = remember(positions) { mutableStateOf(false) }
    positions.forEachIndexed { index, position ->
      RecoveryWordField(
        value = answers.value[index],
        onValueChange = { next ->
          answers.value = answers.value.toMutableList().also { it[index] = next }
          wrong.value = false
        },
        label = stringResource(R.string.wal_rec_word_n, position + 1),
        modifier = Modifier.fillMaxWidth(),
        singleWord = true,
        lastWord = index == positions.lastIndex
      )
    }
    if (wrong.value) Text(stringResource(R.string.wal_rec_check_wrong), color = MaterialTheme.colorScheme.error)
    Button(onClick = {
      if (MidnightWalletRecovery.checkPasses(phrase, positions, answers.value)) {
        store.markBackedUp()
        backedUp = true
        words = null
        positions = emptyList()
        screen = "home"
        notice = getString(R.string.wal_rec_check_done)
      } else wrong.value = true
    }, modifier = Modifier.fillMaxWidth(), content = Labels.`lambda$285545937`)
    // Goes back to reread the words; positions are kept.
    TextButton(onClick = { screen = "words" }, content = Labels.`lambda$-696933282`)
  }

  /**
   * The passphrase must not rate TOO_SHORT and must equal its confirmation before any backup place
   * can be chosen.
   */
  @Composable
  private fun Backup() {
    val passphrase = remember { mutableStateOf("") }
    val confirmation = remember { mutableStateOf("") }
    val strength = MidnightWalletRecovery.strength(passphrase.value.toCharArray())
    Text(stringResource(R.string.wal_rec_pass_title), style = MaterialTheme.typography.titleMedium)
    Text(stringResource(R.string.wal_rec_pass_body, 12), style = MaterialTheme.typography.bodyMedium)
    PassField(passphrase.value, { passphrase.value = it }, stringResource(R.string.wal_rec_passphrase))
    Text(
      when (strength) {
        MidnightWalletRecovery.Strength.TOO_SHORT -> stringResource(R.string.wal_rec_strength_short)
        MidnightWalletRecovery.Strength.FAIR -> stringResource(R.string.wal_rec_strength_fair)
        MidnightWalletRecovery.Strength.STRONG -> stringResource(R.string.wal_rec_strength_strong)
      },
      style = MaterialTheme.typography.bodySmall
    )
    PassField(confirmation.value, { confirmation.value = it }, stringResource(R.string.wal_rec_pass_again))
    // The mismatch warning waits until something has been typed in the confirmation.
    if (confirmation.value.isNotEmpty() && confirmation.value != passphrase.value) {
      Text(stringResource(R.string.wal_rec_pass_mismatch), color = MaterialTheme.colorScheme.error)
    }
    if (busy) Text(stringResource(R.string.wal_rec_encrypting), style = MaterialTheme.typography.bodyMedium)
    val ready = !busy && strength != MidnightWalletRecovery.Strength.TOO_SHORT && passphrase.value == confirmation.value
    BackupPlaceChoices(ready) { place ->
      val pass = passphrase.value.toCharArray()
      passphrase.value = ""
      confirmation.value = ""
      authenticate(getString(R.string.wal_rec_auth_backup)) {
        busy = true
        notice = getString(R.string.wal_rec_encrypting)
        // Calls the package-level exportBackup with this activity, not the private method of the
        // same name below.
        lifecycleScope.launch { com.renvotro.midnightmessenger.wallet.exportBackup(this@MidnightWalletRecoveryActivity, pass, place) }
      }
    }
  }

  /**
   * Asks whether the shared backup file was really saved: confirming marks the wallet backed up,
   * and declining returns to Backup with a not-saved notice.
   */
  @Composable
  private fun Shared() {
    Text(
      stringResource(R.string.wal_rec_shared_title),
      style = MaterialTheme.typography.titleMedium
    )
    Text(
      stringResource(
        R.string.wal_rec_shared_body,
        BackupPlaces.sharedDoneText(this@MidnightWalletRecoveryActivity, WALLET_BACKUP_NAME)
      ),
      style = MaterialTheme.typography.bodyMedium
    )
    Button(
      onClick = {
        store.markBackedUp()
        backedUp = true
        screen = "home"
        notice = getString(R.string.wal_rec_backup_saved)
      },
      modifier = Modifier.fillMaxWidth(),
      content = Labels.`lambda$-510035926`
    )
    TextButton(onClick = {
      screen = "backup"
      notice = getString(R.string.wal_rec_not_saved)
    }, content = Labels.`lambda$-902120643`)
  }

  /**
   * Turns the typed phrase into entropy; a null result means the phrase was rejected, and the text
   * stays so it can be corrected.
   */
  @Composable
  private fun RestoreWords() {
    val text = remember { mutableStateOf("") }
    Text(stringResource(R.string.wal_rec_restore_words_action), style = MaterialTheme.typography.titleMedium)
    Text(stringResource(R.string.wal_rec_restore_words_body), style = MaterialTheme.typography.bodyMedium)
    RecoveryWordField(
      value = text.value,
      onValueChange = { text.value = it },
      label = stringResource(R.string.wal_rec_words_title),
      modifier = Modifier.fillMaxWidth()
    )
    Button(onClick = {
      val entropy = MidnightWalletRecovery.entropy(text.value)
      if (entropy == null) notice = getString(R.string.wal_rec_words_invalid) else {
        // The typed words are cleared before the restore decision, whatever beginRestore then
        // does.
        text.value = ""
        beginRestore(entropy)
      }
    }, enabled = !busy, modifier = Modifier.fillMaxWidth(), content = Labels.`lambda$730701440`)
  }

  /**
   * Decrypts backupFile with the typed passphrase; if no file is held, the button does nothing.
   */
  @Composable
  private fun RestoreFile() {
    val passphrase = remember { mutableStateOf("") }
    Text(stringResource(R.string.wal_rec_open_backup_title), style = MaterialTheme.typography.titleMedium)
    Text(stringResource(R.string.wal_rec_open_backup_body), style = MaterialTheme.typography.bodyMedium)
    PassField(passphrase.value, { passphrase.value = it }, stringResource(R.string.wal_rec_passphrase))
    val ready = !busy && passphrase.value.isNotEmpty()
    Button(onClick = {
      val file = backupFile ?: return@Button
      val pass = passphrase.value.toCharArray()
      passphrase.value = ""
      busy = true
      notice = getString(R.string.wal_rec_opening)
      lifecycleScope.launch {
        // Any failure, including a corrupt file, is reported as a wrong passphrase.
        runCatching {
          withContext(Dispatchers.Default) {
            try {
              MidnightWalletRecovery.importBackup(file, pass)
            } finally {
              // Zero-fills the passphrase copy whether or not the import succeeds.
              Arrays.fill(pass, '\u0000')
            }
          }
        }.onSuccess {
          busy = false
          beginRestore(it)
        }
          .onFailure {
            busy = false
            notice = getString(R.string.wal_rec_open_wrong_passphrase)
          }
      }
    }, enabled = ready, modifier = Modifier.fillMaxWidth(), content = Labels.`lambda$-2102563341`)
  }

  /**
   * Single-line masked field with a password keyboard and autocorrect turned off.
   */
  @Composable
  private fun PassField(value: String, onChange: (String) -> Unit, label: String) {
    OutlinedTextField(
      value = value,
      onValueChange = onChange,
      modifier = Modifier.fillMaxWidth(),
      label = { Text(label) },
      singleLine = true,
      keyboardOptions = KeyboardOptions(
        keyboardType = KeyboardType.Password,
        autoCorrectEnabled = false
      ),
      visualTransformation = PasswordVisualTransformation()
    )
  }

  /**
   * Cancelling or dismissing zero-fills the entropy. Confirming clears confirmReplace but keeps
   * the array for restore, which runs only after authenticate approves and zero-fills it when it
   * finishes.
   */
  @Composable
  private fun ReplaceDialog(entropy: ByteArray) {
    AppAlertDialog(
      onDismissRequest = {
        entropy.fill(0)
        confirmReplace = null
      },
      confirmButton = {
        TextButton(onClick = {
          confirmReplace = null
          authenticate(getString(R.string.wal_rec_auth_replace)) { restore(entropy, replace = true) }
        }, content = Labels.`lambda$-1349456758`)
      },
      dismissButton = {
        TextButton(onClick = {
          entropy.fill(0)
          confirmReplace = null
        }, content = Labels.`lambda$1442412232`)
      },
      title = Labels.`lambda$-1915522077`,
      text = Labels.`lambda$1627896066`
    )
  }

  /**
   * Takes ownership of entropy. It calls refresh first so the decision uses the store's current
   * state. With no wallet, it restores directly. With a wallet that is not backed up, it
   * zero-fills the entropy and refuses. Otherwise it stashes the entropy for ReplaceDialog.
   */
  internal fun beginRestore(entropy: ByteArray) {
    refresh()
    if (!hasWallet) restore(entropy, replace = false) else if (!backedUp) {
      entropy.fill(0)
      notice = getString(R.string.wal_rec_backup_first)
    } else confirmReplace = entropy
  }

  /**
   * Sets busy, then restores in a coroutine. Restored finishes the activity with RESULT_RESTORED.
   * Closing, Unavailable or any exception shows the restore-failed notice; after an exception,
   * refresh also runs so the flags match the store. Entropy is zero-filled in every outcome that
   * the coroutine reaches.
   */
  private fun restore(entropy: ByteArray, replace: Boolean) {
    busy = true
    lifecycleScope.launch {
      runCatching {
        if (replace) {
          // Uses the store the pool already holds, or else creates and initializes one under the
          // init lock.
          val old = MidnightTestStorePool.peekForRecovery(this@MidnightWalletRecoveryActivity)
            ?: MidnightTestWalletStore(this@MidnightWalletRecoveryActivity).also { store ->
              MidnightTestWalletStore.withInitLock(store) { store.initialize() }
            }
          // The backed-up check is repeated under the lock; failing it throws, and onFailure
          // handles the error.
          MidnightTestWalletStore.withInitLock(old) { current ->
            if (!current.backedUp()) error("backup required")
            // restoreFromEntropy is tried only when some entropy byte is non-zero. Success returns
            // Restored and skips the pool reset and pool restore. Otherwise the pool is reset and
            // execution falls through to the pool restore.
            if (entropy.any { it.toInt() != 0 } && current.restoreFromEntropy(entropy)) {
              return@runCatching WalletRestoreResult.Restored
            }
            MidnightTestStorePool.resetForReplacement(this@MidnightWalletRecoveryActivity)
          }
        }
        // Only the pool restore moves to Dispatchers.Default; the replace steps above run on the
        // coroutine's main dispatcher.
        withContext(Dispatchers.Default) { MidnightTestStorePool.restore(this@MidnightWalletRecoveryActivity, entropy) }
      }.onSuccess { result ->
        entropy.fill(0)
        when (result) {
          WalletRestoreResult.Restored -> {
            setResult(RESULT_RESTORED)
            finish()
          }
          WalletRestoreResult.Closing,
          WalletRestoreResult.Unavailable -> {
            busy = false
            notice = getString(R.string.wal_rec_restore_failed)
          }
        }
      }.onFailure {
        entropy.fill(0)
        busy = false
        refresh()
        notice = getString(R.string.wal_rec_restore_failed)
      }
    }
  }

  /**
   * A failure reading the entropy becomes null and shows the open-wallet-failed notice. The
   * entropy is zero-filled once the words are derived; the word list itself stays in words until
   * it is cleared.
   */
  private fun showWords() {
    val entropy = runCatching { store.entropyForBackup() }.getOrNull()
    if (entropy == null) {
      notice = getString(R.string.wal_rec_open_wallet_failed)
    } else {
      try {
        words = MidnightWalletRecovery.words(entropy)
        screen = "words"
        notice = null
      } finally {
        entropy.fill(0)
      }
    }
  }

  /**
   * Encrypts a backup off the main thread, then opens the create-document picker so createDocument
   * can write it. An InvalidBackupPassword, whether from the strength check or from
   * ExportBackupBytes, becomes BackupPasswordRejected so the specific password notice is shown. A
   * null result becomes an error, and the passphrase is zero-filled in every case.
   */
  private fun exportBackup(passphrase: CharArray, place: BackupPlace) {
    busy = true
    notice = getString(R.string.wal_rec_encrypting)
    lifecycleScope.launch {
      runCatching {
        withContext(Dispatchers.Default) {
          try {
            if (MidnightWalletRecovery.strength(passphrase) == MidnightWalletRecovery.Strength.TOO_SHORT) throw InvalidBackupPassword()
            ExportBackupBytes(this@MidnightWalletRecoveryActivity, passphrase).run() ?: error("backup not created")
          } catch (_: InvalidBackupPassword) {
            throw BackupPasswordRejected()
          } finally {
            Arrays.fill(passphrase, '\u0000')
          }
        }
      }.onSuccess { backup ->
        busy = false
        // The encrypted bytes wait here until createDocument receives the picker result.
        pendingExport = backup
        createDocument.launch(Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
          addCategory(Intent.CATEGORY_OPENABLE)
          putExtra(Intent.EXTRA_TITLE, WALLET_BACKUP_NAME)
          type = ChatBackup.MIME
        })
      }.onFailure {
        busy = false
        notice = if (it is BackupPasswordRejected) getString(R.string.chats_backup_password_invalid)
        else getString(R.string.wal_rec_backup_failed)
      }
    }
  }

  /**
   * On API 30 and above, the device credential is accepted as well as a strong biometric. If
   * neither is available, a notice asks for a screen lock and the action does not run. Only
   * success is handled, so a failed or cancelled prompt simply never runs onApproved.
   */
  private fun authenticate(title: String, onApproved: () -> Unit) {
    val authenticators = if (Build.VERSION.SDK_INT >= 30) {
      BIOMETRIC_STRONG or DEVICE_CREDENTIAL
    } else BIOMETRIC_STRONG
    if (BiometricManager.from(this).canAuthenticate(authenticators) != BiometricManager.BIOMETRIC_SUCCESS) {
      notice = getString(R.string.wal_rec_need_lock)
      return
    }
    val prompt = BiometricPrompt(
      this,
      ContextCompat.getMainExecutor(this),
      object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
          // A success that arrives while the device is locked is ignored.
          if (!getSystemService(KeyguardManager::class.java)!!.isDeviceLocked) onApproved()
        }
      }
    )
    val builder = BiometricPrompt.PromptInfo.Builder()
      .setTitle(title)
      .setSubtitle(getString(R.string.wal_rec_auth_subtitle))
    if (Build.VERSION.SDK_INT >= 30) builder.setAllowedAuthenticators(authenticators)
    else builder.setNegativeButtonText(getString(R.string.action_cancel))
    prompt.authenticate(builder.build())
  }

  // Reads at most [limit] bytes, stopping early at end of stream.
  internal fun InputStream.readNBytesBounded(limit: Int): ByteArray {
    val output = java.io.ByteArrayOutputStream()
    val buffer = ByteArray(4096)
    while (output.size() < limit) {
      val read = read(buffer, 0, minOf(buffer.size, limit - output.size()))
      if (read < 0) break
      output.write(buffer, 0, read)
    }
    return output.toByteArray()
  }

  companion object {
    /**
     * Offset from RESULT_FIRST_USER so the caller can tell a completed restore apart from
     * RESULT_OK and RESULT_CANCELED.
     */
    const val RESULT_RESTORED = Activity.RESULT_FIRST_USER + 1
    const val LAB_PROFILE = "labProfile"
    /**
     * Suggested file name for the create-document picker, also shown in the Shared screen's text.
     */
    private const val WALLET_BACKUP_NAME = "midnight-select-test-wallet.mswallet"
    /** A wallet backup file is a few hundred bytes; anything over 16 KiB is not one. */
    private const val MAX_BACKUP_FILE = 16 * 1024
  }
}
