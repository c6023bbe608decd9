/*
 * Jumps the held ScrollState to offset zero; callers need a coroutine, since scrollTo suspends.
 */
package com.renvotro.midnightmessenger.wallet

import androidx.compose.foundation.ScrollState

class CardanoWalletSetupScrollToTop(private val scroll: ScrollState) {
    suspend operator fun invoke() {
        scroll.scrollTo(0)
    }
}
