/*
 * Shows the PM10 and PM2,5 forecast images in a scrollable list and opens either one in a
 * fullscreen dialog on tap. Two pieces of state drive it: refreshToken, which the remembered image
 * requests are keyed on, and fullscreenLabel, which selects the dialog's image. The header icon,
 * the pull gesture and the dialog all call the same refresh lambda, so any of them reloads both
 * images.
 */
package de.renbebex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.SubcomposeAsyncImage
import coil3.request.CachePolicy
import coil3.request.ImageRequest

/**
 * Labels serve both as display text and as keys of the requests map. They must stay unique, since
 * associate keeps only the last request for a repeated key.
 */
private val DUST_FORECAST_IMAGES = listOf(
    "PM10" to "https://www.weather-station.example/feinstaub/vorhersage_pm10.png",
    "PM2,5" to "https://www.weather-station.example/feinstaub/vorhersage_pm25.png",
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DustForecastScreen(onBack: () -> Unit) {
    val singletons = ComposableSingletonsDustForecastScreen
    val context = LocalContext.current
    // A new token changes every image address, so a refresh downloads the pictures again.
    var refreshToken by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Null means no dialog; otherwise it holds the label of the image shown fullscreen.
    var fullscreenLabel by remember { mutableStateOf<String?>(null) }
    // Rebuilt only when refreshToken changes. With a token of 42, each request asks for its
    // address plus ?refresh=42, and with both caches disabled every rebuilt request goes to the
    // network.
    val requests = remember(refreshToken) {
        DUST_FORECAST_IMAGES.associate { (label, url) ->
            label to ImageRequest.Builder(context)
                .data("$url?refresh=$refreshToken")
                .memoryCachePolicy(CachePolicy.DISABLED)
                .diskCachePolicy(CachePolicy.DISABLED)
                .build()
        }
    }
    // Two calls within the same millisecond produce the same token, so the second one reloads
    // nothing.
    val refresh = { refreshToken = System.currentTimeMillis() }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            StationPageHeader(
                title = "Feinstaub-Vorhersage",
                subtitle = "PM10 und PM2,5",
                isRefreshing = false,
                onRefresh = refresh,
                onBack = onBack,
            )
            // isRefreshing stays false here; loading progress shows per image through the loading
            // slot instead of as a pull indicator.
            PullToRefreshBox(isRefreshing = false, onRefresh = refresh, modifier = Modifier.fillMaxSize()) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().navigationBarsPadding(),
                    contentPadding = PaddingValues(start = 8.dp, top = 12.dp, end = 8.dp, bottom = 28.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The URL half is ignored here. The image comes from the requests map by
                    // label, and that map is built from the same list, so getValue below always
                    // finds it.
                    items(DUST_FORECAST_IMAGES) { (label, _) ->
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(
                                text = "Vorhersage $label",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.SemiBold,
                            )
                            SubcomposeAsyncImage(
                                model = requests.getValue(label),
                                contentDescription = "Feinstaub-Vorhersage $label",
                                contentScale = ContentScale.Fit,
                                loading = singletons.imageLoadingContent,
                                success = singletons.imageSuccessContent,
                                error = singletons.imageErrorContent,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(1f)
                                    .background(Color.White, RoundedCornerShape(8.dp))
                                    .clickable { fullscreenLabel = label },
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog gets the same request object as the list item. A refresh from inside it therefore
    // swaps in the new request on recomposition, and dismissing clears the label and removes the
    // dialog.
    fullscreenLabel?.let { label ->
        FullscreenImageDialog(
            title = "Feinstaub-Vorhersage $label",
            request = requests.getValue(label),
            contentDescription = "Feinstaub-Vorhersage $label",
            errorText = "Vorhersagebild konnte nicht geladen werden.",
            onRefresh = refresh,
            onDismiss = { fullscreenLabel = null },
        )
    }
}
