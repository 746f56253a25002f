/*
 * Renders a weather forecast screen in Compose that switches between a list of daily cards and an
 * hourly list for one chosen day, with pull-to-refresh, a status banner, a loading spinner and an
 * error view. The caller owns the forecast state and the refresh and back callbacks; the only
 * state kept here is the selected day. Day and hour cards are built from shared value tiles, which
 * format numbers with a German number format and a unit. Hourly solar values are blanked at night,
 * using sunrise and sunset computed locally from fixed coordinates and the Europe/Berlin time
 * zone.
 */
package de.renbebex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.renbebex.app.data.WeatherForecast
import de.renbebex.app.data.WeatherForecastDay
import de.renbebex.app.data.WeatherForecastHour
import java.text.NumberFormat
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

@Composable
fun WeatherForecastScreen(
    uiState: WeatherForecastUiState,
    onRefresh: () -> Unit,
    onBack: () -> Unit
) {
    val forecast = uiState.forecast
    // The selected day is keyed on the forecast, so any new or unequal forecast resets it to null
    // and returns to the day list. Otherwise a stale day could still be shown after a refresh.
    var selectedDay by remember(forecast) { mutableStateOf<WeatherForecastDay?>(null) }

    // The system back gesture is captured only while a day is selected, where it closes the hourly
    // view. With nothing selected it passes through to outer handlers.
    BackHandler(enabled = selectedDay != null) {
        selectedDay = null
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
        ) {
            // The subtitle shows the forecast's generation time when there is one, and a fixed
            // source label otherwise.
            StationPageHeader(
                title = "3-Tage-Vorhersage",
                subtitle = forecast?.generatedAt?.let { generatedAt -> "Stand: $generatedAt" } ?: "DWD MOSMIX \u00b7 Linnich",
                isRefreshing = uiState.isRefreshing,
                onRefresh = onRefresh,
                onBack = {
                    if (selectedDay != null) {
                        selectedDay = null
                    } else {
                        onBack()
                    }
                }
            )

            PullToRefreshBox(
                isRefreshing = uiState.isRefreshing,
                onRefresh = onRefresh,
                modifier = Modifier.fillMaxSize()
            ) {
                // Order matters: a forecast that is already loaded stays visible while refreshing.
                // The spinner appears only when there is no forecast yet and a refresh is running.
                // Every other case falls to the error view, with a default message when
                // errorMessage is null.
                when {
                    forecast != null -> ForecastContent(
                        forecast = forecast,
                        message = uiState.errorMessage,
                        isFromCache = uiState.isFromCache,
                        selectedDay = selectedDay,
                        onSelectDay = { selectedDay = it },
                        onClearSelectedDay = { selectedDay = null }
                    )

                    uiState.isRefreshing -> ForecastLoading()

                    else -> ForecastError(
                        message = uiState.errorMessage ?: "Noch keine Vorhersage vorhanden.",
                        onRetry = onRefresh
                    )
                }
            }
        }
    }
}

@Composable
private fun ForecastContent(
    forecast: WeatherForecast,
    message: String?,
    isFromCache: Boolean,
    selectedDay: WeatherForecastDay?,
    onSelectDay: (WeatherForecastDay) -> Unit,
    onClearSelectedDay: () -> Unit
) {
    // Returning early replaces the whole day list with the hourly view, so only one of the two is
    // ever composed.
    if (selectedDay != null) {
        HourlyForecastContent(
            day = selectedDay,
            onBack = onClearSelectedDay
        )
        return
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The banner appears when there is an error message or the data came from the cache. A
        // cached forecast with no message shows "Gespeicherte Vorhersage", and the warning style
        // depends only on isFromCache. A fresh forecast with an error message therefore gets a
        // banner without the warning style.
        if (message != null || isFromCache) {
            item {
                StatusBanner(
                    message = message ?: "Gespeicherte Vorhersage",
                    isWarning = isFromCache
                )
            }
        }

        items(forecast.days) { day ->
            ForecastDayCard(
                day = day,
                onHourlyDetails = { onSelectDay(day) }
            )
        }
    }
}

@Composable
private fun HourlyForecastContent(
    day: WeatherForecastDay,
    onBack: () -> Unit
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The button calls onBack, which clears the selected day and returns to the day list.
        item {
            Button(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth()
            ) { Text("3-Tage-Vorhersage") }
        }
        item {
            Text(day.dateLabel, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        }
        items(day.hours) { hour ->
            HourlyForecastCard(hour)
        }
    }
}

/**
 * Builds one card for a day: the icon and date, then two rows of value tiles, then a button that
 * opens the hourly view.
 */
@Composable
private fun ForecastDayCard(
    day: WeatherForecastDay,
    onHourlyDetails: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.48f)
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(15.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A 0.24/0.76 weight split gives the icon a quarter of the row and the date and
                // description the rest.
                Text(
                    text = day.icon.symbol,
                    modifier = Modifier.weight(0.24f),
                    fontSize = 42.sp,
                    lineHeight = 46.sp,
                    textAlign = TextAlign.Center
                )

                Column(
                    modifier = Modifier.weight(0.76f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = day.dateLabel,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge
                    )
                    Text(
                        text = day.icon.description,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                ForecastValue(
                    label = "Temperatur",
                    value = "${value(day.temperatureMax, "\u00b0C")} / ${value(day.temperatureMin, "\u00b0C")}",
                    detail = "H\u00f6chst / Tiefst",
                    modifier = Modifier.weight(1f)
                )

                // The amount is shown with one decimal, while the probability in the detail line
                // is rounded to a whole percent.
                ForecastValue(
                    label = "Niederschlag",
                    value = value(day.precipitationAmount, "mm"),
                    detail = value(day.precipitationProbability, "%", 0),
                    modifier = Modifier.weight(1f)
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The layout depends on hasSunOrCloud. With sunshine or cloud data, wind and gust
                // share one tile so the second tile is free for sun and cloud. Without that data,
                // wind and gust get a tile each.
                ForecastValue(
                    label = if (day.hasSunOrCloud) "Wind / B\u00f6e" else "Wind",
                    value = if (day.hasSunOrCloud) {
                        "${value(day.windSpeed, "km/h", 0)} / ${value(day.windGust, "km/h", 0)}"
                    } else {
                        value(day.windSpeed, "km/h", 0)
                    },
                    detail = if (day.hasSunOrCloud) "Wind / Windb\u00f6e" else "Mittel / max.",
                    modifier = Modifier.weight(1f)
                )

                if (day.hasSunOrCloud) {
                    // When sunshine hours are missing but cloud cover is present, the tile shows
                    // only cloud cover, with its label and detail changed to match.
                    ForecastValue(
                        label = if (day.sunshineHours != null) "Sonne / Wolken" else "Bew\u00f6lkung",
                        value = if (day.sunshineHours != null) {
                            "${value(day.sunshineHours, "Std.", 1)} / ${value(day.cloudCover, "%", 0)}"
                        } else {
                            value(day.cloudCover, "%", 0)
                        },
                        detail = if (day.sunshineHours != null) "Sonnenstunden / \u00d8 Bew\u00f6lkung" else "\u00d8 Bew\u00f6lkung",
                        modifier = Modifier.weight(1f)
                    )
                } else {
                    ForecastValue(
                        label = "Windb\u00f6en",
                        value = value(day.windGust, "km/h", 0),
                        detail = "maximale B\u00f6e",
                        modifier = Modifier.weight(1f)
                    )
                }
            }

            // The button is disabled when the day has no hours, so the hourly view can never open
            // with an empty list.
            Button(
                onClick = onHourlyDetails,
                modifier = Modifier.fillMaxWidth(),
                enabled = day.hours.isNotEmpty()
            ) { Text("Stundenwerte") }
        }
    }
}

/**
 * Builds one hourly card: the time and icon, a temperature and dew point panel, an optional cloud
 * and solar row, and a wind and rain row.
 */
@Composable
private fun HourlyForecastCard(hour: WeatherForecastHour) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.48f)
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(13.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(hour.timeLabel, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(hour.icon.symbol, fontSize = 30.sp, lineHeight = 34.sp, textAlign = TextAlign.Center)
            }
            HourlyTemperatureValue(hour, Modifier.fillMaxWidth())
            // The cloud and solar row appears whenever hasSunOrCloud holds. That includes hours
            // with only a timestamp, where the solar tile can still show the night marker.
            if (hour.hasSunOrCloud) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    ForecastValue("Bew\u00f6lkung", value(hour.cloudCover, "%", 0), "Bew\u00f6lkungsgrad", Modifier.weight(1f))
                    ForecastValue("Solar", globalRadiationText(hour), "Globalstrahlung", Modifier.weight(1f))
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                ForecastValue("Wind / B\u00f6e", "${value(hour.windSpeed, "km/h", 0)} / ${value(hour.windGust, "km/h", 0)}", "Wind / Windb\u00f6e", Modifier.weight(1f))
                ForecastValue("Regen", value(hour.precipitationAmount, "mm"), value(hour.precipitationProbability, "%", 0), Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun HourlyTemperatureValue(hour: WeatherForecastHour, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(6.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.72f)
    ) {
        Row(
            modifier = Modifier.padding(11.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Temperatur",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
                Spacer(Modifier.height(5.dp))
                // Uses the hour's maximum temperature and falls back to the minimum. If both are
                // null, value renders the dash.
                Text(
                    text = value(hour.temperatureMax ?: hour.temperatureMin, "\u00b0C"),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    "Stundenwert",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // The dew point column is added only when a dew point exists. Otherwise the
            // temperature column takes the full width through its weight.
            if (hour.dewPoint != null) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Taupunkt",
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Spacer(Modifier.height(5.dp))
                    Text(
                        text = value(hour.dewPoint, "\u00b0C"),
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        "Bewertung: ${dewPointComfortText(hour.dewPoint)}",
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}

/**
 * Shared three-line tile of label, formatted value and muted detail, used by both day and hour
 * cards. The modifier parameter lets the callers pass the weights that split a row evenly.
 */
@Composable
private fun ForecastValue(
    label: String,
    value: String,
    detail: String,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(6.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.72f)
    ) {
        Column(modifier = Modifier.padding(11.dp)) {
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
            Spacer(Modifier.height(5.dp))
            Text(
                text = value,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = detail,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

@Composable
private fun ForecastLoading() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator()
    }
}

/**
 * Full-screen fallback for when no forecast is available. The retry button calls the same
 * onRefresh as pull-to-refresh.
 */
@Composable
private fun ForecastError(
    message: String,
    onRetry: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Vorhersage nicht verf\u00fcgbar",
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge
        )
        Text(
            text = message,
            modifier = Modifier.padding(top = 8.dp, bottom = 18.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        Button(
            onClick = onRetry
        ) { Text("Erneut laden") }
    }
}

/**
 * Formats a nullable number with a fixed count of decimals in German style: comma as the decimal
 * separator and no grouping. For example, 12.34 with "°C" gives "12,3 °C", 7.6 with 0 decimals
 * gives "8", and 1234.5 gives "1234,5" rather than "1.234,5". Null gives a dash, and a blank unit
 * returns only the number.
 */
private fun value(value: Double?, unit: String, decimals: Int = 1): String {
    if (value == null) return "–"
    // A new NumberFormat is created on every call, and setting both the minimum and maximum
    // fraction digits fixes the count, so 5.0 prints as "5,0".
    val rounded = NumberFormat.getNumberInstance(Locale.GERMANY).apply {
        isGroupingUsed = false
        minimumFractionDigits = decimals
        maximumFractionDigits = decimals
    }.format(value)
    return if (unit.isBlank()) rounded else "$rounded $unit"
}

/**
 * True when a day has sunshine hours or cloud cover. ForecastDayCard uses it to decide which value
 * tiles it lays out.
 */
private val WeatherForecastDay.hasSunOrCloud: Boolean
    get() = sunshineHours != null || cloudCover != null

/**
 * An hour counts as having sun or cloud data if it has radiation, cloud cover or just a validAt
 * timestamp. The timestamp alone is enough because it lets globalRadiationText detect night.
 */
private val WeatherForecastHour.hasSunOrCloud: Boolean
    get() = globalRadiationKjPerSquareMeter != null ||
        cloudCover != null ||
        validAt != null

/**
 * The night check runs before the radiation value is read, so a night hour shows "-- (Nacht)" even
 * when radiation is present. Without validAt there is no night check.
 */
private fun globalRadiationText(hour: WeatherForecastHour): String {
    val validAt = hour.validAt
    if (validAt != null && isNightInGevenich(validAt)) {
        return "-- (Nacht)"
    }

    val radiationKjPerSquareMeter = hour.globalRadiationKjPerSquareMeter
    // Converts kJ/m² to Wh/m², since 1 Wh equals 3.6 kJ. For example, 1800 kJ/m² becomes 500
    // Wh/m². Null radiation stays null and is rendered as a dash.
    val radiationWhPerSquareMeter = radiationKjPerSquareMeter?.div(3.6)
    return value(radiationWhPerSquareMeter, "Wh/m\u00b2", 0)
}

/**
 * Maps a dew point in °C to a comfort word through ascending upper bounds, each exclusive. For
 * example, 15.9 gives "leicht feucht", 16.0 gives "leicht schwül", and anything from 22.0 up gives
 * "sehr schwül". The first matching branch wins, so the order of the bounds must stay ascending.
 */
internal fun dewPointComfortText(dewPoint: Double?): String {
    if (dewPoint == null) return "unbekannt"
    return when {
        dewPoint < 8.0 -> "trocken"
        dewPoint < 13.0 -> "angenehm"
        dewPoint < 16.0 -> "leicht feucht"
        dewPoint < 18.0 -> "leicht schwül"
        dewPoint < 20.0 -> "schwül"
        dewPoint < 22.0 -> "drückend"
        else -> "sehr schwül"
    }
}

/**
 * The date and clock time come from the timestamp's own zone, and the comparisons are strict, so a
 * time exactly at sunrise or sunset counts as day.
 */
private fun isNightInGevenich(timestamp: ZonedDateTime): Boolean {
    val (sunrise, sunset) = sunriseSunsetForGevenich(timestamp.toLocalDate())
    val time = timestamp.toLocalTime()
    return time.isBefore(sunrise) || time.isAfter(sunset)
}

// Approximates local sunrise and sunset from the solar declination and the equation of time.
private fun sunriseSunsetForGevenich(date: LocalDate): Pair<LocalTime, LocalTime> {
    // dayAngle spreads the day of the year over one full turn, starting from 0 on January 1.
    val day = date.dayOfYear.toDouble()
    val latitudeRadians = Math.toRadians(GEVENICH_LATITUDE)
    val dayAngle = 2.0 * Math.PI * (day - 1.0) / 365.0

    // The bracket yields radians, and 229.18 (1440 / 2π) turns them into minutes of time.
    val equationOfTimeMinutes = 229.18 * (
        0.000075 +
            0.001868 * cos(dayAngle) -
            0.032077 * sin(dayAngle) -
            0.014615 * cos(2.0 * dayAngle) -
            0.040849 * sin(2.0 * dayAngle)
        )

    val declinationRadians =
        0.006918 -
            0.399912 * cos(dayAngle) +
            0.070257 * sin(dayAngle) -
            0.006758 * cos(2.0 * dayAngle) +
            0.000907 * sin(2.0 * dayAngle) -
            0.002697 * cos(3.0 * dayAngle) +
            0.001480 * sin(3.0 * dayAngle)

    // A zenith of 90.833° places sunrise and sunset just below the geometric horizon. The extra
    // 0.833° covers atmospheric refraction and the sun's radius.
    val zenithRadians = Math.toRadians(90.833)
    val hourAngleArgument =
        cos(zenithRadians) / (cos(latitudeRadians) * cos(declinationRadians)) -
            tan(latitudeRadians) * tan(declinationRadians)
    // The hour angle is half the day arc in degrees. On January 1 the argument is about 0.50,
    // which gives roughly 60°.
    val hourAngleDegrees = Math.toDegrees(acos(hourAngleArgument))
    // The UTC offset is taken at local midnight, so on a day when the daylight-saving offset
    // changes, the midnight offset is used for both times.
    val offsetMinutes = date.atStartOfDay(GEVENICH_ZONE).offset.totalSeconds / 60.0

    // 720 is solar noon in minutes of UTC, and 4 minutes of time correspond to each degree of
    // longitude or hour angle. Traced for January 1: 720 − 4·(6.31 + 59.97) + 2.90 + 60 ≈ 518,
    // which gives about 08:38. The sunset line gives about 998, which is 16:38.
    val sunriseMinutes = 720.0 - 4.0 * (GEVENICH_LONGITUDE + hourAngleDegrees) - equationOfTimeMinutes + offsetMinutes
    val sunsetMinutes = 720.0 - 4.0 * (GEVENICH_LONGITUDE - hourAngleDegrees) - equationOfTimeMinutes + offsetMinutes

    return minutesOfDayToLocalTime(sunriseMinutes) to minutesOfDayToLocalTime(sunsetMinutes)
}

private fun minutesOfDayToLocalTime(minutes: Double): LocalTime {
    // roundToInt rounds to the nearest minute. The double modulo wraps negative and overlong
    // values into one day, so −30 becomes MINUTES_PER_DAY − 30. LocalTime.of throws unless the
    // hour is 0–23, so MINUTES_PER_DAY must not exceed 1440.
    val normalizedMinutes = ((minutes.roundToInt() % MINUTES_PER_DAY) + MINUTES_PER_DAY) % MINUTES_PER_DAY
    return LocalTime.of(normalizedMinutes / 60, normalizedMinutes % 60)
}

/**
 * Coordinates are in decimal degrees, north and east positive. The formula above subtracts 4
 * minutes per degree east to move solar noon earlier.
 */
private const val GEVENICH_LATITUDE = 50.988004
private const val GEVENICH_LONGITUDE = 6.314560
/**
 * Supplies the UTC offset used for sunrise and sunset, including the daylight-saving shift.
 */
private val GEVENICH_ZONE: ZoneId = ZoneId.of("Europe/Berlin")
