package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R

/** One node in the mesh ring. [label] is the number shown on the ring. */
class MeshCell(
    val id: String,
    val label: String,
    val online: Boolean,
    val home: Boolean,
    val relayed: Boolean,
    val local: Int?,
    val shield: ShieldState? = null,
    val aiHosts: Int = 0,
) {
    /** Display name for this cell: the Elder Loft name when the cell is shielded or its
     *  [id] is an elder loft, otherwise the cell name for [label], with "Loft <label>"
     *  as the fallback text. [context] may be null. */
    fun name(context: Context? = null): String =
        if (shield != null || isElderLoft(id)) elderLoftName(context) else context.cellText(R.string.cell_name, "Loft $label", label)
}
