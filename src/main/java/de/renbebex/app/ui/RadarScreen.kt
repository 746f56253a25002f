/*
 * Shows a precipitation radar image with a live station status card, a color legend and an
 * explanatory text, and keeps all of them refreshed. RadarScreen owns two pieces of state: a
 * timestamp token that keys the image request, and a flag that drives the refresh spinners. A
 * manual refresh (header button or pull gesture) sets both and asks the caller to reload weather
 * data, while a background loop renews the token and reloads data every ten minutes without
 * showing a spinner. RadarContent rebuilds its image request only when the token changes and
 * shares that request with the fullscreen dialog.
 */
package de.renbebex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.SubcomposeAsyncImage
import coil3.compose.SubcomposeAsyncImageContent
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import de.renbebex.app.data.WeatherReading
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.delay

private const val RADAR_IMAGE_URL =
    "https://www.radar-station.example/Menue/Wetterradar/Bilder/HX/Kreis_Radar/radar_standort_radius.png"

/**
 * Evaluates to 600,000 ms; the final Long literal makes the product a Long, as delay expects.
 */
private const val RADAR_REFRESH_INTERVAL_MS = 10 * 60 * 1000L

@Composable
fun RadarScreen(
    weatherUiState: WeatherUiState,
    onRefreshWeather: () -> Unit,
    onBack: () -> Unit
) {
    // Starts at the current time so the first image request already carries a token; a new value
    // is what makes RadarContent build a new request.
    var refreshToken by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var isRefreshing by remember { mutableStateOf(false) }

    // Sets isRefreshing before changing the token, so the effect keyed on refreshToken sees the
    // flag when it restarts and can clear it later.
    val refreshAll = {
        isRefreshing = true
        refreshToken = System.currentTimeMillis()
        onRefreshWeather()
    }

    // Runs once when the screen enters composition, so station data is requested on arrival
    // without changing the token or showing a spinner.
    LaunchedEffect(Unit) {
        onRefreshWeather()
    }

    // Restarts on every token change. Changes made by the periodic loop leave isRefreshing false
    // and return at once. After a manual refresh the spinner is cleared after a fixed 800 ms,
    // whether or not the weather reload has finished.
    LaunchedEffect(refreshToken) {
        if (!isRefreshing) return@LaunchedEffect
        delay(800)
        isRefreshing = false
    }

    // Periodically reload the radar image and the station data
    LaunchedEffect(Unit) {
        // Cancelled together with the composition because it is keyed on Unit; the first periodic
        // reload comes one full interval after the screen opens, and it never sets isRefreshing.
        while (true) {
            delay(RADAR_REFRESH_INTERVAL_MS)
            refreshToken = System.currentTimeMillis()
            onRefreshWeather()
        }
    }

    Surface(
        modifier = Modifier.fillMaxSize()
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
        ) {
            // The header button and the pull gesture below both use refreshAll and the same
            // isRefreshing flag, so either one drives both indicators.
            StationPageHeader(
                title = "Wetterradar",
                headerNote = "Radius 100 km · Standort Gevenich",
                isRefreshing = isRefreshing,
                onRefresh = refreshAll,
                onBack = onBack
            )

            // The pull indicator stays visible while isRefreshing is true, which covers the 800 ms
            // set by the effect above.
            PullToRefreshBox(
                isRefreshing = isRefreshing,
                onRefresh = refreshAll,
                modifier = Modifier.fillMaxSize()
            ) {
                RadarContent(
                    refreshToken = refreshToken,
                    weatherUiState = weatherUiState,
                    onRefresh = refreshAll
                )
            }
        }
    }
}

/**
 * The refresh that RadarScreenRefresh1..3 pass their captured state to; same steps as refreshAll.
 */
internal fun refreshRadar(
    onRefreshWeather: (() -> Unit)?,
    isRefreshing: MutableState<Boolean>,
    refreshToken: MutableLongState
) {
    // Same order as refreshAll: the flag is raised before the token changes, and the weather
    // callback may be null, in which case only the image is reloaded.
    isRefreshing.value = true
    refreshToken.longValue = System.currentTimeMillis()
    onRefreshWeather?.invoke()
}

@Composable
private fun RadarContent(
    refreshToken: Long,
    weatherUiState: WeatherUiState,
    onRefresh: () -> Unit
) {
    var showFullscreen by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // The refresh token in the query bypasses any caching between reloads
    val radarRequest = remember(refreshToken) {
        ImageRequest.Builder(context)
            .data("$RADAR_IMAGE_URL?refresh=$refreshToken")
            .memoryCachePolicy(CachePolicy.DISABLED)
            .diskCachePolicy(CachePolicy.DISABLED)
            .build()
    }

    // The list content is built in this order: intro text, image, station status, legend, info
    // text.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(start = 8.dp, end = 8.dp, top = 12.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Text(
                text = "Die Radarkarte zeigt Niederschlag im Umkreis von 100 km um Gevenich. Antippen öffnet eine größere Ansicht.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        item {
            // The white backing keeps the image area and the black error text readable under any
            // theme.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(6.dp))
            ) {
                // The loading and error placeholders use aspectRatio(0.76f), so a 380 dp wide list
                // gets a box about 500 dp tall before the image arrives. This limits layout jumps.
                SubcomposeAsyncImage(
                    model = radarRequest,
                    contentDescription = "Wetterradar im Radius von 100 Kilometern",
                    contentScale = ContentScale.FillWidth,
                    loading = {
                        Box(
                            modifier = Modifier.fillMaxWidth().aspectRatio(0.76f),
                            contentAlignment = Alignment.Center
                        ) { CircularProgressIndicator() }
                    },
                    success = {
                        SubcomposeAsyncImageContent()
                    },
                    error = {
                        Box(
                            modifier = Modifier.fillMaxWidth().aspectRatio(0.76f),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "Radarbild derzeit nicht erreichbar",
                                color = Color.Black,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showFullscreen = true }
                )

                // This button and the image's own click handler both open the same fullscreen
                // dialog.
                Surface(
                    modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp),
                    shape = RoundedCornerShape(6.dp),
                    color = Color.Black.copy(alpha = 0.66f),
                    contentColor = Color.White
                ) {
                    IconButton(onClick = { showFullscreen = true }) {
                        Icon(Icons.Rounded.Fullscreen, contentDescription = "Wetterradar vergrößern")
                    }
                }
            }
        }

        item {
            // When reading is null the card shows a neutral placeholder instead of a status.
            RadarStationStatusCard(
                reading = weatherUiState.reading,
                isFromCache = weatherUiState.isFromCache
            )
        }

        item {
            RadarLegendCard()
        }

        item {
            Text(
                text = RADAR_INFO_TEXT,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    // Receives the same request object, so the dialog shows the image for the current token;
    // onRefresh lets the user trigger a full refresh from the dialog as well.
    if (showFullscreen) {
        FullscreenImageDialog(
            title = "Wetterradar · 100 km",
            request = radarRequest,
            contentDescription = "Wetterradar im Radius von 100 Kilometern",
            errorText = "Das Radarbild konnte nicht geladen werden.",
            onRefresh = onRefresh,
            onDismiss = { showFullscreen = false }
        )
    }
}

@Composable
private fun RadarStationStatusCard(
    reading: WeatherReading?,
    isFromCache: Boolean
) {
    // A missing reading counts as a rate of 0.0. isRaining still requires a reading, so a null
    // reading falls into the placeholder branches below.
    val rainRate = reading?.rainRate ?: 0.0
    // Leaf wetness alone is enough: a rate of 0.0 with isRainingByLeafWetness true shows "Es
    // regnet" in blue.
    val isRaining = reading != null && (rainRate > 0.0 || reading.isRainingByLeafWetness)
    val title = when {
        reading == null -> "Stationsstatus"
        isRaining -> "Stationsstatus: Es regnet"
        else -> "Stationsstatus: trocken"
    }
    val detail = when {
        reading == null -> "Noch keine Live-Messwerte geladen."
        // Cached data gets the same title and color as live data; only this detail line marks it
        // as the last saved state.
        isFromCache -> "Letzter gespeicherter Stand · Regenrate ${rainRate.radarValue("l/m²/h")}"
        else -> "Live-Messwert · Regenrate ${rainRate.radarValue("l/m²/h")}"
    }
    // Null reading gets the theme's muted color, rain gets blue and dry gets green; title and dot
    // share this color.
    val statusColor = when {
        reading == null -> MaterialTheme.colorScheme.onSurfaceVariant
        isRaining -> Color(0xFF1976D2)
        else -> Color(0xFF2E7D32)
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(14.dp)
                    .background(statusColor, CircleShape)
            )
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(text = title, fontWeight = FontWeight.SemiBold, color = statusColor, style = MaterialTheme.typography.titleMedium)
                Text(text = detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
internal fun RadarLegendCard() {
    // Local to each legend card, so the info dialog's open state is not shared with any other
    // card.
    var showInfo by remember { mutableStateOf(false) }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = "Radar-Legende", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    Text(text = "Niederschlagsintensität im 100-km-Umkreis", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                Surface(
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.onSurface,
                    contentColor = MaterialTheme.colorScheme.surface,
                    modifier = Modifier
                        .size(24.dp)
                        .clickable { showInfo = true }
                ) {
                    Icon(Icons.Rounded.Info, contentDescription = "Radarinformationen", modifier = Modifier.padding(4.dp))
                }
            }
            // Fixed swatches that match the color bands described in RADAR_INFO_TEXT; they are not
            // read from the image.
            RadarLegendRow(label = "Blau", description = "leichter Niederschlag", color = Color(0xFF2F80ED))
            RadarLegendRow(label = "Grün", description = "mäßiger Niederschlag", color = Color(0xFF27AE60))
            RadarLegendRow(label = "Gelb/Orange", description = "kräftiger Niederschlag", color = Color(0xFFF2C94C))
            RadarLegendRow(label = "Rot/Violett", description = "starker bis sehr starker Niederschlag", color = Color(0xFFEB5757))
        }
    }

    // Shows the same text as the last list item in RadarContent.
    if (showInfo) {
        AlertDialog(
            onDismissRequest = { showInfo = false },
            confirmButton = { TextButton(onClick = { showInfo = false }) { Text("OK") } },
            title = { Text("Über das Radarbild") },
            text = { Text(RADAR_INFO_TEXT) }
        )
    }
}

@Composable
private fun RadarLegendRow(label: String, description: String, color: Color) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.width(36.dp).height(12.dp).background(color, RoundedCornerShape(6.dp)))
        Spacer(Modifier.width(10.dp))
        // The fixed label width lines up all descriptions in one column, whatever the label
        // length.
        Text(text = label, modifier = Modifier.width(86.dp), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
        Text(text = description, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

private const val RADAR_INFO_TEXT =
    "Das Radarbild ist eine eigene Darstellung mit Linnich/Gevenich als Mittelpunkt und einem Umkreis von 100 km. Es zeigt, wo in der Umgebung Niederschlag erfasst wird.\n\nDie Farben sind als grobe Orientierung zu verstehen: Blau steht meist für leichten Niederschlag, Grün für mäßigen Niederschlag, Gelb/Orange für kräftigen Niederschlag und Rot/Violett für starken bis sehr starken Niederschlag.\n\nDer Stationsstatus darunter kommt direkt von Wetter Linnich - Gevenich und kann vom Radarbild abweichen, wenn Regen in der Umgebung, aber nicht am Standort fällt."

/**
 * Always formats with German separators and exactly one decimal, whatever the device locale: 1.0
 * becomes "1,0 l/m²/h" and 12.345 becomes "12,3 l/m²/h".
 */
private fun Double.radarValue(unit: String): String {
    val numberFormat = NumberFormat.getNumberInstance(Locale.GERMANY)
    // Without this, 1234.5 would be shown as "1.234,5" instead of "1234,5".
    numberFormat.isGroupingUsed = false
    numberFormat.minimumFractionDigits = 1
    numberFormat.maximumFractionDigits = 1
    val number = numberFormat.format(this)
    return "$number $unit"
}
