/*
 * Turns forecast JSON of unknown layout into a WeatherForecast of at most three days, counted from
 * today in the Berlin zone, each with up to 24 hourly entries. parse first tries a row layout,
 * where any JSON object carrying a date-like key is one time step. Only if that yields no day does
 * it fall back to a column layout: arrays or whitespace-separated strings of at least three
 * scalars become named series, aligned by position with a time series. Keys are matched to alias
 * lists after normalize, first exactly and then by suffix or containment, and each unit is guessed
 * from the value's size or the key's name. latestTimeStep works apart from parse and only reports
 * the newest timestamp it finds.
 */
package de.renbebex.app.data

import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object WeatherForecastParser {
    /**
     * Every date, every "today" check and every label is computed in this zone. Timestamps
     * carrying an offset or Z are converted into it, and timestamps without one are taken as local
     * time here.
     */
    private val LOCAL_ZONE: ZoneId = ZoneId.of("Europe/Berlin")
    /**
     * Appended after the day prefix in dateLabel, so each label ends in day and month followed by
     * a dot.
     */
    private val DAY_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.", Locale.GERMANY)
    private val HOUR_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.GERMANY)

    /**
     * One column of the column layout. name is the key of the nearest enclosing object, or empty
     * at the root. values holds the raw scalars unconverted (numbers, strings or JSON nulls), so
     * positions stay aligned with the time series.
     */
    private data class RawSeries(
        val name: String,
        val values: List<Any?>,
    )

    /**
     * One object of the row layout, with values already converted to Celsius, km/h, percent and
     * hours. dateTime is kept only when the raw date text had a time part, and only such rows
     * become hourly entries.
     */
    private data class ForecastObjectRow(
        val date: LocalDate,
        val dateTime: ZonedDateTime?,
        val icon: String?,
        val temperature: Double?,
        val dewPoint: Double?,
        val temperatureMin: Double?,
        val temperatureMax: Double?,
        val precipitationAmount: Double?,
        val precipitationProbability: Double?,
        val windSpeed: Double?,
        val windGust: Double?,
        val sunshineHours: Double?,
        val cloudCover: Double?,
        val globalRadiation: Double?,
    )

    /**
     * Prefers timestamps listed under keys named like time steps. If none exist, it takes the
     * newest parseable date-time from any series at all. Any failure, including malformed JSON,
     * yields null through runCatching.
     */
    fun latestTimeStep(json: String): Instant? = runCatching {
        val root = JSONTokener(json).nextValue()
        // findLatestTimeStep returns null when no key in TIME_STEP_NAMES holds a parseable value,
        // which triggers the broader scan.
        findLatestTimeStep(root, "") ?: run {
            val series = mutableListOf<RawSeries>()
            collectSeries(root, "", series)
            series
                .flatMap { it.values }
                .mapNotNull { parseDateTime(it) }
                .maxByOrNull { it.toInstant() }
                ?.toInstant()
        }
    }.getOrNull()

    /**
     * Unlike latestTimeStep, this does not catch errors. Malformed JSON and the two
     * IllegalArgumentExceptions below reach the caller.
     */
    fun parse(json: String): WeatherForecast {
        val root = JSONTokener(json).nextValue()
        val dailyFromObjects = parseDailyObjects(root)
        // The row layout wins as soon as it yields one day, and then the column series are never
        // read. generatedAt is only filled when the root is an object.
        if (dailyFromObjects.isNotEmpty()) {
            return WeatherForecast(
                generatedAt = generatedAt(root),
                days = dailyFromObjects.take(3),
            )
        }

        val series = mutableListOf<RawSeries>()
        collectSeries(root, name = "", target = series)
        // The time axis is the first collected series with at least three entries that parse as
        // date-times. Collection order follows the traversal in collectSeries.
        val timeSeries = series.firstOrNull { it.values.mapNotNull(::parseDateTime).size >= 3 }
            ?: throw IllegalArgumentException("Keine Vorhersage-Zeitreihe gefunden.")

        // Positions in times are used directly as positions in the other series, so the two stay
        // aligned only when every entry of the time series parses.
        val times = timeSeries.values.mapNotNull(::parseDateTime)
        // Only series of the same raw length as the time axis can be matched as values. A column
        // of another length is never used, even when its name fits.
        val sameLength = series.filter { it.values.size == timeSeries.values.size }

        val temp = findSeries(sameLength, "TTT", "temperature", "temperatur", "temp", "t2m")
        val dewPoint = findSeries(sameLength, "Td", "TD", "dewpoint", "dew_point", "dewpoint2m", "td2m", "taupunkt")
        val tempMax = findSeries(sameLength, "TX", "tmax", "tempmax", "hoechstwert", "höchstwert")
        val tempMin = findSeries(sameLength, "TN", "tmin", "tempmin", "tiefstwert")
        val rain1h = findSeries(sameLength, "RR1c", "RR1", "precipitation", "precip", "rain", "niederschlag")
        val rain3h = findSeries(sameLength, "RR3c", "RR3", "r3", "rain3h", "precipitation3h")
        val pop = findSeries(sameLength, "R101", "pop", "precipprobability", "precipitationprobability", "precipitation_probability", "regenwahrscheinlichkeit", "niederschlagswahrscheinlichkeit")
        val wind = findSeries(sameLength, "FF", "windspeed", "wind", "windgeschwindigkeit")
        val windGust = findSeries(sameLength, "FX1", "FX3", "FXh", "gust", "boe", "böe", "windboee", "windböe")
        val weatherCode = findSeries(sameLength, "ww", "wwm", "weathercode", "weather", "symbol", "icon")
        // Aliases shorter than two characters only match exactly. "N" therefore selects only a key
        // named N or n, while "ff" also matches any key ending in ff.
        val cloudCover = findSeries(sameLength, "N", "Ntot", "Neff", "cloudcover", "cloud_cover", "clouds", "bewoelkung", "bewölkung")
        val sunshine1h = findSeries(sameLength, "SunD1", "SunD", "sunshine", "sunshine_duration", "sonnenschein", "sonnenscheindauer", "sonnenstunden")
        val globalRadiation = findSeries(sameLength, "Rad1h", "Rad1", "globalradiation", "global_radiation", "globalstrahlung", "solar", "solar_radiation", "solarradiation", "irradiance", "globalirradiance")

        // Time steps dated before this day are dropped, both from the hourly lists and from the
        // days.
        val today = LocalDate.now(LOCAL_ZONE)

        // Builds one hourly entry per remaining time step and groups them by local date, keeping
        // the order of the time series. Min and max both fall back to the plain temperature, so an
        // hour without TN or TX has equal min and max.
        val hoursByDate = times.indices
            .mapNotNull { index ->
                val time = times[index]
                val date = time.toLocalDate()
                if (date.isBefore(today)) return@mapNotNull null
                date to WeatherForecastHour(
                    timeLabel = "${time.format(HOUR_FORMATTER)} Uhr",
                    icon = iconForConditions(
                        rawCode = weatherCode?.values?.getOrNull(index)?.toString(),
                        precipitationAmount = convertedAt(rain1h, index, convertKelvin = false),
                        precipitationProbability = convertedAt(pop, index, convertKelvin = false),
                        cloudCover = convertedAt(cloudCover, index, convertKelvin = false)?.let { cloud -> asCloudPercent(cloud) },
                    ),
                    temperatureMin = convertedAt(tempMin, index, convertKelvin = true)
                        ?: convertedAt(temp, index, convertKelvin = true),
                    temperatureMax = convertedAt(tempMax, index, convertKelvin = true)
                        ?: convertedAt(temp, index, convertKelvin = true),
                    precipitationAmount = convertedAt(rain1h, index, convertKelvin = false),
                    precipitationProbability = convertedAt(pop, index, convertKelvin = false),
                    windSpeed = convertedAt(wind, index, convertKelvin = false, convertMetersPerSecond = isDwdWind(wind)),
                    windGust = convertedAt(windGust, index, convertKelvin = false, convertMetersPerSecond = isDwdWind(windGust)),
                    cloudCover = convertedAt(cloudCover, index, convertKelvin = false)?.let { cloud -> asCloudPercent(cloud) },
                    dewPoint = convertedAt(dewPoint, index, convertKelvin = true),
                    globalRadiationKjPerSquareMeter = convertedAt(globalRadiation, index, convertKelvin = false),
                    sunshineMinutes = hourlySunshineMinutesAt(sunshine1h, index),
                    validAt = time,
                )
            }
            .groupBy({ it.first }, { it.second })

        // Indices are grouped by local date, sorted ascending, and past days are removed.
        // filterKeys keeps the sorted order, so days come out chronologically.
        val dayGroups = times.indices
            .groupBy { times[it].toLocalDate() }
            .toSortedMap()
            .filterKeys { !it.isBefore(today) }

        // take(3) keeps the first three dates that have at least one time step; they need not be
        // consecutive.
        val days = dayGroups.map { (date, indices) ->
            val precipitationAmount = rain3h?.let { series -> dailyThreeHourSum(series, indices, times) }
                ?: rain1h?.let { series -> dailySum(series, indices) }
            // The probability is the day's highest value. Cloud cover is the day's average after
            // conversion to percent, and it feeds the icon choice as well.
            val precipitationProbability = pop?.let { series -> dailyMax(series, indices, convertKelvin = false) }
            val averageCloudCover = cloudCover?.let { series -> dailyAverage(series, indices, convertCloudCover = true) }
            WeatherForecastDay(
                dateLabel = dateLabel(date),
                icon = chooseIcon(indices, weatherCode, precipitationAmount, precipitationProbability, averageCloudCover),
                temperatureMin = tempMin?.let { dailyMin(it, indices, convertKelvin = true) }
                    ?: temp?.let { dailyMin(it, indices, convertKelvin = true) },
                temperatureMax = tempMax?.let { dailyMax(it, indices, convertKelvin = true) }
                    ?: temp?.let { dailyMax(it, indices, convertKelvin = true) },
                precipitationAmount = precipitationAmount,
                precipitationProbability = precipitationProbability,
                windSpeed = wind?.let { dailyMax(it, indices, convertKelvin = false, convertMetersPerSecond = isDwdWind(it)) },
                windGust = windGust?.let { dailyMax(it, indices, convertKelvin = false, convertMetersPerSecond = isDwdWind(it)) },
                sunshineHours = sunshine1h?.let { dailySunshineHours(it, indices) },
                cloudCover = averageCloudCover,
                hours = hoursByDate[date].orEmpty().take(24),
            )
        }.take(3)

        // Reached when the time axis exists but every step lies before today.
        if (days.isEmpty()) {
            throw IllegalArgumentException("Keine Tageswerte in der Vorhersage gefunden.")
        }

        return WeatherForecast(
            generatedAt = generatedAt(root),
            days = days,
        )
    }

    /**
     * Collects every object at any depth, including wrappers, and treats each one that has a
     * readable date on or after today as a row. Keys are looked up through findValue, so a key
     * that merely ends with or contains an alias also counts.
     */
    private fun parseDailyObjects(root: Any?): List<WeatherForecastDay> {
        val objects = mutableListOf<JSONObject>()
        collectObjects(root, objects)
        val today = LocalDate.now(LOCAL_ZONE)

        val rows = objects.mapNotNull { obj ->
            val dateRaw = firstText(
                obj,
                "date", "datum", "day", "tag", "time", "datetime", "timestamp",
                "valid_time", "validTime", "valid_date", "validdate",
            ) ?: return@mapNotNull null

            val dateTime = parseDateTime(dateRaw)
            // A time part is detected by a colon or a T. A pure date like dd.MM.yyyy has neither,
            // so its row only feeds the daily aggregates.
            val hasTimePart = dateRaw.contains(':') || dateRaw.contains('T')
            // A pure date is tried first. Otherwise the date of the parsed date-time is used. An
            // object with neither is skipped.
            val date = parseLocalDate(dateRaw) ?: dateTime?.toLocalDate() ?: return@mapNotNull null
            if (date.isBefore(today)) return@mapNotNull null

            ForecastObjectRow(
                date = date,
                dateTime = if (hasTimePart) dateTime else null,
                icon = firstText(
                    obj,
                    "icon", "symbol", "weather", "wetter", "ww", "wwm",
                ),
                temperature = firstNumber(obj, "ttt", "temp", "temperature", "temperatur", "t2m")?.let { asCelsius(it) },
                dewPoint = firstNumber(obj, "td", "dewpoint", "dew_point", "dewpoint2m", "td2m", "taupunkt")?.let { asCelsius(it) },
                temperatureMin = firstNumber(obj, "tmin", "temp_min", "temperature_min", "tiefstwert", "tn")?.let { asCelsius(it) },
                temperatureMax = firstNumber(obj, "tmax", "temp_max", "temperature_max", "hoechstwert", "höchstwert", "tx")?.let { asCelsius(it) },
                precipitationAmount = firstNumber(obj, "rain", "regen", "precip", "precipitation", "niederschlag", "rr1c", "rr"),
                precipitationProbability = firstNumber(obj, "pop", "rain_probability", "precipitation_probability", "regenwahrscheinlichkeit", "niederschlagswahrscheinlichkeit", "r101"),
                windSpeed = firstNumber(obj, "wind", "wind_speed", "ff", "windgeschwindigkeit")?.let { if (hasDwdLikeKey(obj, "ff")) it * 3.6 else it },
                windGust = firstNumber(obj, "gust", "wind_gust", "boe", "böe", "fx1", "fx3", "fxh")?.let { if (hasDwdLikeKey(obj, "fx1", "fx3", "fxh")) it * 3.6 else it },
                sunshineHours = firstNumber(obj, "sunshine", "sunshine_duration", "sonnenschein", "sonnenscheindauer", "sonnenstunden", "sund1")?.let(::asSunshineHours),
                cloudCover = firstNumber(obj, "cloudcover", "cloud_cover", "clouds", "bewoelkung", "bewölkung", "neff", "n")?.let { asCloudPercent(it) },
                globalRadiation = firstNumber(obj, "rad1h", "rad1", "globalradiation", "global_radiation", "globalstrahlung", "solar", "solar_radiation", "solarradiation", "irradiance", "globalirradiance"),
            )
        }

        // Rows are merged per date in ascending order. Amounts and sunshine are summed,
        // probability and wind take the maximum, and cloud cover is averaged. Temperatures use
        // explicit min and max and fall back to plain temperatures. Each aggregate stays null when
        // no row supplied it.
        return rows.groupBy { it.date }
            .toSortedMap()
            .map { (date, dayRows) ->
                val amount = dayRows.mapNotNull { it.precipitationAmount }.takeIf { it.isNotEmpty() }?.sum()
                val probability = dayRows.mapNotNull { it.precipitationProbability }.maxOrNull()
                val averageCloudCover = dayRows.mapNotNull { it.cloudCover }.takeIf { it.isNotEmpty() }?.average()
                // The raw icon text with the highest iconPriority wins. For rows reading "Regen"
                // and "Sonne", "Regen" is kept because Rain ranks 6 and Sunny 1.
                val icon = dayRows.mapNotNull { it.icon }.maxByOrNull { iconPriority(iconFromValue(it)) }
                WeatherForecastDay(
                    dateLabel = dateLabel(date),
                    icon = iconForConditions(icon, amount, probability, averageCloudCover),
                    temperatureMin = dayRows.mapNotNull { it.temperatureMin }.minOrNull() ?: dayRows.mapNotNull { it.temperature }.minOrNull(),
                    temperatureMax = dayRows.mapNotNull { it.temperatureMax }.maxOrNull() ?: dayRows.mapNotNull { it.temperature }.maxOrNull(),
                    precipitationAmount = amount,
                    precipitationProbability = probability,
                    windSpeed = dayRows.mapNotNull { it.windSpeed }.maxOrNull(),
                    windGust = dayRows.mapNotNull { it.windGust }.maxOrNull(),
                    sunshineHours = dayRows.mapNotNull { it.sunshineHours }.takeIf { it.isNotEmpty() }?.sum(),
                    cloudCover = averageCloudCover,
                    hours = dayRows
                        .mapNotNull { row ->
                            val time = row.dateTime ?: return@mapNotNull null
                            // Hourly sunshine is taken only when the row holds at most one hour.
                            // For example, 0.5 becomes 30 minutes, while 2.0 is dropped as a
                            // longer total.
                            time to WeatherForecastHour(
                                timeLabel = "${time.format(HOUR_FORMATTER)} Uhr",
                                icon = iconForConditions(
                                    rawCode = row.icon,
                                    precipitationAmount = row.precipitationAmount,
                                    precipitationProbability = row.precipitationProbability,
                                    cloudCover = row.cloudCover,
                                ),
                                temperatureMin = row.temperatureMin ?: row.temperature,
                                temperatureMax = row.temperatureMax ?: row.temperature,
                                precipitationAmount = row.precipitationAmount,
                                precipitationProbability = row.precipitationProbability,
                                windSpeed = row.windSpeed,
                                windGust = row.windGust,
                                cloudCover = row.cloudCover,
                                dewPoint = row.dewPoint,
                                globalRadiationKjPerSquareMeter = row.globalRadiation,
                                sunshineMinutes = row.sunshineHours?.takeIf { it <= 1.0 }?.times(60.0)?.coerceIn(0.0, 60.0),
                                validAt = time,
                            )
                        }
                        .sortedBy { it.first }
                        .map { it.second }
                        .take(24),
                )
            }
            .take(3)
    }

    /**
     * Depth-first, with each object added before its children, so an outer object precedes the
     * rows nested in it.
     */
    private fun collectObjects(value: Any?, target: MutableList<JSONObject>) {
        when (value) {
            is JSONObject -> {
                target.add(value)
                for (key in value.keys()) collectObjects(value.opt(key), target)
            }
            is JSONArray -> {
                for (index in 0 until value.length()) collectObjects(value.opt(index), target)
            }
        }
    }

    /**
     * An array of at least three scalars becomes a series named after the nearest key. An array
     * holding objects or arrays is only descended into, and its children keep the same name. A
     * string with at least three whitespace-separated tokens also becomes a series, so "1 2 3"
     * yields three string values.
     */
    private fun collectSeries(value: Any?, name: String, target: MutableList<RawSeries>) {
        when (value) {
            is JSONObject -> value.keys().forEach { key ->
                collectSeries(value.opt(key), key, target)
            }
            is JSONArray -> {
                val scalarValues = scalarValues(value)
                if (scalarValues.size >= 3) target.add(RawSeries(name = name, values = scalarValues))
                for (index in 0 until value.length()) {
                    // Recursion runs even after the array was added, so a nested string element
                    // can add a series of its own.
                    collectSeries(value.opt(index), name, target)
                }
            }
            is String -> {
                val parts = value.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
                if (parts.size >= 3) target.add(RawSeries(name = name, values = parts))
            }
        }
    }

    /**
     * Descends objects key by key and compares each normalized key with TIME_STEP_NAMES. Under a
     * matching key, array elements or whitespace tokens are parsed as date-times. Scalar arrays
     * and strings under other keys are ignored. The maximum instant across the whole tree is
     * returned, or null.
     */
    private fun findLatestTimeStep(value: Any?, name: String): Instant? {
        val normalizedName = normalize(name)
        val isTimeStep = normalizedName in TIME_STEP_NAMES
        return when (value) {
            is JSONObject -> value.keys().asSequence().mapNotNull { key ->
                findLatestTimeStep(value.opt(key), key)
            }.maxOrNull()
            is JSONArray -> {
                if (isTimeStep) {
                    (0 until value.length()).mapNotNull { index ->
                        parseDateTime(value.opt(index))?.toInstant()
                    }.maxOrNull()
                } else {
                    // Only the first element decides whether the array is descended, so an array
                    // with scalars first and objects later is skipped.
                    val first = value.opt(0)
                    if (first is JSONObject || first is JSONArray) {
                        (0 until value.length()).mapNotNull { index ->
                            findLatestTimeStep(value.opt(index), name)
                        }.maxOrNull()
                    } else {
                        null
                    }
                }
            }
            is String -> {
                if (!isTimeStep) {
                    null
                } else {
                    value.trim().split(Regex("\\s+")).mapNotNull { part ->
                        parseDateTime(part)?.toInstant()
                    }.maxOrNull()
                }
            }
            else -> null
        }
    }

    private fun scalarValues(array: JSONArray): List<Any?> {
        val values = mutableListOf<Any?>()
        for (index in 0 until array.length()) {
            val value = array.opt(index)
            // A single object or array among the elements rejects the whole array as a series.
            // JSON nulls are kept so positions do not shift.
            if (value is JSONObject || value is JSONArray) return emptyList()
            values.add(value)
        }
        return values
    }

    /**
     * The first pass looks for an exact normalized name over all series before any loose match is
     * tried. The fallback accepts a name ending with an alias of at least two characters or
     * containing one of at least four. Within each pass the order of the series decides, not the
     * order of the aliases.
     */
    private fun findSeries(series: List<RawSeries>, vararg aliases: String): RawSeries? {
        val normalizedAliases = aliases.map(::normalize).toSet()
        series.firstOrNull { normalize(it.name) in normalizedAliases }?.let { return it }
        return series.firstOrNull { item ->
            val name = normalize(item.name)
            normalizedAliases.any { alias -> (alias.length >= 2 && name.endsWith(alias)) || (alias.length >= 4 && name.contains(alias)) }
        }
    }

    /**
     * A name equal to or ending with ff, fx1, fx3 or fxh marks wind given in m/s, which callers
     * multiply by 3.6 into km/h. For example, 10 m/s becomes 36 km/h. A null series gives an empty
     * name and therefore false.
     */
    private fun isDwdWind(series: RawSeries?): Boolean {
        val name = normalize(series?.name.orEmpty())
        return name in setOf("ff", "fx1", "fx3", "fxh") ||
            name.endsWith("ff") ||
            name.endsWith("fx1") ||
            name.endsWith("fx3") ||
            name.endsWith("fxh")
    }

    /**
     * Non-numeric and missing entries are skipped. An empty day gives null.
     */
    private fun dailyMin(series: RawSeries, indices: List<Int>, convertKelvin: Boolean = false): Double? {
        return indices.mapNotNull { valueAt(series, it) }.map { if (convertKelvin) asCelsius(it) else it }.minOrNull()
    }

    /**
     * The conversions run in a fixed order: Kelvin, then m/s, then oktas. The maximum is taken
     * after converting.
     */
    private fun dailyMax(series: RawSeries, indices: List<Int>, convertKelvin: Boolean = false, convertMetersPerSecond: Boolean = false, convertCloudCover: Boolean = false): Double? {
        return indices.mapNotNull { valueAt(series, it) }
            .map { if (convertKelvin) asCelsius(it) else it }
            .map { if (convertMetersPerSecond) it * 3.6 else it }
            .map { if (convertCloudCover) asCloudPercent(it) else it }
            .maxOrNull()
    }

    private fun dailySum(series: RawSeries, indices: List<Int>): Double? {
        val values = indices.mapNotNull { valueAt(series, it) }
        if (values.isEmpty()) return null
        return values.sum()
    }

    // With more than ten values only the three-hourly steps are summed, so overlapping sums are not counted twice.
    private fun dailyThreeHourSum(series: RawSeries, indices: List<Int>, times: List<ZonedDateTime>): Double? {
        val indexedValues = indices.mapNotNull { index -> valueAt(series, index)?.let { index to it } }
        if (indexedValues.isEmpty()) return null
        val filtered = if (indexedValues.size > 10) {
            indexedValues.filter { (index, _) -> times.getOrNull(index)?.hour?.rem(3) == 0 }
                .ifEmpty { indexedValues.filterIndexed { position, _ -> position % 3 == 0 } }
        } else {
            indexedValues
        }
        return filtered.map { it.second }.takeIf { it.isNotEmpty() }?.sum()
    }

    private fun dailyAverage(series: RawSeries, indices: List<Int>, convertCloudCover: Boolean = false): Double? {
        // The average is taken after conversion, so oktas and percent are never mixed in one mean.
        return indices.mapNotNull { valueAt(series, it) }
            .map { if (convertCloudCover) asCloudPercent(it) else it }
            .takeIf { it.isNotEmpty() }
            ?.average()
    }

    // The unit (seconds, minutes or hours) is guessed from the largest value of the day, and
    // seconds, as for the hourly values, from the largest value of the whole series.
    private fun dailySunshineHours(series: RawSeries, indices: List<Int>): Double? {
        val values = indices.mapNotNull { valueAt(series, it) }
        if (values.isEmpty()) return null
        val maxValue = values.maxOrNull() ?: return null
        // values is non-empty here, so the whole series has a maximum. The fallback only keeps the
        // type nullable-safe.
        val seriesMaxValue = seriesMax(series) ?: maxValue
        // Above 1440 in the series the values are seconds and are summed; above 60 they are a
        // running minute total, so only the largest counts; above 1.5 they are minutes per step;
        // otherwise they are hours. For example, [1800, 3600] gives 1.5 h, and so does a cloudy
        // day's [300 x 18] when another day passes 1440; a largest value of 300 gives 5 h.
        return when {
            seriesMaxValue > 1440.0 -> values.sumOf { it / 3600.0 }
            maxValue > 60.0 -> maxValue / 60.0
            maxValue > 1.5 -> values.sumOf { it / 60.0 }
            else -> values.sum()
        }
    }

    /**
     * Gives minutes of sunshine for one step, clamped to 0 to 60. A series whose maximum lies
     * above 60 and at most 1440 is read as running minute totals and yields no hourly value at
     * all. Otherwise, for example, 1800 gives 30, 45 stays 45, and 0.5 gives 30.
     */
    private fun hourlySunshineMinutesAt(series: RawSeries?, index: Int): Double? {
        if (series == null) return null
        val maxValue = seriesMax(series) ?: return null
        if (maxValue > 60.0 && maxValue <= 1440.0) return null
        val value = valueAt(series, index) ?: return null
        return when {
            value > 1440.0 -> value / 60.0
            value > 60.0 -> value / 60.0
            value > 1.5 -> value
            else -> value * 60.0
        }.coerceIn(0.0, 60.0)
    }

    /**
     * An index past the end, a JSON null or a non-numeric entry gives null.
     */
    private fun valueAt(series: RawSeries, index: Int): Double? = series.values.getOrNull(index)?.let(::toNumberOrNull)

    // The sunshine unit rules read the largest value of the whole series.
    private fun seriesMax(series: RawSeries): Double? = series.values.mapNotNull { toNumberOrNull(it) }.maxOrNull()

    /**
     * Null for a missing series or value. Kelvin is converted before the m/s factor.
     */
    private fun convertedAt(
        series: RawSeries?,
        index: Int,
        convertKelvin: Boolean = false,
        convertMetersPerSecond: Boolean = false,
    ): Double? {
        if (series == null) return null
        val value = valueAt(series, index) ?: return null
        val withKelvin = if (convertKelvin) asCelsius(value) else value
        return if (convertMetersPerSecond) withKelvin * 3.6 else withKelvin
    }

    private fun chooseIcon(
        indices: List<Int>,
        weatherCode: RawSeries?,
        precipitationAmount: Double?,
        precipitationProbability: Double?,
        averageCloudCover: Double?,
    ): WeatherForecastIcon {
        // Collects the raw codes of the day's steps and passes the highest-ranked one on. A
        // missing code series leaves rawCode null.
        val codes = indices.mapNotNull { index -> weatherCode?.values?.getOrNull(index)?.toString() }
        return iconForConditions(
            rawCode = codes.maxByOrNull { iconPriority(iconFromValue(it)) },
            precipitationAmount = precipitationAmount,
            precipitationProbability = precipitationProbability,
            cloudCover = averageCloudCover,
        )
    }

    private fun iconForConditions(
        rawCode: String?,
        precipitationAmount: Double?,
        precipitationProbability: Double?,
        cloudCover: Double?,
    ): WeatherForecastIcon {
        // An unreadable or missing code counts as Unknown, which loses to any cloud-based icon
        // below.
        val codeIcon = rawCode?.let { iconFromValue(it) } ?: WeatherForecastIcon.Unknown
        // Thunderstorm, snow and fog from the code win over every measured value.
        if (codeIcon in setOf(WeatherForecastIcon.Thunderstorm, WeatherForecastIcon.Snow, WeatherForecastIcon.Fog)) return codeIcon

        val precipAmount = precipitationAmount ?: 0.0
        val precipProbability = precipitationProbability ?: 0.0
        // Rain is shown for any positive amount, or a probability of at least 45, or a probability
        // of at least 35 with at least 50 percent cloud, or a rain code. For example, probability
        // 40 with cloud 60 gives Rain, while probability 40 with cloud 40 falls through to
        // PartlyCloudy.
        if (precipAmount > 0.0 || precipProbability >= 45.0 || (precipProbability >= 35.0 && (cloudCover ?: 0.0) >= 50.0) || codeIcon == WeatherForecastIcon.Rain) {
            return WeatherForecastIcon.Rain
        }

        return when {
            // Without cloud cover the code's icon stands, which may be Unknown, Mixed, Sunny,
            // PartlyCloudy or Cloudy.
            cloudCover == null -> codeIcon
            cloudCover >= 70.0 -> WeatherForecastIcon.Cloudy
            cloudCover >= 25.0 -> WeatherForecastIcon.PartlyCloudy
            else -> WeatherForecastIcon.Sunny
        }
    }

    /**
     * Used only to pick the most severe code within a day or a group of rows. A higher number
     * wins.
     */
    private fun iconPriority(icon: WeatherForecastIcon): Int = when (icon) {
        WeatherForecastIcon.Thunderstorm -> 8
        WeatherForecastIcon.Snow -> 7
        WeatherForecastIcon.Rain -> 6
        WeatherForecastIcon.Mixed -> 5
        WeatherForecastIcon.Fog -> 4
        WeatherForecastIcon.Cloudy -> 3
        WeatherForecastIcon.PartlyCloudy -> 2
        WeatherForecastIcon.Sunny -> 1
        WeatherForecastIcon.Unknown -> 0
    }

    // Numeric weather codes are checked first, then keywords in the text.
    private fun iconFromValue(raw: String): WeatherForecastIcon {
        val text = raw.trim()
        val lower = text.lowercase(Locale.ROOT)
        // Decimal codes are rounded first, so "45.4" is read as 45 and gives Fog. Numbers outside
        // the listed ranges fall through to the keyword checks, which find nothing in digits and
        // give Unknown.
        val number = text.toDoubleOrNull()?.roundToInt()
        if (number != null) {
            when (number) {
                in 95..99 -> return WeatherForecastIcon.Thunderstorm
                in 70..79 -> return WeatherForecastIcon.Snow
                in 50..69 -> return WeatherForecastIcon.Rain
                in 40..49 -> return WeatherForecastIcon.Fog
                in 80..84 -> return WeatherForecastIcon.Rain
                in 85..94 -> return WeatherForecastIcon.Snow
                0 -> return WeatherForecastIcon.Sunny
                in 1..2 -> return WeatherForecastIcon.PartlyCloudy
                in 3..4 -> return WeatherForecastIcon.Cloudy
            }
        }
        // Keywords are checked in this order, so a text naming both rain and sun becomes Rain.
        return when {
            "gewitter" in lower || "thunder" in lower -> WeatherForecastIcon.Thunderstorm
            "schnee" in lower || "snow" in lower -> WeatherForecastIcon.Snow
            "regen" in lower || "rain" in lower -> WeatherForecastIcon.Rain
            "nebel" in lower || "fog" in lower -> WeatherForecastIcon.Fog
            "wolke" in lower || "cloud" in lower || "bedeckt" in lower -> WeatherForecastIcon.Cloudy
            "heiter" in lower || "partly" in lower -> WeatherForecastIcon.PartlyCloudy
            "sonne" in lower || "sun" in lower || "klar" in lower -> WeatherForecastIcon.Sunny
            else -> WeatherForecastIcon.Unknown
        }
    }

    /**
     * Aliases are tried in the order given, so earlier aliases take priority. A JSON null reads as
     * the text null and is skipped like blank text or "?".
     */
    private fun firstText(obj: JSONObject, vararg aliases: String): String? {
        for (alias in aliases) {
            val value = findValue(obj, alias)?.toString()?.trim()
            if (!value.isNullOrEmpty() && value != "null" && value != "?") return value
        }
        return null
    }

    private fun firstNumber(obj: JSONObject, vararg aliases: String): Double? {
        for (alias in aliases) {
            val value = findValue(obj, alias) ?: continue
            // A value that does not parse as a number moves on to the next alias instead of ending
            // the search.
            return toNumberOrNull(value) ?: continue
        }
        return null
    }

    private fun hasDwdLikeKey(obj: JSONObject, vararg aliases: String): Boolean {
        // Goes through findValue, so any key ending with one of the aliases counts, even when its
        // value is a JSON null.
        return aliases.any { findValue(obj, it) != null }
    }

    // Exact key match first, then a key ending with or containing the alias.
    private fun findValue(obj: JSONObject, alias: String): Any? {
        val normalizedAlias = normalize(alias)
        for (key in obj.keys()) {
            // The loose matching below only applies when no key matches exactly. This keeps, for
            // example, key "td" from being shadowed by a longer key ending in td.
            if (normalize(key) == normalizedAlias) return obj.opt(key)
        }
        for (key in obj.keys()) {
            val normalizedKey = normalize(key)
            // Suffix matching needs an alias of at least two characters and containment one of at
            // least four. For example, alias "rain" matches key "rain_sum", while alias "n"
            // matches only a key named N or n.
            if ((normalizedAlias.length >= 2 && normalizedKey.endsWith(normalizedAlias)) ||
                (normalizedAlias.length >= 4 && normalizedKey.contains(normalizedAlias))
            ) {
                return obj.opt(key)
            }
        }
        return null
    }

    /**
     * Strings have commas turned into dots, and then the first signed decimal inside the text is
     * taken. "12,5 mm" gives 12.5 and "-3" gives -3.0. Booleans, JSON nulls and containers give
     * null.
     */
    private fun toNumberOrNull(value: Any?): Double? = when (value) {
        is Number -> value.toDouble()
        is String -> value.trim().replace(',', '.').let { text ->
            "[-+]?\\d+(?:\\.\\d+)?".toRegex().find(text)?.value?.toDoubleOrNull()
        }
        else -> null
    }

    // Values above 170 are taken as Kelvin.
    private fun asCelsius(value: Double): Double = if (value > 170.0) value - 273.15 else value

    // Values from 0 to 8 are taken as oktas.
    private fun asCloudPercent(value: Double): Double {
        // For example, 4 oktas give 50 and 6 give 75. Values outside 0 to 8 are clamped to 0 to
        // 100, so 80 stays 80. Any percentage from 0 to 8 is also read as oktas, so 5 becomes
        // 62.5.
        return if (value in 0.0..8.0) (value / 8.0) * 100.0 else value.coerceIn(0.0, 100.0)
    }

    /**
     * Values above 120 are seconds, values above 24 are minutes, and the rest are hours. For
     * example, 7200 gives 2.0, 90 gives 1.5 and 6 stays 6.
     */
    private fun asSunshineHours(value: Double): Double = when {
        value > 120.0 -> value / 3600.0
        value > 24.0 -> value / 60.0
        else -> value
    }

    /**
     * Formats are tried from most to least specific: instant, offset date-time, local date-time
     * patterns, then a pure date at the start of the day. Every result is expressed in LOCAL_ZONE.
     * Null, blank text and JSON nulls give null.
     */
    private fun parseDateTime(value: Any?): ZonedDateTime? {
        val raw = value?.toString()?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // Instant.parse only accepts the ISO form ending in Z. That instant is then shown in
        // Berlin local time.
        parseInstantText(raw)?.let { instant ->
            return ZonedDateTime.ofInstant(instant, LOCAL_ZONE)
        }
        parseOffsetDateTimeText(raw)?.let { offsetDateTime ->
            return offsetDateTime.atZoneSameInstant(LOCAL_ZONE)
        }
        // Texts without an offset are taken as Berlin wall-clock time.
        for (formatter in DATE_TIME_FORMATTERS) {
            try {
                return LocalDateTime.parse(raw, formatter).atZone(LOCAL_ZONE)
            } catch (e: DateTimeParseException) {
                // try the next format
            }
        }
        return parseLocalDate(raw)?.atStartOfDay(LOCAL_ZONE)
    }

    private fun parseInstantText(raw: String): Instant? {
        return runCatching { Instant.parse(raw) }.getOrNull()
    }

    private fun parseOffsetDateTimeText(raw: String): OffsetDateTime? {
        return runCatching { OffsetDateTime.parse(raw) }.getOrNull()
    }

    /**
     * Only full dates in ISO year-month-day or dd.MM.yyyy form are accepted. Any text with a time
     * part fails both patterns.
     */
    private fun parseLocalDate(raw: String): LocalDate? {
        // This list is rebuilt on each call, unlike DATE_TIME_FORMATTERS.
        val formatters = listOf(
            DateTimeFormatter.ISO_LOCAL_DATE,
            DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.GERMANY),
        )
        for (formatter in formatters) {
            try {
                return LocalDate.parse(raw, formatter)
            } catch (e: DateTimeParseException) {
                // try the next format
            }
        }
        return null
    }

    private fun dateLabel(date: LocalDate): String {
        val today = LocalDate.now(LOCAL_ZONE)
        // Today and tomorrow get German words. Later days get the short German weekday name,
        // followed by a comma, a space and the day-month text.
        val prefix = when (date) {
            today -> "Heute"
            today.plusDays(1) -> "Morgen"
            else -> date.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.GERMANY)
        }
        return "$prefix, ${date.format(DAY_FORMATTER)}"
    }

    private fun generatedAt(root: Any?): String? {
        // Only the root object's own keys are searched, still with findValue's loose matching. A
        // root array gives null.
        val obj = root as? JSONObject ?: return null
        return firstText(obj, "generated_at", "generatedAt", "created_at", "createdAt", "updated_at", "updatedAt", "stand", "issue_time")
    }

    // Strips accents, lowercases and keeps only letters and digits.
    private fun normalize(value: String): String {
        // NFD splits accented letters into base letter plus mark, and the marks are then removed.
        // For example, "Böe" becomes "boe" and "dew_point" becomes "dewpoint".
        val decomposed = Normalizer.normalize(value, Normalizer.Form.NFD)
        return decomposed.replace("\\p{M}+".toRegex(), "").lowercase(Locale.ROOT).replace("[^a-z0-9]".toRegex(), "")
    }

    /**
     * Tried in this order after instant and offset parsing have failed. ISO local date-time covers
     * the T-separated form, and the others cover space-separated and German day-first forms.
     */
    private val DATE_TIME_FORMATTERS = listOf(
        DateTimeFormatter.ISO_LOCAL_DATE_TIME,
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.GERMANY),
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.GERMANY),
        DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss", Locale.GERMANY),
        DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.GERMANY),
    )

    /**
     * Stored already normalized because they are compared with normalize(key). For example, a key
     * "forecast_time_steps" matches "forecasttimesteps".
     */
    private val TIME_STEP_NAMES = setOf(
        "timestep",
        "timesteps",
        "forecasttimestep",
        "forecasttimesteps",
        "forecasttime",
        "forecasttimes",
    )
}
