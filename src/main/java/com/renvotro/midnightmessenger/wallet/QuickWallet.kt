/*
 * Turns raw wallet inputs into display states for the quick-send screen. An Input goes through
 * view to become a View, and easy then reduces that View to a setup phase and a single notice.
 * Both the send state and the result come from the stage string, so a send that is under way
 * outranks sync and balance problems. command builds the JSON send request, while testMoney,
 * backupReminder and canReview are separate checks that read the balance directly.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigInteger
import kotlin.math.floor
import org.json.JSONObject

/** Pure state rules for quick wallet sends. */
object QuickWallet {
    /**
     * 10 × 60 × 1000 = 600,000 ms, the window in which testMoney still reports WAITING.
     */
    const val TEST_MONEY_WAIT_MS = 10 * 60 * 1_000L
    const val SEND_OP = "sendNightLight"

    enum class Send { GETTING_READY, NO_TNIGHT, SPONSOR_OFF, WAIT_FOR_LOFT, BUSY, READY }
    enum class Private { GETTING_READY, READY }
    enum class Result { NONE, WORKING, SENT, CONFIRMED, LOFT_COULD_NOT_PAY, UNCERTAIN, FAILED }
    enum class Balance { GETTING_READY, READY }
    enum class Sponsor { OFF, WAIT, READY }
    enum class Setup { GETTING_READY, FINISHING, READY }
    enum class Notice {
        NONE,
        GETTING_READY,
        NO_MONEY,
        NO_LOFT_FEES,
        LOFT_BUSY,
        SENDING,
        SENT,
        CONFIRMED,
        LOFT_COULD_NOT_PAY,
        UNSURE,
        FAILED,
    }
    enum class TestMoney { BUTTON, WAITING, NOT_YET, MORE }

    /** Maps the sponsor gate state to the wallet's sponsor state. */
    fun sponsor(state: SponsorGate.State): Sponsor = when (state) {
        SponsorGate.State.OFF -> Sponsor.OFF
        SponsorGate.State.READY -> Sponsor.READY
        else -> Sponsor.WAIT
    }

    /**
     * Any non-null stage not listed here counts as WORKING. For example, "done" with confirmed
     * false gives SENT.
     */
    fun result(stage: String?, confirmed: Boolean): Result = when (stage) {
        null -> Result.NONE
        "done" -> if (confirmed) Result.CONFIRMED else Result.SENT
        "sponsorFallback" -> Result.LOFT_COULD_NOT_PAY
        "uncertain" -> Result.UNCERTAIN
        "error" -> Result.FAILED
        else -> Result.WORKING
    }

    /**
     * Balance is READY only when the public side is synced and a balance is known. privatePercent
     * floors the fraction × 100 and caps it at 99. For example, 0.995 gives 99.5, which floors to
     * 99, and 1.0 gives 100, which is clamped to 99. NaN yields null.
     */
    fun view(input: Input): View = View(
        balance = if (input.publicSynced && input.night != null) Balance.READY else Balance.GETTING_READY,
        send = when {
            // This is checked first so that a running send shows BUSY even when sync or balance
            // would block a new one.
            result(input.stage, input.confirmed) == Result.WORKING -> Send.BUSY
            !input.publicSynced || input.night == null -> Send.GETTING_READY
            // A zero or negative balance stops here before the sponsor state is consulted.
            input.night.signum() <= 0 -> Send.NO_TNIGHT
            input.sponsor == Sponsor.OFF -> Send.SPONSOR_OFF
            input.sponsor == Sponsor.WAIT -> Send.WAIT_FOR_LOFT
            else -> Send.READY
        },
        private = if (input.shieldedComplete && input.dustComplete) Private.READY else Private.GETTING_READY,
        // Progress is only shown while private setup is still running.
        privatePercent = if (input.shieldedComplete && input.dustComplete) null else input.privateFraction
            ?.takeIf { !it.isNaN() }
            ?.times(100.0)
            ?.let(::floor)
            ?.toInt()
            ?.coerceIn(0, 99),
        privateAddress = input.shieldedComplete,
        result = result(input.stage, input.confirmed),
    )

    /** Builds the quick-send command; non-positive amounts are rejected. */
    fun command(to: String, amount: BigInteger): JSONObject {
        // Zero or negative amounts throw IllegalArgumentException. The amount is sent as a decimal
        // string.
        require(amount.signum() > 0) { "amount must be positive" }
        return JSONObject().put("op", SEND_OP).put("to", to).put("amount", amount.toString())
    }

    /** True when the operation is the quick-send command. */
    fun isQuickSend(op: String?): Boolean = op == SEND_OP

    /**
     * Setup reports GETTING_READY while the balance is not ready, even if private setup is done.
     */
    fun easy(view: View): Easy {
        val setup = when {
            view.balance == Balance.GETTING_READY -> Setup.GETTING_READY
            view.private == Private.GETTING_READY -> Setup.FINISHING
            else -> Setup.READY
        }
        // Any result other than NONE sets the notice, whatever the send state is.
        val notice = when (view.result) {
            Result.WORKING -> Notice.SENDING
            Result.SENT -> Notice.SENT
            Result.CONFIRMED -> Notice.CONFIRMED
            Result.LOFT_COULD_NOT_PAY -> Notice.LOFT_COULD_NOT_PAY
            Result.UNCERTAIN -> Notice.UNSURE
            Result.FAILED -> Notice.FAILED
            Result.NONE -> when (view.send) {
                Send.GETTING_READY -> Notice.GETTING_READY
                Send.NO_TNIGHT -> Notice.NO_MONEY
                Send.SPONSOR_OFF -> Notice.NO_LOFT_FEES
                Send.WAIT_FOR_LOFT -> Notice.LOFT_BUSY
                Send.BUSY -> Notice.SENDING
                Send.READY -> Notice.NONE
            }
        }
        return Easy(setup, notice)
    }

    /**
     * Any positive balance gives MORE. With waitingSince 1,000, a now of 600,999 is 599,999 ms
     * later and gives WAITING, while a now of 601,000 gives NOT_YET. A now earlier than
     * waitingSince also gives NOT_YET.
     */
    fun testMoney(night: BigInteger?, waitingSince: Long?, now: Long): TestMoney = when {
        night != null && night.signum() > 0 -> TestMoney.MORE
        waitingSince == null -> TestMoney.BUTTON
        now - waitingSince in 0..<TEST_MONEY_WAIT_MS -> TestMoney.WAITING
        else -> TestMoney.NOT_YET
    }

    /**
     * A null or non-positive balance never triggers the reminder.
     */
    fun backupReminder(backedUp: Boolean, night: BigInteger?, dismissed: Boolean): Boolean =
        !backedUp && !dismissed && night != null && night.signum() > 0

    /**
     * A send of exactly the whole balance passes, and a null amount or balance fails.
     */
    fun canReview(view: View, addressOk: Boolean, amount: BigInteger?, night: BigInteger?): Boolean =
        view.send == Send.READY && addressOk && amount != null && night != null &&
            amount.signum() > 0 && amount <= night

    /**
     * privateFraction is read as a fraction that view scales by 100.
     */
    data class Input(
        val publicSynced: Boolean,
        val night: BigInteger?,
        val sponsor: Sponsor,
        val shieldedComplete: Boolean,
        val dustComplete: Boolean,
        val privateFraction: Double?,
        val stage: String?,
        val confirmed: Boolean,
    )

    data class View(
        val balance: Balance,
        val send: Send,
        val private: Private,
        val privatePercent: Int?,
        val privateAddress: Boolean,
        val result: Result,
    )

    data class Easy(val setup: Setup, val notice: Notice)
}
