package com.renvotro.midnightmessenger.wallet

import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Job

/**
 * Extends FragmentActivity because androidx BiometricPrompt must be built from a FragmentActivity
 * or a Fragment.
 */
class CardanoWalletAccessActivity : FragmentActivity() {
    companion object {
        const val OPEN_PAYMENT = "openPaymentReview"
    }

    internal var store: CardanoVaultStore? = null
    internal var selected: CardanoVaultIndex? = null
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    internal lateinit var request: CardanoWalletAccess
    /**
     * Fields delegated to mutableStateOf are snapshot state, so writing them recomposes any UI
     * that reads them.
     */
    private var quoteRequest: CardanoQuoteRequest? by mutableStateOf(null)
    private var quoteDraft by mutableStateOf(false)
    private var networkConsent by mutableStateOf(false)
    private var scanConsent by mutableStateOf(false)
    private var localPaymentConsent: CardanoPaymentQuote? by mutableStateOf(null)
    private var livePaymentConsent: CardanoPaymentQuote? by mutableStateOf(null)
    internal var signedPayment: CardanoPaymentQuote? by mutableStateOf(null)
    internal var receiveAddress: String? by mutableStateOf(null)
    private var paymentStatusConsent: PaymentRecord? by mutableStateOf(null)
    private var paymentDraft by mutableStateOf(PaymentReviewDraft())
    internal var backupResult: String? by mutableStateOf(null)
    internal var backupConfirmed by mutableStateOf(false)
    internal var checkingBackup by mutableStateOf(false)
    private var recoveryInput by mutableStateOf("")
    internal var signingConfirmed by mutableStateOf(false)
    internal var signingResult: String? by mutableStateOf(null)
    internal var paymentRecords: CardanoHistoryPage? by mutableStateOf(null)
    internal var historyLoading by mutableStateOf(false)
    internal var historyError by mutableStateOf(false)
    /**
     * A plain Int, not state, so changing it never triggers recomposition.
     */
    internal var historyRequest = 0
    internal var paymentNotice: String? by mutableStateOf(null)
    internal var paymentHistory by mutableStateOf(false)
    internal var paymentSaving by mutableStateOf(false)
    internal var networkChecking by mutableStateOf(false)
    internal var networkResult: CardanoAddressSnapshot? by mutableStateOf(null)
    internal var networkError: String? by mutableStateOf(null)
    internal var scanning by mutableStateOf(false)
    /**
     * The int-specialised state holder stores the progress without boxing each update.
     */
    internal var scanProgress by mutableIntStateOf(0)
    internal var scanResult: CardanoDiscoveryResult? by mutableStateOf(null)
    internal var quoteProgress: String? by mutableStateOf(null)
    internal var quoteResult: CardanoPaymentQuote? by mutableStateOf(null)
    private var reference: String? by mutableStateOf(null)
    internal var message: String? by mutableStateOf(null)
    internal var busy by mutableStateOf(false)
    /**
     * Plain fields below are not observed by Compose, so changing them redraws nothing by itself.
     */
    private var identity: CardanoLocalIdentity? = null
    private var historyJob: Job? = null
    internal var networkJob: Job? = null
    private var expiry: Job? = null
    /**
     * Volatile, so a write on one thread is visible to reads on any other thread.
     */
    @Volatile
    internal var expiresAt = 0L
    @Volatile
    internal var generation = 0
    @Volatile
    internal var networkGeneration = 0
    internal var prompt: BiometricPrompt? = null
    private var openPaymentAfterUnlock = false
    internal var signingRequest: CardanoSigningCheck? = null
    internal var paymentSigningRequest: CardanoPaymentAuthorization? = null
    internal var signingForSend: CardanoPaymentQuote? = null
    internal var receiveSession: CardanoReceiveSession? = null
    internal var paymentSession: CardanoPaymentSession? = null
    internal var networkReader: AutoCloseable? = null
}
