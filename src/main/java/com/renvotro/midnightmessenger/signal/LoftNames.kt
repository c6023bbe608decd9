package com.renvotro.midnightmessenger.signal

import android.content.Context

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.CellCodes
import com.renvotro.midnightmessenger.signalpilot.LoftNamesV1
import com.renvotro.midnightmessenger.signalpilot.RelayClient
import com.renvotro.midnightmessenger.signalpilot.SeedPlanner

/**
 * Display names for Loft ids and cell codes.
 */

// The elder loft's cell code in text, optionally preceded by "cell node ".
private val ELDER_IN_TEXT by lazy {
    // The look-arounds reject a match inside a longer code or one carrying a ·NN suffix. The code
    // is escaped so any regex characters in it match literally.
    Regex(
        """(?<![0-9A-Z·])(?:cell node )?${Regex.escape(CellCodes.code(SeedPlanner.DROPLET.id))}(?![0-9A-Z·])"""
    )
}

/**
 * A null status checks only the seed droplet. Otherwise the droplet named in the status also
 * counts.
 */
fun isElderLoft(id: String, status: RelayClient.NetworkStatus? = null): Boolean =
    id == SeedPlanner.DROPLET.id || (status?.droplet?.id?.let { it == id } ?: false)

/** True when [code] is the cell code of the seed droplet. */
fun isElderLoftCode(code: String): Boolean = code == CellCodes.code(SeedPlanner.DROPLET.id)

fun elderLoftName(context: Context?): String =
    cellText(context, R.string.cell_elder_loft, "Elder Loft")

/**
 * Friendly name for a rendered cell code; any `·NN` suffix is ignored.
 */
fun loftFriendlyName(codeLabel: String): String =
    LoftNamesV1.name(codeLabel.substringBefore("·"))

/**
 * Display label for a Loft id; the elder loft gets its own name.
 */
fun loftLabel(
    id: String,
    code: String = CellCodes.code(id),
    status: RelayClient.NetworkStatus? = null,
    context: Context? = null,
): String =
    if (isElderLoft(id, status)) elderLoftName(context)
    else LoftNamesV1.forId(id)

fun loftName(
    id: String,
    code: String = CellCodes.code(id),
    status: RelayClient.NetworkStatus? = null,
    context: Context? = null,
): String {
    // Return early so the elder loft gets its own name, not "Loft" followed by that name.
    if (isElderLoft(id, status)) return elderLoftName(context)

    val label = loftLabel(id, code, status, context)
    return cellText(context, R.string.cell_name, "Loft $label", label)
}

/** Name a Loft from only its cell code. */
fun loftNameForCode(code: String, context: Context? = null): String {
    // The ·NN suffix is stripped first because isElderLoftCode compares the bare code exactly.
    if (isElderLoftCode(code.substringBefore("·"))) return elderLoftName(context)

    // loftFriendlyName drops any ·NN suffix itself.
    val name = loftFriendlyName(code)
    return cellText(context, R.string.cell_name, "Loft $name", name)
}

/**
 * Labels for each distinct id, in first-seen order.
 */
fun loftLabels(
    ids: Collection<String>,
    status: RelayClient.NetworkStatus? = null,
    context: Context? = null,
): Map<String, String> =
    ids.toSet().associateWith { id -> loftLabel(id, status = status, context = context) }

/**
 * Replaces the elder loft's cell code in [text] with its name.
 */
fun withoutElderLoftCode(text: String, context: Context? = null): String {
    val elderCode = CellCodes.code(SeedPlanner.DROPLET.id)
    // Texts without the code skip the regex and the name lookup.
    if (!text.contains(elderCode)) return text
    // The name is escaped so a "$" or "\" in it is inserted literally, not read as a group
    // reference.
    return ELDER_IN_TEXT.replace(text, Regex.escapeReplacement(elderLoftName(context)))
}

// Matches "cell node XXXX·NN" or "Loft XXXX·NN"; group 1 is the code.
private val LOFT_CODE_IN_TEXT = Regex(
    """(?<![0-9A-Za-z·])(?:cell node|Loft) ([0-9A-Z]{4}(?:·[0-9A-Z]{2})?)(?![0-9A-Za-z·])"""
)

/**
 * Replaces cell codes in [text] with Loft names.
 */
fun withLoftNames(text: String, context: Context? = null): String =
    withoutElderLoftCode(
        LOFT_CODE_IN_TEXT.replace(text) { m ->
            Regex.escapeReplacement(loftNameForCode(m.groupValues[1], context))
        },
        context,
    )
