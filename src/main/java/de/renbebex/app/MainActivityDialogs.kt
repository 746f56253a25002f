/*
 * Shows two stateless Compose alert dialogs with German text, each driven only by caller-supplied
 * callbacks. The caller decides when each dialog is on screen and must hide it again. In both
 * dialogs, the "Später" button and any dismiss request (back press or tapping outside) call the
 * same onDismiss, so the caller cannot tell them apart.
 */
package de.renbebex.app

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun UpdateAvailableDialog(
    version: String,
    onOpenUpdate: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Update verfügbar") },
        text = {
            Text(
                text = "Es gibt eine neue Version: $version.",
                style = MaterialTheme.typography.bodyMedium,
            )
        },
        confirmButton = {
            TextButton(onClick = onOpenUpdate) {
                // Only calls onOpenUpdate; the dialog does not close itself.
                Text("Zum Download")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Später")
            }
        },
    )
}

@Composable
internal fun WarningNotificationIntroDialog(
    onEnable: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This dialog never requests the permission itself; onEnable must start the POST_NOTIFICATIONS
    // request that the text announces.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Neu: Unwetterwarnungen") },
        text = {
            Text(
                text = "Die App kann bei neuen amtlichen Warnungen für Orte in deinen Listen " +
                    "eine Benachrichtigung anzeigen – aber nur, wenn du das erlaubst.\n\n" +
                    "Als nächstes fragt dich Android, ob Benachrichtigungen gezeigt werden " +
                    "dürfen (POST_NOTIFICATIONS). Nur mit Zustimmung zeigt die App diese " +
                    "Benachrichtigungen; die Berechtigung lässt sich jederzeit in den " +
                    "Android-Einstellungen ändern oder widerrufen.\n\n" +
                    "„Später“ schiebt den Hinweis nur auf – ohne Systemdialog.",
                style = MaterialTheme.typography.bodyMedium,
            )
        },
        confirmButton = {
            TextButton(onClick = onEnable) {
                Text("Warnungen einschalten")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // The text promises that this button only postpones the hint, with no system
                // dialog, so onDismiss must not start the permission request.
                Text("Später")
            }
        },
    )
}
