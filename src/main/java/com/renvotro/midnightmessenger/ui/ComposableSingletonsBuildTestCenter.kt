/*
 * Holds fixed composable text labels as lambdas stored once in an object, so callers pass the same
 * instance on each recomposition instead of building a new one. Labels with a RowScope receiver
 * fit row content slots.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsBuildTestCenterKt {
    internal val `lambda$-1226395268`: @Composable() (RowScope.() -> Unit) = {
        Text("Done")
    }

    internal val `lambda$878437781`: @Composable() (() -> Unit) = {
        Text("Test this build")
    }

    internal val `lambda$1434188080`: @Composable() (RowScope.() -> Unit) = {
        Text("Cancel")
    }

    internal val `lambda$712476953`: @Composable() (RowScope.() -> Unit) = {
        Text("Clear")
    }

    internal val `lambda$-837584917`: @Composable() (RowScope.() -> Unit) = {
        Text("Clear SMS Health")
    }

    /**
     * Passed and Issue take no receiver, so they suit plain composable slots rather than row
     * slots.
     */
    internal val `lambda$1245455869`: @Composable() (() -> Unit) = {
        Text("Passed")
    }

    internal val `lambda$2094579252`: @Composable() (() -> Unit) = {
        Text("Issue")
    }
}
