package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R

// -----------------------------------------------------------------------------------------------
// Shared components
// -----------------------------------------------------------------------------------------------

/** Progress list of the verification flow: finished steps get a check mark, the current one a spinner. */
@Composable
private fun VerifySteps(step: VerifyStep) {
    // Rows render in this order, which should match VerifyStep's declaration order, because "done"
    // is decided by ordinal rather than by position in this list.
    val list = listOf(
        VerifyStep.OPENED to R.string.ver_flow_step_opened,
        VerifyStep.RECEIVED to R.string.ver_flow_step_received,
        VerifyStep.PROVING to R.string.ver_flow_step_proving,
        VerifyStep.CHECKING to R.string.ver_flow_step_checking,
    )
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(stringResource(R.string.ver_flow_title), fontWeight = FontWeight.SemiBold)
            // A step counts as done when its ordinal is below the current step's. If the current
            // step is not one of these four, no row gets a spinner, and every listed step declared
            // before it shows a check mark.
            list.forEach { (s, labelRes) ->
                val done = s.ordinal < step.ordinal
                val current = s == step
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The fixed 20dp slot keeps labels aligned whether the row shows the 16dp
                    // spinner, a check mark or a dot.
                    Box(Modifier.size(20.dp), contentAlignment = Alignment.Center) {
                        if (current) {
                            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        } else if (done) {
                            Text("✓", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                        } else {
                            Text("•", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                    Spacer(Modifier.width(10.dp))
                    val label = stringResource(labelRes)
                    // Done and current labels use the normal text color; only pending ones are
                    // dimmed.
                    Text(
                        text = label,
                        fontWeight = if (current) FontWeight.Medium else FontWeight.Normal,
                        color = if (done || current) MaterialTheme.colorScheme.onSurface
                                else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
