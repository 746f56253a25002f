/*
 * Returns a launcher that does not open a link at once but stores it and shows a confirmation
 * dialog while one is pending. Confirming clears the pending link and asks the platform URI
 * handler to open it, ignoring any failure. Dismissing or cancelling just clears it.
 */
package de.renbebex.app.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler

@Composable
fun rememberExternalLinkLauncher(): (String) -> Unit {
    val uriHandler = LocalUriHandler.current
    // Remembered across recompositions, and a non-null value is what makes the dialog appear.
    var pendingUrl by remember { mutableStateOf<String?>(null) }

    pendingUrl?.let { url ->
        AlertDialog(
            onDismissRequest = { pendingUrl = null },
            title = { Text("Tracker extern öffnen?") },
            text = {
                Text(
                    text = "Die App-interne Datenschutz-Auswahl gilt nicht für externe " +
                        "Seiten. Informieren Sie sich daher dort bitte separat über den " +
                        "Datenschutz."
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingUrl = null
                        runCatching { uriHandler.openUri(url) }
                    }
                ) {
                    Text("Weiter")
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingUrl = null }) {
                    Text("Abbrechen")
                }
            }
        )
    }

    // Calling the returned lambda only sets the pending URL, so a second call before a choice
    // replaces the first link.
    return { url -> pendingUrl = url }
}
