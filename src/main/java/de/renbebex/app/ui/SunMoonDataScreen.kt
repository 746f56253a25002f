/*
 * Renders the sun and moon data screen: a header with refresh and back actions sits above a
 * pull-to-refresh area that shows the loaded data, a spinner or an error. When data is present,
 * rise, zenith and set times are looked up by label across all sections and loose entries, and
 * each complete set becomes a timeline card. Each card draws a sky-coloured track with direction
 * arrows, a zenith line and two positioned body images, then lists the three times and a
 * remaining-time text. Below the timelines the raw values appear as section cards, as single entry
 * cards, or as an empty-state card. The duration helpers at the end wrap across midnight, so a
 * span that crosses the day boundary never comes out negative.
 */
package de.renbebex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil3.compose.SubcomposeAsyncImage
import de.renbebex.app.data.SunMoonData
import de.renbebex.app.data.SunMoonEntry
import de.renbebex.app.data.SunMoonSection
import java.time.Duration
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Top-level screen composable; it holds no state of its own and draws everything from uiState.
 * Both the header and the pull gesture call the same onRefresh callback.
 */
@Composable
fun SunMoonDataScreen(
    uiState: SunMoonDataUiState,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
) {
    // Surface supplies the themed background and content colour for everything below.
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header receives isRefreshing, so it can reflect a running refresh even while old
            // data stays visible.
            StationPageHeader(
                title = "Sonne & Mond",
                subtitle = "Sonnen- und Monddaten · Gevenich",
                isRefreshing = uiState.isRefreshing,
                onRefresh = onRefresh,
                onBack = onBack,
            )
            PullToRefreshBox(
                isRefreshing = uiState.isRefreshing,
                onRefresh = onRefresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                // Order matters: existing data wins even during a refresh, so a reload never
                // blanks the screen. The spinner shows only when there is no data yet and a
                // refresh runs. Otherwise the error view shows uiState.errorMessage, or a fixed
                // text when that is null.
                when {
                    uiState.data != null -> SunMoonContent(uiState.data, uiState.errorMessage, uiState.isFromCache)
                    uiState.isRefreshing -> SunMoonLoading()
                    else -> SunMoonError(uiState.errorMessage ?: "Noch keine Sonne- und Monddaten vorhanden.", onRefresh)
                }
            }
        }
    }
}

@Composable
private fun SunMoonContent(
    data: SunMoonData,
    message: String?,
    isFromCache: Boolean,
) {
    // One scrolling list holds the optional banner, the timeline block and then the entry cards.
    // Items are spaced 12dp apart, with extra bottom padding above the navigation bar.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        contentPadding = PaddingValues(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 28.dp),
    ) {
        // A banner appears if there is a message or the data came from cache. isWarning follows
        // only isFromCache, so a message on fresh data shows as a normal banner. Cached data with
        // no message gets a fixed caption.
        if (message != null || isFromCache) {
            item {
                StatusBanner(
                    message = message ?: "Gespeicherte Sonne- und Monddaten",
                    isWarning = isFromCache,
                )
            }
        }
        // Both timelines are built from the same data and differ only in the labels they search
        // for. Each is null unless all three of its times are found and parse.
        val sunTimeline = asTimeline(
            data = data,
            title = "Sonnenlauf",
            icon = TimelineIcon.Sun,
            riseLabel = "Sonnenaufgang",
            zenithLabel = "Sonnenzenit",
            setLabel = "Sonnenuntergang",
        )
        val moonTimeline = asTimeline(
            data = data,
            title = "Mondlauf",
            icon = TimelineIcon.Moon,
            riseLabel = "Mondaufgang",
            zenithLabel = "Mondzenit",
            setLabel = "Monduntergang",
        )
        // Both timeline cards share one list item, so they scroll as a block. If only one timeline
        // resolves, only that card is drawn.
        if (sunTimeline != null || moonTimeline != null) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    sunTimeline?.let { SunMoonTimelineCard(timeline = it) }
                    moonTimeline?.let { SunMoonTimelineCard(timeline = it) }
                }
            }
        }
        // Sections take precedence. Loose entries are listed only when there are no sections, and
        // the empty card appears only when both lists are empty. asTimeline still reads both
        // lists, so a time can feed a timeline without being listed as a card.
        if (data.sections.isNotEmpty()) {
            items(data.sections) { section ->
                SunMoonSectionCard(section = section)
            }
        } else if (data.entries.isEmpty()) {
            item {
                EmptySunMoonCard(rawText = data.rawText)
            }
        } else {
            items(data.entries) { entry ->
                SunMoonEntryCard(entry = entry)
            }
        }
    }
}

/**
 * Lays out one timeline: a title row, the 116dp-high graphic, the three time labels and a centred
 * remaining-time line.
 */
@Composable
private fun SunMoonTimelineCard(timeline: AstronomicalTimeline) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(15.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = timeline.title,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.width(8.dp))
                // Each icon maps to a short caption, so a new TimelineIcon value would need its
                // own branch here.
                Text(
                    text = when (timeline.icon) {
                        TimelineIcon.Sun -> "Sonne"
                        TimelineIcon.Moon -> "Mond"
                    },
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            TimelineGraphic(
                timeline = timeline,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(116.dp),
            )
            // SpaceBetween pins rise to the left edge, set to the right and zenith to the middle,
            // in the same order as the arrows and zenith line in the graphic.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                TimelineTimeLabel(
                    label = timeline.riseLabel,
                    time = timeline.riseTime,
                )
                TimelineTimeLabel(
                    label = timeline.zenithLabel,
                    time = timeline.zenithTime,
                    textAlign = TextAlign.Center,
                )
                TimelineTimeLabel(
                    label = timeline.setLabel,
                    time = timeline.setTime,
                    textAlign = TextAlign.End,
                )
            }
            Text(
                text = timeline.remainingText(),
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun TimelineGraphic(
    timeline: AstronomicalTimeline,
    modifier: Modifier = Modifier,
) {
    // BoxWithConstraints exposes the measured maxWidth and maxHeight that TimelineBodyImage needs
    // to place its images. The canvas is drawn first, so both images sit on top of it.
    BoxWithConstraints(modifier = modifier) {
        TimelineCanvas(timeline = timeline, modifier = Modifier.fillMaxSize())
        // Smaller image marking the zenith position, placed near the top of the graphic above the
        // zenith line.
        TimelineBodyImage(
            timeline = timeline,
            fraction = timeline.zenithFraction(),
            yFraction = ZENITH_IMAGE_Y_FRACTION,
            sizeDp = 36,
        )
        // Larger image marking the current position, centred vertically on the track.
        TimelineBodyImage(
            timeline = timeline,
            fraction = timeline.currentFraction(),
            yFraction = TRACK_Y_FRACTION,
            sizeDp = 50,
        )
    }
}

/**
 * Draws the static background: the gradient sky, the shadowed track, the zenith line and the rise
 * and set arrows. Horizontal positions use the same TRACK_* fractions as TimelineBodyImage, so the
 * images line up with the track.
 */
@Composable
private fun TimelineCanvas(
    timeline: AstronomicalTimeline,
    modifier: Modifier = Modifier,
) {
    val isSun = timeline.icon == TimelineIcon.Sun
    // A light day gradient for the sun and a dark night gradient for the moon. The same isSun flag
    // also picks the track and arrow colours.
    val skyBrush = Brush.verticalGradient(
        colors = if (isSun) {
            listOf(Color(0xFFDDEEFF), Color(0xFFC9DDF0))
        } else {
            listOf(Color(0xFF202A44), Color(0xFF38415C))
        },
    )
    Canvas(
        modifier = modifier
            .background(skyBrush, RoundedCornerShape(8.dp)),
    ) {
        // With a 400px-wide canvas the track runs from x=32 to x=368 (8% to 92%). With a
        // 116dp-high canvas its centre lies at about 67.3dp.
        val left = size.width * TRACK_START_FRACTION
        val right = size.width * TRACK_END_FRACTION
        val y = size.height * TRACK_Y_FRACTION
        val trackHeight = 18.dp.toPx()
        val top = y - trackHeight / 2f
        val labelTop = size.height * 0.14f
        // The shadow is drawn first and shifted 4dp right and 5dp down, so the real track painted
        // next covers all but its lower-right edge.
        drawRoundRect(
            color = Color.Black.copy(alpha = 0.2f),
            topLeft = Offset(left + 4.dp.toPx(), top + 5.dp.toPx()),
            size = Size(right - left, trackHeight),
            cornerRadius = CornerRadius(2.dp.toPx()),
        )
        drawRoundRect(
            color = if (isSun) Color(0xFFE6E6E6) else Color(0xFFB7BED4),
            topLeft = Offset(left, top),
            size = Size(right - left, trackHeight),
            cornerRadius = CornerRadius(2.dp.toPx()),
        )

        // zenithFraction is used here without clamping, unlike TimelineBodyImage, which clamps its
        // fraction to 0..1. The line runs from 24dp below labelTop down to the bottom edge of the
        // track.
        val zenithX = left + (right - left) * timeline.zenithFraction()
        drawLine(
            color = Color.Gray.copy(alpha = 0.6f),
            start = Offset(zenithX, labelTop + 24.dp.toPx()),
            end = Offset(zenithX, y + trackHeight / 2f),
            strokeWidth = 2.dp.toPx(),
        )

        // The rise arrow sits at the left end of the track and the set arrow at the right end,
        // matching the label order below the graphic.
        drawDirectionMarker(
            x = left,
            trackTop = top,
            up = true,
            color = if (isSun) Color(0xFF28A628) else Color(0xFF8FA6FF),
        )
        drawDirectionMarker(
            x = right,
            trackTop = top,
            up = false,
            color = if (isSun) Color(0xFFD7191C) else Color(0xFFD3D9FF),
        )
    }
}

/**
 * Extension on BoxWithConstraintsScope so maxWidth and maxHeight are available. The image is
 * offset so that its centre, not its top-left corner, lands on the computed point.
 */
@Composable
private fun BoxWithConstraintsScope.TimelineBodyImage(
    timeline: AstronomicalTimeline,
    fraction: Float,
    yFraction: Float,
    sizeDp: Int,
) {
    val bodySize = sizeDp.dp
    // Map the fraction onto the track, which spans TRACK_START_FRACTION..TRACK_END_FRACTION of the width.
    val xFraction = TRACK_START_FRACTION +
        fraction.coerceIn(0f, 1f) * (TRACK_END_FRACTION - TRACK_START_FRACTION)
    // Worked example: fraction 0.5 gives xFraction 0.08 + 0.5 × 0.84 = 0.5. In a 300dp-wide box
    // with a 50dp image, xOffset = 150 − 25 = 125dp, which centres the image.
    val xOffset = maxWidth * xFraction - bodySize / 2f
    val yOffset = maxHeight * yFraction - bodySize / 2f
    // The image is loaded from timeline.icon.imageUrl. Both the loading and error states fall back
    // to the locally drawn icon, so something always marks the position even without a network.
    SubcomposeAsyncImage(
        model = timeline.icon.imageUrl,
        contentDescription = when (timeline.icon) {
            TimelineIcon.Sun -> "Sonne auf der Zeitleiste"
            TimelineIcon.Moon -> "Mond auf der Zeitleiste"
        },
        modifier = Modifier
            .offset(x = xOffset, y = yOffset)
            .size(bodySize),
        loading = { TimelineFallbackIcon(timeline.icon, Modifier.fillMaxSize()) },
        success = ComposableSingletonsSunMoonDataScreen.getImageSuccessContent(),
        error = { TimelineFallbackIcon(timeline.icon, Modifier.fillMaxSize()) },
        contentScale = ContentScale.Fit,
    )
}

/**
 * Vector fallback for the remote image, drawn centred with a radius of 36% of the smaller side.
 */
@Composable
private fun TimelineFallbackIcon(
    icon: TimelineIcon,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        drawBodyIcon(icon, center = Offset(size.width / 2f, size.height / 2f), radius = size.minDimension * 0.36f)
    }
}

/**
 * The time is formatted as zero-padded 24-hour HH:mm with " Uhr" appended, so 6:05 becomes "06:05
 * Uhr". The label text goes underneath.
 */
@Composable
private fun TimelineTimeLabel(
    label: String,
    time: LocalTime,
    textAlign: TextAlign = TextAlign.Start,
) {
    // The Column alignment is derived from textAlign, so each block's edge follows its position in
    // the row. Any value other than End or Center, including the default Start, aligns to the
    // start.
    Column(
        horizontalAlignment = when (textAlign) {
            TextAlign.End -> Alignment.End
            TextAlign.Center -> Alignment.CenterHorizontally
            else -> Alignment.Start
        },
    ) {
        Text(
            text = time.format(TIME_FORMATTER) + " Uhr",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            textAlign = textAlign,
        )
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = textAlign,
        )
    }
}

/**
 * Draws either body using only circles and lines, scaled entirely from radius so it fits any box.
 */
private fun DrawScope.drawBodyIcon(
    icon: TimelineIcon,
    center: Offset,
    radius: Float,
) {
    when (icon) {
        TimelineIcon.Sun -> {
            // Sixteen rays spaced PI/8 (22.5°) apart. Each runs from 1.05 to 1.45 × radius, so it
            // starts just outside the disc. With radius 10px, a ray spans 10.5px to 14.5px from
            // the centre.
            repeat(16) { index ->
                val angle = index * (PI / 8.0)
                val start = Offset(
                    x = center.x + cos(angle).toFloat() * radius * 1.05f,
                    y = center.y + sin(angle).toFloat() * radius * 1.05f,
                )
                val end = Offset(
                    x = center.x + cos(angle).toFloat() * radius * 1.45f,
                    y = center.y + sin(angle).toFloat() * radius * 1.45f,
                )
                drawLine(
                    color = Color(0xFFFFA000),
                    start = start,
                    end = end,
                    strokeWidth = radius * 0.12f,
                    cap = StrokeCap.Round,
                )
            }
            // The filled disc is drawn after the rays, then outlined with a stroke 10% of radius
            // wide.
            drawCircle(color = Color(0xFFFFD54F), radius = radius, center = center)
            drawCircle(
                color = Color(0xFFFFA000),
                radius = radius,
                center = center,
                style = Stroke(width = radius * 0.1f),
            )
        }
        // The crescent comes from a bright disc overlaid by a slightly smaller, darker disc. The
        // dark disc is shifted 0.38 × radius right and 0.08 × radius up, leaving only a sliver on
        // the left.
        TimelineIcon.Moon -> {
            drawCircle(color = Color(0xFFE7ECFF), radius = radius, center = center)
            drawCircle(
                color = Color(0xFF3B4563),
                radius = radius * 0.95f,
                center = Offset(center.x + radius * 0.38f, center.y - radius * 0.08f),
            )
        }
    }
}

// Draws a vertical arrow above the track: pointing up for rise, pointing down for set.
private fun DrawScope.drawDirectionMarker(
    x: Float,
    trackTop: Float,
    up: Boolean,
    color: Color,
) {
    // Every length is in dp, so the marker is 8 + 30 + 14 = 52dp tall above the track top whatever
    // the canvas size. On the 116dp graphic the track top lies at about 58.3dp, which leaves the
    // marker about 6dp from the top edge.
    val gap = 8.dp.toPx()
    val stemLength = 30.dp.toPx()
    val arrowLength = 14.dp.toPx()
    val arrowHalfWidth = 8.dp.toPx()
    if (up) {
        // Rise: the stem starts 8dp above the track and rises 30dp, and the triangle's base sits
        // on the stem's top with its tip 14dp higher.
        val stemBottom = trackTop - gap
        val arrowBottom = stemBottom - stemLength
        val arrowTip = arrowBottom - arrowLength
        drawLine(
            color = color,
            start = Offset(x, stemBottom),
            end = Offset(x, arrowBottom),
            strokeWidth = 4.dp.toPx(),
            cap = StrokeCap.Round,
        )
        val path = Path().apply {
            moveTo(x, arrowTip)
            lineTo(x - arrowHalfWidth, arrowBottom)
            lineTo(x + arrowHalfWidth, arrowBottom)
            close()
        }
        drawPath(path, color)
    } else {
        // Set: the tip sits 8dp above the track, pointing down at it. The base is 14dp higher and
        // the stem continues 30dp above the base.
        val arrowTip = trackTop - gap
        val arrowBottom = arrowTip - arrowLength
        val stemTop = arrowBottom - stemLength
        drawLine(
            color = color,
            start = Offset(x, stemTop),
            end = Offset(x, arrowBottom),
            strokeWidth = 4.dp.toPx(),
            cap = StrokeCap.Round,
        )
        val path = Path().apply {
            moveTo(x, arrowTip)
            lineTo(x - arrowHalfWidth, arrowBottom)
            lineTo(x + arrowHalfWidth, arrowBottom)
            close()
        }
        drawPath(path, color)
    }
}

/**
 * One card per section, with a bold title followed by every entry of that section as a label/value
 * pair.
 */
@Composable
private fun SunMoonSectionCard(section: SunMoonSection) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(15.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = section.title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            section.entries.forEach { entry ->
                SunMoonEntryRow(entry = entry)
            }
        }
    }
}

/**
 * Wraps a single loose entry in its own card; used only when the data has no sections.
 */
@Composable
private fun SunMoonEntryCard(entry: SunMoonEntry) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(15.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            SunMoonEntryRow(entry = entry)
        }
    }
}

/**
 * Shared label/value layout: the label sits small and muted above the emphasised value.
 */
@Composable
private fun SunMoonEntryRow(entry: SunMoonEntry) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = entry.label,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = entry.value,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Shown when there are neither sections nor entries. It shows rawText when that is non-null and
 * not blank, otherwise a fixed explanation.
 */
@Composable
private fun EmptySunMoonCard(rawText: String?) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(15.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Noch keine sichtbaren Werte",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = rawText?.takeIf { it.isNotBlank() }
                    ?: "Die Datenquelle ist erreichbar, liefert aktuell aber keine sichtbaren Sonne- und Monddaten.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun SunMoonLoading() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator()
    }
}

/**
 * Full-screen centred error with a retry button. The button is wired to the same onRefresh passed
 * into the screen.
 */
@Composable
private fun SunMoonError(
    message: String,
    onRetry: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "Keine Sonne- und Monddaten",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = message,
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Button(
            onClick = onRetry,
            modifier = Modifier.padding(top = 18.dp),
            content = ComposableSingletonsSunMoonDataScreen.getRetryButtonContent(),
        )
    }
}

/**
 * Combines section entries and loose entries into one list, section entries first, so a label
 * found in a section wins over a loose entry with the same label. Any of the three times missing
 * or unparsable yields null and no card.
 */
private fun asTimeline(
    data: SunMoonData,
    title: String,
    icon: TimelineIcon,
    riseLabel: String,
    zenithLabel: String,
    setLabel: String,
): AstronomicalTimeline? {
    val values = (data.sections.flatMap { it.entries } + data.entries)
    // Each lookup returns early, so the zenith and set lookups run only when the earlier times
    // resolved.
    val rise = values.valueFor(riseLabel)?.toTimelineTime() ?: return null
    val zenith = values.valueFor(zenithLabel)?.toTimelineTime() ?: return null
    val set = values.valueFor(setLabel)?.toTimelineTime() ?: return null
    return AstronomicalTimeline(
        title = title,
        icon = icon,
        riseLabel = riseLabel,
        riseTime = rise,
        zenithLabel = zenithLabel,
        zenithTime = zenith,
        setLabel = setLabel,
        setTime = set,
    )
}

/**
 * Matches the whole label ignoring case and returns the first hit, so duplicate labels after the
 * first are ignored.
 */
private fun List<SunMoonEntry>.valueFor(label: String): String? =
    firstOrNull { it.label.equals(label, ignoreCase = true) }?.value

/**
 * Accepts null, blank and placeholder values and returns null for them. Otherwise the first H:MM
 * or HH:MM pattern anywhere in the text is used, so "ca. 06:42 Uhr" yields 06:42.
 */
private fun String?.toTimelineTime(): LocalTime? {
    val value = this?.trim().orEmpty()
    // Values beginning with dashes count as no time, so such a placeholder never reaches the
    // regex.
    if (value.isBlank() || value.startsWith("---") || value.startsWith("--")) return null
    val match = Regex("""\b(\d{1,2}):(\d{2})\b""").find(value) ?: return null
    // LocalTime.of throws for an hour above 23 or a minute above 59, so "25:10" returns null
    // instead of crashing.
    return runCatching {
        LocalTime.of(match.groupValues[1].toInt(), match.groupValues[2].toInt())
    }.getOrNull()
}

/**
 * Minutes forward from `from` to `to`, wrapping past midnight; the result always lies in 0..1439.
 * From 22:00 to 06:00, Duration.between gives −960, plus 1440 is 480, and mod 1440 stays 480, i.e.
 * 8 hours. Equal times give zero, not a full day.
 */
internal fun positiveDuration(from: LocalTime, to: LocalTime): Duration {
    val minutes = (Duration.between(from, to).toMinutes() + MINUTES_PER_DAY) % MINUTES_PER_DAY
    return Duration.ofMinutes(minutes)
}

/**
 * Negative durations are clamped to 0 and shown as "0m". 480 minutes becomes "8h 0m", and 45
 * minutes becomes "45m" with no hour part.
 */
internal fun Duration.toShortGermanText(): String {
    val totalMinutes = toMinutes().coerceAtLeast(0)
    val hours = totalMinutes / 60
    val minutes = totalMinutes % 60
    return if (hours > 0) "${hours}h ${minutes}m" else "${minutes}m"
}

/**
 * Seconds are dropped: 13:05:59 gives 13 × 60 + 5 = 785.
 */
internal fun minuteOfDay(time: LocalTime): Int = time.hour * 60 + time.minute

internal const val MINUTES_PER_DAY = 24 * 60
/**
 * The track spans 84% of the width between these two fractions, shared by the canvas drawing and
 * the image positioning.
 */
private const val TRACK_START_FRACTION = 0.08f
private const val TRACK_END_FRACTION = 0.92f
/**
 * Vertical centre of the track and of the current-position image, as a fraction of the graphic's
 * height.
 */
private const val TRACK_Y_FRACTION = 0.58f
private const val ZENITH_IMAGE_Y_FRACTION = 0.20f
/**
 * Zero-padded 24-hour format, so times always show two digits for the hour.
 */
private val TIME_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.GERMANY)
