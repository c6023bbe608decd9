package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R

/** The words a read-receipts choice stands for. A null choice means "use the default", and the
 * default is named together with its current state. */
object ReadReceiptsWords {
    /** Label for a choice's value: on, off, or the default with its state. */
    fun value(choice: Boolean?, defaultOn: Boolean): Int =
        when {
            // The explicit comparisons are needed because choice is Boolean?. A null choice falls
            // through to the default branches.
            choice == true -> R.string.state_on
            choice == false -> R.string.state_off
            // Reached only when choice is null.
            defaultOn -> R.string.rrc_value_default_on
            else -> R.string.rrc_value_default_off
        }

    /** Label for one conversation's own option, where "default" is named outright. */
    fun option(choice: Boolean?, defaultOn: Boolean): Int =
        when {
            choice == true -> R.string.rrc_on_here
            choice == false -> R.string.rrc_off_here
            defaultOn -> R.string.rrc_use_default_on
            else -> R.string.rrc_use_default_off
        }
}
