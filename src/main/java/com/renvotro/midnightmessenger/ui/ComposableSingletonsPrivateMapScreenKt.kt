/*
 * Holds the fixed content for the private map screen: icons, button labels, dialog titles and a
 * credits list, each kept once as a composable lambda in one object. Callers read these fields and
 * get the same lambda instance every time unless a var is reassigned. Fields typed RowScope.() ->
 * Unit can only run where a RowScope receiver exists, such as a button's content slot. Plain () ->
 * Unit fields fit icon, title or body slots. No lambda takes parameters, so calls can happen in
 * any order; the only state is the scroll state remembered inside lambda-25.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the private map screen.
internal object ComposableSingletonsPrivateMapScreenKt {

    /**
     * A non-null content description lets accessibility services announce this icon-only content
     * as "Back".
     */
    var `lambda-1`: @Composable () -> Unit = @Composable {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }

    var `lambda-2`: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.People, "Who\u2019s on the map")
    }

    /**
     * The RowScope receiver places the icon, a 6 dp gap and the label side by side. The icon's
     * description is null, so assistive tools read only the adjacent "Sharing off" text.
     */
    var `lambda-3`: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            modifier = Modifier.size(18.dp),
            imageVector = Icons.Default.VisibilityOff,
            contentDescription = null
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Sharing off")
    }

    var `lambda-4`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Load online map")
    }

    var `lambda-5`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Your location choices")
    }

    var `lambda-6`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Retry map")
    }

    var `lambda-7`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Stop")
    }

    var `lambda-8`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Phone location settings")
    }

    var `lambda-9`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "OpenFreeMap · \u00A9 OpenMapTiles · \u00A9 OpenStreetMap",
            style = MaterialTheme.typography.labelSmall
        )
    }

    var `lambda-10`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Close")
    }

    var `lambda-11`: @Composable () -> Unit = @Composable {
        Text(text = "Communities on the map")
    }

    var `lambda-12`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "OK")
    }

    /**
     * Same text as lambda-16 and lambda-23, but a separate instance, so editing one "Done" label
     * leaves the others unchanged.
     */
    var `lambda-13`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Done")
    }

    var `lambda-14`: @Composable () -> Unit = @Composable {
        Text(text = "Map appearance")
    }

    var `lambda-15`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Sharing choices")
    }

    var `lambda-16`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Done")
    }

    var `lambda-17`: @Composable () -> Unit = @Composable {
        Text(text = "Who\u2019s on the map")
    }

    /**
     * The Box centers the icon within whatever size the caller gives it. The white tint is fixed,
     * so contrast depends on what the caller draws behind it.
     */
    var `lambda-18`: @Composable () -> Unit = @Composable {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Default.Person,
                contentDescription = null,
                tint = Color.White
            )
        }
    }

    var `lambda-19`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Find me on the map")
    }

    var `lambda-20`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Got it")
    }

    var `lambda-21`: @Composable () -> Unit = @Composable {
        Text(text = "Your location, your choice")
    }

    var `lambda-22`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Close online map")
    }

    var `lambda-23`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Done")
    }

    var `lambda-24`: @Composable () -> Unit = @Composable {
        Text(text = "Map credits")
    }

    /**
     * The scroll state is remembered at this call site and kept across recompositions, so the four
     * entries stay reachable when the container is shorter than the list.
     */
    var `lambda-25`: @Composable () -> Unit = @Composable {
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            // Each MapExternalLink call receives a display label first and an address second.
            MapExternalLink("OpenFreeMap", "https://openfreemap.org/")
            MapExternalLink("\u00A9 OpenMapTiles", "https://openmaptiles.org/")
            MapExternalLink("\u00A9 OpenStreetMap contributors", "https://www.openstreetmap.org/copyright")
            MapExternalLink("MapLibre Native", "https://maplibre.org/")
        }
    }

    /**
     * The non-null description lets the icon-only zoom control be announced; lambda-27 below does
     * the same for zooming out.
     */
    var `lambda-26`: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Add, "Zoom in")
    }

    var `lambda-27`: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Remove, "Zoom out")
    }
}
