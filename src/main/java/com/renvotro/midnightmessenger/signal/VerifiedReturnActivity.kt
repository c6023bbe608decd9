package com.renvotro.midnightmessenger.signal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.renvotro.midnightmessenger.MainActivity

// Opened by the verified-return link; it only records the return and brings
// the app back to the "you" section, then finishes.
class VerifiedReturnActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        // Only a fresh launch acts; a recreated activity would replay the same link.
        if (savedInstanceState == null &&
            intent?.action == Intent.ACTION_VIEW &&
            VerificationLinks.isVerifiedReturn(intent.dataString)
        ) {
            // The return is recorded before the app is opened, so it still counts if that launch
            // fails.
            VerificationSignals.markReturned()
            // A failed launch is swallowed so finish() is still reached.
            runCatching {
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
                // stacking a new one.
                startActivity(
                    Intent(this, MainActivity::class.java)
                        .setAction("com.renvotro.midnightmessenger.OPEN_SECTION")
                        .putExtra("section", "you")
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP,
                        ),
                )
            }
        }
        // This runs in every case, so the screen never stays open.
        finish()
    }
}
