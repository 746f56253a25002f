package de.renbebex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.renbebex.app.ui.theme.AppThemeMode

private val themeModeLabels = listOf(
    AppThemeMode.SYSTEM to "Wie das System",
    AppThemeMode.LIGHT to "Hell",
    AppThemeMode.DARK to "Dunkel",
)

@Composable
fun SettingsScreen(
    appThemeMode: AppThemeMode,
    updateCheckEnabled: Boolean,
    appVersion: String,
    availableUpdateVersion: String?,
    warningNotificationsEnabled: Boolean,
    notificationPermissionGranted: Boolean,
    onAppThemeModeChange: (AppThemeMode) -> Unit,
    onUpdateCheckEnabledChange: (Boolean) -> Unit,
    onWarningNotificationsEnabledChange: (Boolean) -> Unit,
    onRequestNotificationPermission: () -> Unit,
    onOpenPage: (AppPage) -> Unit,
    onBack: () -> Unit,
) {
    SettingsPage("Einstellungen", null, onBack) {
        SettingsHeading("Design")
        themeModeLabels.forEach { (mode, label) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(selected = mode == appThemeMode, role = Role.RadioButton) { onAppThemeModeChange(mode) }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = mode == appThemeMode, onClick = null)
                Text(label, modifier = Modifier.padding(start = 12.dp))
            }
        }
        SettingsHeading("Warnungen")
        SettingSwitch("Benachrichtigungen bei Warnungen", warningNotificationsEnabled, onWarningNotificationsEnabledChange)
        Text(
            if (notificationPermissionGranted) "Benachrichtigungen sind erlaubt." else "Benachrichtigungen sind nicht erlaubt.",
            style = MaterialTheme.typography.bodyMedium,
        )
        if (!notificationPermissionGranted) {
            Button(onClick = onRequestNotificationPermission, content = AppNavigationSingletons.erlaubnisButtonText)
        }
        SettingsHeading("App")
        SettingSwitch("Automatisch nach Updates suchen", updateCheckEnabled, onUpdateCheckEnabledChange)
        Text("Version $appVersion", style = MaterialTheme.typography.bodyMedium)
        availableUpdateVersion?.let { Text("Neue Version verfügbar: $it", fontWeight = FontWeight.SemiBold) }
        listOf(AppPage.LegalNotice to "Impressum", AppPage.PrivacyPolicy to "Datenschutzerklärung").forEach { (page, label) ->
            Card(onClick = { onOpenPage(page) }, modifier = Modifier.fillMaxWidth()) {
                Text(label, modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

/** A page without data of its own: header without a refresh icon and a scrolling column. */
@Composable
internal fun SettingsPage(title: String, subtitle: String?, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            StationPageHeader(title = title, subtitle = subtitle, isRefreshing = false, onRefresh = null, onBack = onBack)
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = content,
            )
        }
    }
}

@Composable
internal fun SettingsHeading(text: String) {
    Text(text, modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun SettingSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}
