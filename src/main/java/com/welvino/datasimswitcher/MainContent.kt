/*
 * Holds composable lambdas for the main UI: a full-size surface that hosts MainScreen, and a row
 * that shows root-access state. The row lambda has an AnimatedContentScope receiver, so it fits as
 * the content of an AnimatedContent keyed on a RootStatus.
 */
package com.welvino.datasimswitcher

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object MainContent {
    internal val mainScreen: @Composable () -> Unit = { MainScreen() }

    /**
     * Fills the screen with the theme background and uses mainScreen as the Surface content.
     */
    internal val surface: @Composable () -> Unit = { Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background, content = mainScreen) }

    internal val rootStatusRow: @Composable AnimatedContentScope.(RootStatus) -> Unit = { status ->
        val (icon, label, color) = when (status) {
            // Each status gets one icon, label and colour, and the label and icon share that
            // colour. Because the when is used as a value, every status needs its own branch here.
            RootStatus.Checking -> Triple(
                Icons.Rounded.Info,
                "Checking root access…",
                MaterialTheme.colorScheme.onSurfaceVariant,
            )
            RootStatus.Granted -> Triple(Icons.Rounded.CheckCircle, "Root access granted", MaterialTheme.colorScheme.primary)
            RootStatus.Denied -> Triple(Icons.Rounded.Warning, "Root access denied", MaterialTheme.colorScheme.error)
        }

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // While checking, an 18dp spinner replaces the icon, so the Info icon chosen above is
            // never drawn.
            if (status == RootStatus.Checking) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = color, strokeWidth = 2.dp)
            } else {
                // The text beside it carries the meaning, so the icon has no content description.
                Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = color)
            }
            Text(text = label, color = color, style = MaterialTheme.typography.titleMedium)
        }
    }
}
