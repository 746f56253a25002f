/*
 * Shows the weather warnings for one district as a single screen built from a WarningUiState, with
 * refresh and back handled through callbacks passed in by the caller. The header and the
 * pull-to-refresh box share the same isRefreshing flag and onRefresh action. Below the header, one
 * of four bodies is chosen: a list of warnings, a loading spinner, a full-screen error with retry,
 * or a "no warnings" panel. The warning list starts with an optional status banner and the state
 * map card, then shows one colour-coded card per warning, each ending in a source line from
 * buildSourceText. Both external buttons pass the same details address to the launcher from
 * rememberExternalLinkLauncher.
 */
package de.renbebex.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil3.compose.SubcomposeAsyncImage
import coil3.compose.SubcomposeAsyncImageContent
import de.renbebex.app.data.DwdWarning
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * WarningMapCard loads this fixed image through Coil; it is not filtered by district, so the map
 * always covers the whole state.
 */
private const val DWD_WARNING_MAP_NRW_URL = "https://www.dwd.de/DWD/warnungen/warnapp_gemeinden/json/warnungen_gemeinde_map_nrw.png"
/**
 * Both the map card and every warning card open this same address.
 */
private const val DWD_DETAILS_URL = "https://www.wettergefahren.de"

@Composable
fun WarningScreen(
    uiState: WarningUiState,
    onRefresh: () -> Unit,
    onBack: () -> Unit
) {
    Surface(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The header receives the same isRefreshing and onRefresh as the pull box below, so
            // both refresh controls show the same progress state.
            StationPageHeader(
                title = "Wetterwarnungen",
                subtitle = "Kreis Düren",
                isRefreshing = uiState.isRefreshing,
                onRefresh = onRefresh,
                onBack = onBack
            )
            PullToRefreshBox(
                isRefreshing = uiState.isRefreshing,
                onRefresh = onRefresh,
                modifier = Modifier.fillMaxSize()
            ) {
                // The order of branches matters. Existing warnings win even during a refresh or
                // after an error, so they stay visible. The spinner appears only before the first
                // load. The full error screen appears only when no data was ever generated
                // (generatedAt is null). For example, a failed refresh after a successful load
                // with zero warnings has a non-null generatedAt, so it falls through to
                // NoWarningsContent and shows the error as a banner.
                if (uiState.hasWarnings) {
                    WarningContent(uiState)
                } else if (uiState.isRefreshing && !uiState.hasLoaded) {
                    WarningLoadingState()
                } else if (uiState.errorMessage != null && uiState.generatedAt == null) {
                    WarningErrorState(uiState.errorMessage, onRefresh)
                } else {
                    NoWarningsContent(uiState)
                }
            }
        }
    }
}

@Composable
private fun WarningContent(uiState: WarningUiState) {
    // The bottom padding is larger than the top so the last card clears the navigation bar inset
    // with some room to spare.
    LazyColumn(
        modifier = Modifier.fillMaxSize().navigationBarsPadding(),
        contentPadding = PaddingValues(start = 12.dp, top = 14.dp, end = 12.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The error goes in as the first list item, so a failed refresh is reported without hiding
        // the warnings that are already shown.
        uiState.errorMessage?.let {
            item { WarningStatusBanner(it) }
        }
        // The map is always placed after any banner and before the warnings.
        item { WarningMapCard() }
        // Lazy list keys must be unique, so this relies on no two warnings sharing the same event,
        // start and altitudeEnd. Stable keys let each card keep its identity when a refresh
        // reorders the list.
        items(
            count = uiState.warnings.size,
            key = { index ->
                val warning = uiState.warnings[index]
                "${warning.event}-${warning.start}-${warning.altitudeEnd}"
            }
        ) { index ->
            WarningCard(
                warning = uiState.warnings[index],
                copyright = uiState.copyright,
                generatedAt = uiState.generatedAt
            )
        }
    }
}

@Composable
fun WarningMapCard() {
    // The launcher is remembered here, and the click lambda below is remembered with the launcher
    // as its key. A new lambda is made only when the launcher changes, so the button is not
    // recomposed for a new lambda on each pass.
    val openExternalLink = rememberExternalLinkLauncher()
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f))
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                text = "Warnkarte NRW",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "DWD-Gemeindewarnkarte, alle Warnkriterien",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The subcompose variant lets the loading and error slots be full composables. The
            // fixed aspect ratio sets the height from the width before the image arrives, so the
            // card does not jump when the image loads. The fillMaxSize in each slot fills that
            // reserved box.
            SubcomposeAsyncImage(
                model = DWD_WARNING_MAP_NRW_URL,
                contentDescription = "DWD Warnkarte Nordrhein-Westfalen",
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.73770493f)
                    .clip(RoundedCornerShape(8.dp)),
                loading = {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                },
                success = {
                    SubcomposeAsyncImageContent()
                },
                error = {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("Karte nicht verfügbar", style = MaterialTheme.typography.bodySmall)
                    }
                },
                contentScale = ContentScale.Fit
            )
            Text(
                text = "Quelle: Deutscher Wetterdienst",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            TextButton(
                onClick = remember(openExternalLink) { { openExternalLink(DWD_DETAILS_URL) } },
                modifier = Modifier.align(Alignment.Start)
            ) {
                Text("Details bei DWD öffnen")
            }
        }
    }
}

@Composable
private fun WarningCard(
    warning: DwdWarning,
    copyright: String,
    generatedAt: Long?
) {
    // The palette supplies four colours: header, onHeader, container and onContainer. The header
    // colour is used twice, once for the title strip fill and once for the 2 dp border, so the
    // strip and the outline always match.
    val palette = warningPalette(warning)
    val openExternalLink = rememberExternalLinkLauncher()
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = palette.container),
        border = BorderStroke(2.dp, palette.header)
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = palette.header,
            contentColor = palette.onHeader
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(imageVector = Icons.Rounded.WarningAmber, contentDescription = null)
                Spacer(Modifier.width(10.dp))
                Text(
                    text = warning.headline,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The label appears only for warnings flagged as preliminary, above the headline.
            if (warning.isPreliminary) {
                Text(
                    text = "VORABINFORMATION UNWETTER",
                    style = MaterialTheme.typography.labelLarge,
                    color = palette.onContainer,
                    fontWeight = FontWeight.Bold
                )
            }
            // The headline is repeated here with the region and altitude text, so the body can be
            // read without the coloured strip.
            Text(
                text = "${warning.headline} für ${warning.regionAndAltitude}",
                style = MaterialTheme.typography.titleMedium,
                color = palette.onContainer,
                fontWeight = FontWeight.Bold
            )
            // The start time, end time and duration text come already formatted from DwdWarning;
            // this line only adds "Uhr" and the brackets.
            Text(
                text = "Gültig vom ${warning.formattedStart} Uhr bis ${warning.formattedEnd} Uhr (${warning.durationText})",
                style = MaterialTheme.typography.bodyMedium,
                color = palette.onContainer
            )
            // Blank descriptions are skipped so the column's 14 dp spacing does not leave an empty
            // gap.
            if (warning.formattedDescription.isNotBlank()) {
                Text(
                    text = warning.formattedDescription,
                    style = MaterialTheme.typography.bodyLarge,
                    color = palette.onContainer
                )
            }
            // The instruction is bold to set it apart from the description, and it is likewise
            // skipped when blank.
            if (warning.formattedInstruction.isNotBlank()) {
                Text(
                    text = warning.formattedInstruction,
                    style = MaterialTheme.typography.bodyLarge,
                    color = palette.onContainer,
                    fontWeight = FontWeight.Bold
                )
            }
            TextButton(
                onClick = remember(openExternalLink) { { openExternalLink(DWD_DETAILS_URL) } },
                modifier = Modifier.align(Alignment.Start)
            ) {
                Text("Mehr unter wettergefahren.de")
            }
        }
        // The footer has a fixed grey background and white text regardless of the warning's
        // palette.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF5F6062),
            contentColor = Color.White
        ) {
            Text(
                text = buildSourceText(copyright, generatedAt),
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun NoWarningsContent(uiState: WarningUiState) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Reached when a refresh failed but generatedAt is set, so the banner appears above the
        // green panel instead of the full error screen.
        uiState.errorMessage?.let {
            WarningStatusBanner(it)
            Spacer(Modifier.height(18.dp))
        }
        // The green colours are hard-coded instead of taken from the theme, so the panel looks the
        // same in light and dark themes.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            color = Color(0xFFDDF2DF),
            contentColor = Color(0xFF164A1D)
        ) {
            Column(modifier = Modifier.padding(22.dp)) {
                Text(
                    text = "Keine aktiven Warnungen",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Für Kreis Düren liegen aktuell keine offiziellen DWD-Warnungen vor.",
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
    }
}

@Composable
private fun WarningStatusBanner(message: String) {
    // Shared by the list and the no-warnings panel; it is always full width with fixed amber
    // colours.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(6.dp),
        color = Color(0xFFFFE08A),
        contentColor = Color(0xFF493800)
    ) {
        Text(
            text = message,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
private fun WarningLoadingState() {
    // Shown only while the first load is running and there are no warnings; later refreshes keep
    // the current content and rely on the pull indicator.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

@Composable
private fun WarningErrorState(
    message: String,
    onRetry: () -> Unit
) {
    // Used only when an error exists and no generation time has ever been recorded; its retry
    // button calls the same onRefresh as the pull box.
    Column(
        modifier = Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Warnungen nicht verfügbar",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = message,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(18.dp))
        Button(onClick = onRetry) {
            Text("Erneut versuchen")
        }
    }
}

private fun buildSourceText(copyright: String, generatedAt: Long?): String {
    val cleanCopyright = copyright.replace("Copyright", "©")
    val stamp = generatedAt?.let {
        // A fixed zone makes the stamp show German local time whatever the device's time zone is.
        Instant.ofEpochMilli(it)
            .atZone(ZoneId.of("Europe/Berlin"))
            .format(DateTimeFormatter.ofPattern("dd.MM.yyyy · HH:mm:ss"))
    }
    return stamp?.let { "Datenstand: $it Uhr · $cleanCopyright" }
        ?: "Daten: $cleanCopyright"
}
