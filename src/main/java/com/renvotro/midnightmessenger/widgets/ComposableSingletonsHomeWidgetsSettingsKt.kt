package com.renvotro.midnightmessenger.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static composable lambdas used by the home widgets settings screen.
object ComposableSingletonsHomeWidgetsSettingsKt {
    /**
     * Row-scoped label, stored once so recompositions reuse the same lambda.
     */
    internal val `lambda$657042548`: @Composable RowScope.() -> Unit = { Text("Done") }

    /**
     * Screen title text.
     */
    internal val `lambda$-192602437`: @Composable () -> Unit = { Text("Home screen widgets") }
}
