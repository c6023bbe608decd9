package com.renvotro.midnightmessenger.wallet

import com.renvotro.midnightmessenger.signalpilot.ChatPayload
import java.math.BigDecimal
import java.math.BigInteger

/**
 * The pure decisions behind tap-to-pay in chat — what's offered, what's sendable,
 * how an amount reads. Kept pure so every rule lives in one place the UI only asks.
 */
object ChatMoney {

    /** What a chat payment is denominated in: NIGHT, or the test dollar custom asset. */
    enum class Asset { NIGHT, TEST_DOLLAR }

    /** Whether a payment is public on chain or private between the two wallets.
     *  NIGHT only offers PUBLIC; the test dollar offers either. */
    enum class Privacy { PRIVATE, PUBLIC }

    /** The test dollar's smallest-unit scale (6 decimals — `tUSD-MS`). */
    const val DECIMALS = 6

    /** One asset the picker offers, with why it is off if it is. */
    data class AssetOption(val asset: Asset, val disabled: Disabled?) {
        val enabled: Boolean get() = disabled == null
        /** The privacy choices this asset offers — NIGHT is always public; the
         *  test dollar offers private and public. */
        val privacyChoices: List<Privacy>
            get() = if (asset == Asset.NIGHT) listOf(Privacy.PUBLIC) else listOf(Privacy.PRIVATE, Privacy.PUBLIC)
        /** The privacy selected when this asset opens: the first choice it offers. */
        val defaultPrivacy: Privacy get() = privacyChoices.first()
    }

    /** Why an offered-but-unavailable asset is off — shown against it in the picker. */
    enum class Disabled { NOT_DEPLOYED, NEEDS_WALLET }

    /**
     * The assets to offer for one conversation. NIGHT always first and enabled.
     * The test dollar is off as [Disabled.NOT_DEPLOYED] when it isn't deployed,
     * else as [Disabled.NEEDS_WALLET] off a wallet build.
     */
    fun assets(testDollarDeployed: Boolean, walletBuild: Boolean = true): List<AssetOption> = listOf(
        AssetOption(Asset.NIGHT, null),
        AssetOption(Asset.TEST_DOLLAR, when {
            // NOT_DEPLOYED is checked first, so an undeployed token reports that even off a wallet
            // build.
            !testDollarDeployed -> Disabled.NOT_DEPLOYED
            !walletBuild -> Disabled.NEEDS_WALLET
            else -> null
        }),
    )

    /**
     * Resolve the chosen asset and privacy to a [ChatPayload.PayAsset] naming the
     * token to move, or null for NIGHT. Null too for a test dollar without a token
     * id or whose id didn't parse.
     */
    fun payAsset(asset: Asset, privacy: Privacy, tokenId: String?): ChatPayload.PayAsset? {
        // Null stands for NIGHT's native transfer, whatever the privacy.
        if (asset != Asset.TEST_DOLLAR) return null
        val token = tokenId ?: return null
        val p = if (privacy == Privacy.PRIVATE) ChatPayload.PayPrivacy.PRIVATE else ChatPayload.PayPrivacy.PUBLIC
        // If building the PayAsset throws, the result is null, the same as having no token id.
        return runCatching { ChatPayload.PayAsset(token, p) }.getOrNull()
    }

    /**
     * Pick the address a send/request is aimed at — the first candidate, trimmed,
     * that fits the asset about to be moved (the test address shape for NIGHT).
     * Null when none fit.
     */
    fun pickAddress(payAsset: ChatPayload.PayAsset?, candidates: List<String?>): String? =
        candidates.firstNotNullOfOrNull { raw ->
            val a = raw?.trim() ?: return@firstNotNullOfOrNull null
            // With no custom asset, the NIGHT address shape is the test. The trimmed address is
            // what gets returned.
            if ((payAsset?.fits(a) ?: ChatPayload.TEST_ADDRESS.matches(a))) a else null
        }

    /**
     * What a request is actually payable with in this build: NIGHT when it names no
     * asset; the test dollar only on a wallet build AND when the request matches
     * [tokenId] on [network]. Anything else is [Payable.NOT_HERE]; never paid as
     * the wrong token.
     */
    fun payable(asset: ChatPayload.PayAsset?, tokenId: String?, network: String, walletBuild: Boolean): Payable =
        when {
            asset == null -> Payable.NIGHT
            // The wallet-build test comes first, so off a wallet build the token is never matched.
            walletBuild && asset.matches(tokenId, network) -> Payable.TEST_DOLLAR
            else -> Payable.NOT_HERE
        }

    enum class Payable { NIGHT, TEST_DOLLAR, NOT_HERE }

    /** Where a new payment starts: which asset, and the privacy when it is already
     *  set; null leaves the privacy to be chosen. */
    data class Start(val asset: Asset, val privacy: Privacy?)

    /** The asset a payment opens on — the first enabled one, NIGHT by default. */
    fun defaultAsset(options: List<AssetOption>): Asset =
        options.firstOrNull { it.enabled }?.asset ?: Asset.NIGHT

    /** Whether SOME enabled asset offers [privacy]. */
    fun privacyAvailable(privacy: Privacy, options: List<AssetOption>): Boolean =
        options.any { it.enabled && privacy in it.privacyChoices }

    /**
     * The asset a [privacy] choice lands on: [current] when it is enabled and
     * already offers it, else the first enabled asset that does. Null only when
     * nothing offers the privacy at all.
     */
    fun assetFor(privacy: Privacy, current: Asset, options: List<AssetOption>): Asset? {
        val options2 = options.filter { it.enabled && privacy in it.privacyChoices }
        // The current asset wins when it qualifies. Otherwise the first qualifying asset in list
        // order is used.
        return (options2.firstOrNull { it.asset == current } ?: options2.firstOrNull())?.asset
    }

    /**
     * Whether the picker may STAY on [option] once [privacy] is set. Null privacy
     * leaves only the enabled rule standing.
     */
    fun assetAllowed(option: AssetOption, privacy: Privacy?): Boolean =
        option.enabled && (privacy == null || privacy in option.privacyChoices)

    /**
     * Open a new payment from the settings choice and the enabled assets. Always-
     * private LOCKS the privacy at private on an asset that offers it; where none
     * does, the privacy is left open. [PrivacyDefault.ASK] leaves it open.
     * [PrivacyDefault.PUBLIC] starts public, on NIGHT when it offers public, else
     * on the first enabled asset that does.
     */
    fun start(default: PrivacyDefault, options: List<AssetOption>): Start = when (default) {
        // With NIGHT first and public-only, this moves to the test dollar when it is enabled. If
        // nothing offers private, the privacy stays open instead of falling back to public.
        PrivacyDefault.ALWAYS_PRIVATE ->
            assetFor(Privacy.PRIVATE, defaultAsset(options), options)?.let { Start(it, Privacy.PRIVATE) }
                ?: Start(defaultAsset(options), null)
        PrivacyDefault.ASK -> Start(defaultAsset(options), null)
        // If no enabled asset offers public, this still starts on the default asset with PUBLIC
        // set.
        PrivacyDefault.PUBLIC ->
            Start(assetFor(Privacy.PUBLIC, Asset.NIGHT, options) ?: defaultAsset(options), Privacy.PUBLIC)
    }

    /**
     * Like [plan], but blocked with [Why.CHOOSE_PRIVACY] until a privacy is chosen.
     */
    fun planFor(
        choice: Privacy?, mode: Mode, asset: AssetOption, amountText: String,
        noteText: String, peerAddress: String?, ownAddress: String?,
        balanceUnits: BigInteger? = null,
        addressPattern: Regex = ChatPayload.TEST_ADDRESS,
        tokenId: String? = null,
    ): Plan {
        // A missing privacy choice is reported before any asset, amount or address problem.
        if (choice == null) return Plan.Blocked(Why.CHOOSE_PRIVACY)
        return plan(mode, asset, amountText, noteText, peerAddress, ownAddress,
            balanceUnits, addressPattern, choice, tokenId)
    }

    /** Why a set of parts can't become a plan. */
    enum class Why { ASSET_UNAVAILABLE, BAD_AMOUNT, NO_OWN_ADDRESS, CHOOSE_PRIVACY }

    /** What to do with a parsed amount. [Any] = blank. */
    sealed interface AmountCheck {
        data object Any : AmountCheck
        data object Invalid : AmountCheck
        /** More than the wallet holds (send only). */
        data object TooMuch : AmountCheck
        data class Ok(val units: BigInteger) : AmountCheck
    }

    /** Longest note kept, and the preset amounts offered. */
    const val NOTE_MAX = 200
    /**
     * Each preset passes checkAmount; "1" is 1000000 units.
     */
    val PRESETS: List<String> = listOf("1", "5", "10", "25")

    /** NIGHT balance text; null for other assets or an unknown balance. */
    fun balanceText(asset: Asset, balanceUnits: BigInteger?): String? =
        if (asset == Asset.NIGHT && balanceUnits != null) "${format(balanceUnits)} tNIGHT" else null

    fun symbol(asset: Asset): String = if (asset == Asset.NIGHT) "tNIGHT" else "tUSD-MS"
    /**
     * Trimming again after the cut drops spaces left at the 200-character edge. A note that is
     * blank after trimming becomes null.
     */
    fun cleanNote(text: String): String? = text.trim().take(NOTE_MAX).trim().ifEmpty { null }

    /** Decimal text with up to [DECIMALS] places in, exact protocol units out. */
    fun checkAmount(text: String, mode: Mode, balanceUnits: BigInteger? = null): AmountCheck {
        val t = text.trim()
        // A blank amount is not an error. It leaves the amount to be entered later, and plan
        // accepts it with null units.
        if (t.isEmpty()) return AmountCheck.Any
        // Up to nine whole digits and up to six decimals, with no sign, exponent or bare leading
        // point. "1.5" becomes 1500000 units; the largest accepted text, "999999999.999999",
        // becomes 999999999999999.
        if (!Regex("^[0-9]{1,9}(\\.[0-9]{1,$DECIMALS})?$").matches(t)) return AmountCheck.Invalid
        // The regex caps the decimals at DECIMALS, so shifting the point by DECIMALS always leaves
        // a whole number: "0.000001" gives 1 unit. Any failure still reads as Invalid rather than
        // throwing.
        val units = runCatching { BigDecimal(t).movePointRight(DECIMALS).toBigIntegerExact() }
            .getOrNull() ?: return AmountCheck.Invalid
        // "0" and "0.000000" pass the regex but move nothing, so they are rejected here.
        if (units <= BigInteger.ZERO) return AmountCheck.Invalid
        // The units must also fit the payload's own AMOUNT shape, so a checked amount can be
        // written into a request as is.
        if (!ChatPayload.AMOUNT.matches(units.toString())) return AmountCheck.Invalid
        // The balance cap applies to SEND only, and only when the balance is known. Requested
        // amounts are never capped.
        if (mode == Mode.SEND && balanceUnits != null && units > balanceUnits) {
            return AmountCheck.TooMuch
        }
        return AmountCheck.Ok(units)
    }

    /**
     * Whether [checkAmount]'s answer lets a plan go ahead: a blank amount or a
     * valid one.
     */
    fun amountAccepted(check: AmountCheck): Boolean =
        check is AmountCheck.Any || check is AmountCheck.Ok

    /** Format units for display. */
    fun format(units: BigInteger): String = TestDollar.format(units)

    /**
     * Decide what the payment review may do, PURELY — no sheet opened, no item
     * added. [ownAddress] is our own address; [peerAddress] the peer's.
     *
     *   - SEND to a peer address that fits the asset → [Plan.ReviewInWallet].
     *   - SEND with no fitting peer address → [Plan.AskForAddress]; the amount is
     *     kept only for NIGHT.
     *   - REQUEST to our own address that fits → [Plan.SendRequest].
     *   - REQUEST with no fitting own address is blocked.
     */
    fun plan(
        mode: Mode, asset: AssetOption, amountText: String, noteText: String,
        peerAddress: String?, ownAddress: String?,
        balanceUnits: BigInteger? = null,
        /** The address shape checked when no custom asset is moved. */
        addressPattern: Regex = ChatPayload.TEST_ADDRESS,
        /** How funds will travel; the asset's first choice by default. */
        privacy: Privacy = asset.defaultPrivacy,
        /** The test dollar's token id; null when it isn't known. */
        tokenId: String? = null,
    ): Plan {
        // an asset that is off or doesn't offer this privacy can't pay
        if (!asset.enabled || privacy !in asset.privacyChoices) return Plan.Blocked(Why.ASSET_UNAVAILABLE)
        val payAsset = payAsset(asset.asset, privacy, tokenId)
        // a custom asset that didn't resolve to a token would move the WRONG asset
        // (a NIGHT transfer). Never send on a guess — leave composing blocked.
        if (asset.asset == Asset.TEST_DOLLAR && payAsset == null) return Plan.Blocked(Why.ASSET_UNAVAILABLE)
        val check = checkAmount(amountText, mode, balanceUnits)
        if (!amountAccepted(check)) return Plan.Blocked(Why.BAD_AMOUNT)
        // The units are null for a blank amount.
        val units = (check as? AmountCheck.Ok)?.units
        val note = cleanNote(noteText)
        // the trimmed address when it fits the asset being moved
        fun fits(address: String?): String? =
            address?.trim()?.takeIf { if (payAsset == null) addressPattern.matches(it) else payAsset.fits(it) }

        return when (mode) {
            Mode.SEND -> fits(peerAddress)?.let { Plan.ReviewInWallet(it, units, note, payAsset) }
                ?: Plan.AskForAddress(units.takeIf { payAsset == null }, note, payAsset)
            // A request has no ask-for-address path. Without a fitting own address it is blocked.
            Mode.REQUEST -> fits(ownAddress)?.let { Plan.SendRequest(it, units, note, payAsset) }
                ?: Plan.Blocked(Why.NO_OWN_ADDRESS)
        }
    }

    /** The payment request payload for a [Plan.SendRequest]. */
    fun requestPayload(plan: Plan.SendRequest, sentAt: Long, expires: Int? = null): ChatPayload.PaymentRequest =
        ChatPayload.PaymentRequest(plan.ownAddress, plan.units?.toString(), sentAt, expires, plan.payAsset)

    /** Whether chat sends money or requests it. */
    enum class Mode { SEND, REQUEST }

    sealed interface Plan {
        /** Open the wallet's payment review for a send to [address]. [payAsset] is
         *  the custom-asset spec, null for NIGHT's native transfer. */
        data class ReviewInWallet(
            val address: String,
            /** Pre-fill; null leaves the amount blank. */
            val units: BigInteger?,
            val note: String?,
            val payAsset: ChatPayload.PayAsset? = null,
        ) : Plan

        /** No fitting peer address is known: ask for one. */
        data class AskForAddress(
            val units: BigInteger?,
            val note: String?,
            /** Threaded through so the ask names what's being asked for. */
            val payAsset: ChatPayload.PayAsset? = null,
        ) : Plan

        /** Send a payment request to be paid to [ownAddress]. [units] null = the
         *  payer enters it. */
        data class SendRequest(
            val ownAddress: String,
            val units: BigInteger?,
            val note: String?,
            val payAsset: ChatPayload.PayAsset? = null,
        ) : Plan

        /** Why this can't be done, said against the button that is off. */
        data class Blocked(val why: Why) : Plan
    }

    /** The privacy-default setting's values. [wire] is the persisted token. */
    enum class PrivacyDefault(val wire: String) {
        ALWAYS_PRIVATE("private"),
        ASK("ask"),
        PUBLIC("public");

        companion object {
            /** Fail closed: a missing or unknown token reads as `private`. */
            fun parse(value: String?): PrivacyDefault =
                entries.firstOrNull { it.wire == value } ?: ALWAYS_PRIVATE
        }
    }
}
