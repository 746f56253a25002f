/*
 * Shows a weather trend chart image for one of a fixed set of forecast models and lets the user
 * switch models, refresh, and open the image full screen. WeatherTrendScreen starts a refresh when
 * it first appears and hosts a header plus a pull-to-refresh area, both wired to the same
 * onRefresh and isRefreshing state. Only the refreshToken from the UI state reaches
 * WeatherTrendContent. There it is combined with the selected model into one Coil ImageRequest,
 * which the inline image and the fullscreen dialog share. Picking a chip in
 * WeatherTrendModelSelector replaces the remembered model, and that rebuilds the request.
 */
package de.renbebex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil3.compose.SubcomposeAsyncImage
import coil3.compose.SubcomposeAsyncImageContent
import coil3.request.CachePolicy
import coil3.request.ImageRequest

/**
 * List order sets the chip order, and the first entry is the initial selection, so the list must
 * stay non-empty because first() throws on an empty list.
 */
private val WEATHER_TREND_MODELS = listOf(
    WeatherTrendModel(
        label = "Best Match",
        description = "Automatisch gewähltes Open-Meteo-Modell für Gevenich · 16 Tage",
        imageUrl = "https://www.trend-station.example/App/Wettertrend/wettertrend.png",
    ),
    WeatherTrendModel(
        label = "ECMWF",
        description = "ECMWF IFS · bis 15 Tage",
        imageUrl = "https://www.trend-station.example/App/Wettertrend/wettertrend_ecmwf.png",
    ),
    WeatherTrendModel(
        label = "GFS",
        description = "NOAA GFS · 16 Tage",
        imageUrl = "https://www.trend-station.example/App/Wettertrend/wettertrend_gfs.png",
    ),
    WeatherTrendModel(
        label = "GEM",
        description = "GEM Global · 10 Tage",
        imageUrl = "https://www.trend-station.example/App/Wettertrend/wettertrend_gem.png",
    ),
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WeatherTrendScreen(
    uiState: WeatherTrendUiState,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
) {
    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition; leaving the screen and coming back triggers another refresh.
    LaunchedEffect(Unit) {
        onRefresh()
    }
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // The header and the pull-to-refresh box receive the same isRefreshing flag and
            // callback, so either gesture starts the same refresh and both show the same state.
            StationPageHeader(
                title = "Wettertrend",
                subtitle = "Best Match, ECMWF, GFS und GEM",
                isRefreshing = uiState.isRefreshing,
                onRefresh = onRefresh,
                onBack = onBack,
            )
            PullToRefreshBox(
                isRefreshing = uiState.isRefreshing,
                onRefresh = onRefresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                // Only the token is passed down; a new token value is what rebuilds the image
                // request, while isRefreshing alone does not reload the image.
                WeatherTrendContent(uiState.refreshToken)
            }
        }
    }
}

@Composable
private fun WeatherTrendContent(refreshToken: Long) {
    // Plain remember rather than rememberSaveable, so a configuration change resets the selection
    // to the first model and closes the dialog.
    var showFullscreen by remember { mutableStateOf(false) }
    var selectedModel by remember { mutableStateOf(WEATHER_TREND_MODELS.first()) }
    val context = LocalContext.current
    // The refresh token in the query and the disabled caches force a fresh download on every refresh.
    val request = remember(selectedModel, refreshToken) {
        // For example, with the second model selected and token 5, the request loads that model's
        // image URL with ?refresh=5 appended; changing either key builds a new request.
        ImageRequest.Builder(context)
            .data("${selectedModel.imageUrl}?refresh=$refreshToken")
            .memoryCachePolicy(CachePolicy.DISABLED)
            .diskCachePolicy(CachePolicy.DISABLED)
            .build()
    }

    // Status bar insets are applied by the parent Column and navigation bar insets here, so the
    // list is padded at both screen edges.
    LazyColumn(
        modifier = Modifier.fillMaxSize().navigationBarsPadding(),
        contentPadding = PaddingValues(start = 8.dp, top = 12.dp, end = 8.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            WeatherTrendModelSelector(
                selectedModel = selectedModel,
                onSelect = { selectedModel = it },
            )
        }
        item {
            Box(
                modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(8.dp))
            ) {
                // Loading, error and (via the modifier) success all use the full width with a 1:1
                // aspect ratio, so the list keeps its height while switching models or when a
                // download fails; tapping the image opens the fullscreen dialog.
                SubcomposeAsyncImage(
                    model = request,
                    contentDescription = "Wettertrend ${selectedModel.label} mit Maximum, Minimum und Niederschlag",
                    contentScale = ContentScale.Fit,
                    loading = { ImagePlaceholder("Wettertrend wird geladen\u2026", 1f) },
                    success = { SubcomposeAsyncImageContent() },
                    error = {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(1f)
                                .padding(24.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "Das Wettertrendbild für ${selectedModel.label} konnte nicht geladen werden.\n\nBitte die Trendbilder auf dem Server aktualisieren.",
                                color = MaterialTheme.colorScheme.error,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clickable { showFullscreen = true },
                )
                // Declared after the image inside the Box, so it is drawn on top of it at the
                // bottom-end corner and gives a visible fullscreen control in addition to tapping
                // the image.
                Surface(
                    modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp),
                    color = Color.Black.copy(alpha = 0.66f),
                    contentColor = Color.White,
                    shape = RoundedCornerShape(6.dp),
                ) {
                    IconButton(onClick = { showFullscreen = true }) {
                        Icon(Icons.Default.Fullscreen, contentDescription = "Vollbild")
                    }
                }
            }
        }
        // Reads the description from the current selection, so it changes together with the image
        // when a chip is picked.
        item {
            Text(
                text = selectedModel.description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 6.dp),
            )
        }
    }

    // Reuses the same request object, so the dialog targets the same URL and cache settings as the
    // inline image; dismissing resets the flag, which removes the dialog from composition.
    if (showFullscreen) {
        FullscreenImageDialog(
            title = "Wettertrend · ${selectedModel.label}",
            request = request,
            contentDescription = "Wettertrend ${selectedModel.label} mit Maximum, Minimum und Niederschlag",
            errorText = "Das Wettertrendbild für ${selectedModel.label} konnte nicht geladen werden.",
            onDismiss = { showFullscreen = false },
        )
    }
}

@Composable
private fun WeatherTrendModelSelector(
    selectedModel: WeatherTrendModel,
    onSelect: (WeatherTrendModel) -> Unit,
) {
    // Horizontal scrolling lets the chips overflow narrow screens instead of wrapping or being
    // clipped.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A chip is shown as selected when its entry equals the current selection; a click only
        // reports the model through onSelect, and the caller stores it.
        WEATHER_TREND_MODELS.forEach { model ->
            FilterChip(
                selected = model == selectedModel,
                onClick = { onSelect(model) },
                label = { Text(model.label) },
            )
        }
        // Adds room after the last chip: with the 8 dp row spacing and the 2 dp end padding, the
        // scroll end leaves 12 dp beyond that chip.
        Spacer(Modifier.width(2.dp))
    }
}
