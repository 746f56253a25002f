/*
 * Renders a fine-dust screen for up to two sensors from a DustUiState: a header, a pull-to-refresh
 * area, and a body that is either the readings, a spinner or an error view. The readings list
 * holds an optional status banner, an info card that opens a rating dialog, and one section for
 * each sensor that is present. Each section pairs metric cards two to a row, and adds a
 * particle-count block with its own info dialog when count data exist. Every number goes through
 * dustValue to become German-formatted text, and PM2,5 and PM10 also go through assessPm25 or
 * assessPm10 for a label and colour. Dialog visibility is local remembered state, while refresh
 * and back are passed out to the caller's callbacks.
 */
package de.renbebex.app.ui

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.renbebex.app.R
import de.renbebex.app.data.DustReading
import java.text.NumberFormat
import java.util.Locale

/**
 * The header's refresh control, the pull gesture and the error view's retry button all call the
 * same onRefresh, and uiState.isRefreshing drives both refresh indicators. The subtitle falls back
 * to a fixed text when neither sensor has a reading.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DustScreen(
    uiState: DustUiState,
    onRefresh: () -> Unit,
    onBack: () -> Unit
) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
        ) {
            StationPageHeader(
                title = "Feinstaub-Messwerte",
                subtitle = newestTimestamp(uiState) ?: "Zwei Feinstaubsensoren",
                isRefreshing = uiState.isRefreshing,
                onRefresh = onRefresh,
                onBack = onBack
            )
            PullToRefreshBox(
                isRefreshing = uiState.isRefreshing,
                onRefresh = onRefresh,
                modifier = Modifier.fillMaxSize()
            ) {
                // The branch order matters: hasData is checked first, so existing readings stay
                // visible during a refresh. The spinner appears only when refreshing with no data.
                // Every other case shows the error view, using a fixed message when errorMessage
                // is null.
                when {
                    uiState.hasData -> DustContent(uiState)
                    uiState.isRefreshing -> DustLoadingState()
                    else -> DustErrorState(uiState.errorMessage ?: "Noch keine Feinstaubwerte vorhanden.", onRefresh)
                }
            }
        }
    }
}

// Subtitle built from the most recently updated sensor, or null if there is none.
private fun newestTimestamp(uiState: DustUiState): String? {
    // maxByOrNull keeps the first element on ties, so sensor1 wins when both timestamps are equal.
    // With both sensors null the list is empty and the result is null.
    val newest = listOfNotNull(uiState.sensor1, uiState.sensor2).maxByOrNull { it.updatedAt }
    return newest?.formattedTimestamp?.let { "Neuester Stand: $it Uhr" }
}

@Composable
private fun DustContent(uiState: DustUiState) {
    // Plain remember keeps this flag only while DustContent stays in the composition, and it is
    // not saved across configuration changes.
    var showAssessmentInfo by remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 28.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        // An error message can arrive together with data. It then shows as a banner above the
        // readings instead of replacing them, and isFromCache switches the banner to the fixed
        // warning colours.
        if (uiState.errorMessage != null) {
            item {
                DustStatusBanner(uiState.errorMessage, warning = uiState.isFromCache)
            }
        }
        item {
            DustInfoCard(onClick = { showAssessmentInfo = true })
        }
        // A section is added only for a non-null sensor, and sensor1 always comes before sensor2.
        // The items have no keys, so they are identified by position.
        uiState.sensor1?.let { item { DustSensorSection(it) } }
        uiState.sensor2?.let { item { DustSensorSection(it) } }
    }

    // The dialog is composed outside the LazyColumn, so it does not depend on which list items are
    // currently laid out.
    if (showAssessmentInfo) {
        DustAssessmentInfoDialog(onDismiss = { showAssessmentInfo = false })
    }
}

@Composable
private fun DustSensorSection(sensor: DustReading) {
    // Each sensor section owns its own flag, so the particle dialog belongs to the section whose
    // button was tapped.
    var showParticleInfo by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
        // Only sensorNumber 1 selects the first banner, and any other number gets the second.
        // aspectRatio 4.8 sets the height to width divided by 4.8, so a 360 dp wide banner is 75
        // dp tall.
        Image(
            painter = painterResource(
                id = if (sensor.sensorNumber == 1) R.drawable.feinstaub_sensor1_banner else R.drawable.feinstaub_sensor2_banner
            ),
            contentDescription = "Feinstaub Sensor ${sensor.sensorNumber}",
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(4.8f)
        )

        Column(modifier = Modifier.padding(horizontal = 4.dp)) {
            Text(
                text = "${sensor.stationName} · Stand: ${sensor.formattedTimestamp} Uhr",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // The presence of pm1 picks the layout: two rows (PM1|PM2,5 and PM4|PM10) when it is set,
        // otherwise a single PM2,5|PM10 row. Only PM2,5 and PM10 get assessments. A null pm4 next
        // to a present pm1 still shows its card, with a dash.
        if (sensor.pm1 != null) {
            DustMetricRow(
                left = DustMetric("PM1", dustValue(sensor.pm1, "µg/m³")),
                right = DustMetric(
                    label = "PM2,5",
                    value = dustValue(sensor.pm25, "µg/m³"),
                    assessment = assessPm25(sensor.pm25)
                )
            )
            DustMetricRow(
                left = DustMetric("PM4", dustValue(sensor.pm4, "µg/m³")),
                right = DustMetric(
                    label = "PM10",
                    value = dustValue(sensor.pm10, "µg/m³"),
                    assessment = assessPm10(sensor.pm10)
                )
            )
        } else {
            DustMetricRow(
                left = DustMetric(
                    label = "PM2,5",
                    value = dustValue(sensor.pm25, "µg/m³"),
                    assessment = assessPm25(sensor.pm25)
                ),
                right = DustMetric(
                    label = "PM10",
                    value = dustValue(sensor.pm10, "µg/m³"),
                    assessment = assessPm10(sensor.pm10)
                )
            )
        }

        // nc05 alone decides whether the whole count block appears. Any other count that is null
        // just renders as a dash in its card.
        if (sensor.nc05 != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 4.dp, top = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Partikelanzahl pro cm³",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
                IconButton(onClick = { showParticleInfo = true }) {
                    Icon(Icons.Outlined.Info, contentDescription = "Info zur Partikelanzahl")
                }
            }
            DustMetricRow(
                left = DustMetric("≤ 0,5 µm", dustValue(sensor.nc05, "#/cm³")),
                right = DustMetric("≤ 1,0 µm", dustValue(sensor.nc10, "#/cm³"))
            )
            DustMetricRow(
                left = DustMetric("≤ 2,5 µm", dustValue(sensor.nc25, "#/cm³")),
                right = DustMetric("≤ 4,0 µm", dustValue(sensor.nc40, "#/cm³"))
            )
            DustMetricRow(
                left = DustMetric("≤ 10 µm", dustValue(sensor.nc100, "#/cm³")),
                right = DustMetric("Ø Partikelgröße", dustValue(sensor.averageParticleSize, "µm"))
            )
        }
    }

    // This dialog stays tied to its section's flag and closes through the same callback for the OK
    // button and for outside taps or back.
    if (showParticleInfo) {
        DustParticleInfoDialog(onDismiss = { showParticleInfo = false })
    }
}

/**
 * Both cards get weight 1f, so each takes half of the row width minus the 10 dp gap. Top alignment
 * keeps the cards aligned at the top when one label wraps to two lines.
 */
@Composable
private fun DustMetricRow(left: DustMetric, right: DustMetric) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        DustMetricCard(metric = left, modifier = Modifier.weight(1f))
        DustMetricCard(metric = right, modifier = Modifier.weight(1f))
    }
}

@Composable
private fun DustMetricCard(metric: DustMetric, modifier: Modifier = Modifier) {
    val assessment = metric.assessment
    // The value text takes the assessment colour when there is one. Otherwise it uses the theme's
    // onSurface, so unrated metrics follow light and dark themes.
    val valueColor = assessment?.color ?: MaterialTheme.colorScheme.onSurface
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
        )
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = metric.label,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The rating label shares the header row equally with the metric label and may
                // wrap to two lines instead of pushing the label out.
                assessment?.let {
                    Text(
                        text = "Wert: ${it.label}",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelMedium,
                        color = it.color,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.End,
                        maxLines = 2
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(
                text = metric.value,
                style = MaterialTheme.typography.titleLarge,
                color = valueColor,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Only the icon button is clickable, since the surrounding Surface has no click handler.
 */
@Composable
private fun DustInfoCard(onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 8.dp, end = 6.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Einschätzung der Messwerte", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Text(
                    "PM2,5 und PM10 werden farblich bewertet.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            IconButton(onClick = onClick) {
                Icon(Icons.Outlined.Info, contentDescription = "Info zur Einschätzung")
            }
        }
    }
}

@Composable
private fun DustAssessmentInfoDialog(onDismiss: () -> Unit) {
    // Dismissing by the OK button or by a tap outside both run onDismiss, which resets the
    // caller's flag.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("OK") }
        },
        title = { Text("Einschätzung der Messwerte") },
        text = { Text(DUST_ASSESSMENT_INFO_TEXT) }
    )
}

@Composable
private fun DustParticleInfoDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("OK") }
        },
        title = { Text("Partikelanzahl pro cm³") },
        text = { Text(DUST_PARTICLE_INFO_TEXT) }
    )
}

@Composable
private fun DustStatusBanner(message: String, warning: Boolean) {
    // The warning colours are fixed values and do not change with the theme, unlike the
    // non-warning colours taken from the colour scheme.
    val background = if (warning) Color(0xFFFFE08A) else MaterialTheme.colorScheme.surfaceVariant
    val foreground = if (warning) Color(0xFF493800) else MaterialTheme.colorScheme.onSurfaceVariant
    Surface(modifier = Modifier.fillMaxWidth(), color = background, shape = RoundedCornerShape(6.dp)) {
        Text(
            text = message,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            color = foreground,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
private fun DustLoadingState() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

@Composable
private fun DustErrorState(message: String, onRetry: () -> Unit) {
    // Retry is the same onRefresh that DustScreen passes in, so a retry starts a normal refresh.
    // During that refresh the spinner replaces this view.
    Column(
        modifier = Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Keine Feinstaubwerte", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        Spacer(Modifier.height(18.dp))
        Button(onClick = onRetry) { Text("Erneut versuchen") }
    }
}

/**
 * Each bound is an inclusive upper limit checked from the lowest up. For example, 10.0 gives
 * "Mäßig", 10.1 gives "Erhöht" and 30 gives "Sehr schlecht". Values at or below zero fall into
 * "Gut", and null gives no assessment, so the card shows no rating.
 */
private fun assessPm25(value: Double?): DustAssessment? = when {
    value == null -> null
    value <= 5.0 -> DustAssessment(label = "Gut", color = Color(0xFF137A3A))
    value <= 10.0 -> DustAssessment(label = "Mäßig", color = Color(0xFF7A6A00))
    value <= 15.0 -> DustAssessment(label = "Erhöht", color = Color(0xFFC66A00))
    value <= 25.0 -> DustAssessment(label = "Schlecht", color = Color(0xFFB3261E))
    else -> DustAssessment(label = "Sehr schlecht", color = Color(0xFF7D0018))
}

/**
 * These bounds use the same inclusive scheme with higher limits: 15.0 is "Gut", 30.0 "Mäßig", 75
 * "Schlecht" and 120 "Sehr schlecht". The thresholds here and in assessPm25 are also written out
 * in DUST_ASSESSMENT_INFO_TEXT, so the two must be changed together.
 */
private fun assessPm10(value: Double?): DustAssessment? = when {
    value == null -> null
    value <= 15.0 -> DustAssessment(label = "Gut", color = Color(0xFF137A3A))
    value <= 30.0 -> DustAssessment(label = "Mäßig", color = Color(0xFF7A6A00))
    value <= 50.0 -> DustAssessment(label = "Erhöht", color = Color(0xFFC66A00))
    value <= 100.0 -> DustAssessment(label = "Schlecht", color = Color(0xFFB3261E))
    else -> DustAssessment(label = "Sehr schlecht", color = Color(0xFF7D0018))
}

/**
 * Null becomes an en dash with no unit. Otherwise a new German-locale NumberFormat prints a comma
 * decimal, no grouping and exactly `decimals` digits. With the default of 1, 12.345 becomes "12,3
 * µg/m³" and 1234.0 becomes "1234,0 #/cm³". NumberFormat's default half-even rounding turns 12.25
 * into "12,2".
 */
private fun dustValue(value: Double?, unit: String, decimals: Int = 1): String {
    if (value == null) return "–"
    val number = NumberFormat.getNumberInstance(Locale.GERMANY).apply {
        isGroupingUsed = false
        minimumFractionDigits = decimals
        maximumFractionDigits = decimals
    }.format(value)
    return "$number $unit"
}

/**
 * This dialog text repeats the numeric bounds from assessPm25 and assessPm10 in words. It is
 * edited by hand and is not generated from them.
 */
private const val DUST_ASSESSMENT_INFO_TEXT =
    "Die Bewertung ist eine einfache Orientierung für die App und keine amtliche Warnstufe.\n\n" +
        "PM2,5:\n" +
        "≤ 5 µg/m³: gut\n" +
        "> 5 bis 10 µg/m³: mäßig\n" +
        "> 10 bis 15 µg/m³: erhöht\n" +
        "> 15 bis 25 µg/m³: schlecht\n" +
        "> 25 µg/m³: sehr schlecht\n\n" +
        "PM10:\n" +
        "≤ 15 µg/m³: gut\n" +
        "> 15 bis 30 µg/m³: mäßig\n" +
        "> 30 bis 50 µg/m³: erhöht\n" +
        "> 50 bis 100 µg/m³: schlecht\n" +
        "> 100 µg/m³: sehr schlecht\n\n" +
        "PM1 und PM4 werden als Zusatzmesswerte angezeigt. Dafür gibt es keine so verbreitete einfache Ampel wie für PM2,5 und PM10."

/**
 * This dialog text is shown as it stands inside the particle-count info dialog. Its size classes
 * match the labels used in the count rows above.
 */
private const val DUST_PARTICLE_INFO_TEXT =
    "Die Partikelanzahl zeigt, wie viele Partikel je cm³ Luft in verschiedenen Größenklassen erkannt werden.\n\n" +
        "Viele sehr kleine Partikel können auftreten, obwohl PM2,5 oder PM10 noch relativ niedrig wirken. Der Grund: Sehr kleine Partikel haben wenig Masse, können aber zahlenmäßig stark vertreten sein.\n\n" +
        "≤ 0,5 µm und ≤ 1,0 µm: sehr kleine Partikel.\n" +
        "≤ 2,5 µm: feine Partikel im Bereich von PM2,5.\n" +
        "≤ 10 µm: größere Feinstaubfraktion im Bereich von PM10.\n" +
        "Ø Partikelgröße: grobe Orientierung, ob eher kleinere oder größere Partikel dominieren.\n\n" +
        "Für eine schnelle Luftqualitäts-Einschätzung sind PM2,5 und PM10 besser geeignet. Die Partikelanzahl ist eine zusätzliche Detailinformation."
