/*
 * Shows the dust menu: a back row and two entries that open the live values page and the forecast
 * page through onOpenPage. The screen holds no state and loads nothing; each entry only reports
 * which AppPage was chosen.
 */
package de.renbebex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * onBack and onOpenPage are only passed on; navigation itself happens in the caller.
 */
@Composable
fun DustValuesScreen(
    onOpenPage: (AppPage) -> Unit,
    onBack: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize()) {
        // statusBarsPadding on this column keeps the back row below the status bar.
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // A menu has nothing to reload, so it has a plain back row instead of StationPageHeader.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(4.dp)) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Zurück")
                }
                Text("Feinstaub", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            }
            // Entries appear top to bottom in call order, 10 dp apart.
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                DustMenuEntry("Feinstaub-Messwerte", AppNavigationSingletons.airIcon2) { onOpenPage(AppPage.DustLiveValues) }
                DustMenuEntry("Feinstaub-Vorhersage", AppNavigationSingletons.airIcon3) { onOpenPage(AppPage.DustForecasts) }
            }
        }
    }
}

/**
 * Surface's onClick makes the whole tinted card the tap target, not only the text. The icon slot
 * is invoked before the label, so it sits at the start of the row.
 */
@Composable
private fun DustMenuEntry(label: String, icon: @Composable () -> Unit, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            icon()
            Text(label, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        }
    }
}
