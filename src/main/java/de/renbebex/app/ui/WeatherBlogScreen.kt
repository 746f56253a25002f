package de.renbebex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import coil3.request.ImageRequest
import de.renbebex.app.data.WeatherReportBlock

@Composable
fun WeatherBlogScreen(
    uiState: WeatherBlogUiState,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
) {
    val blog = uiState.blog
    var fullscreenImage by remember { mutableStateOf<WeatherReportBlock.Image?>(null) }
    ReportPage(
        title = blog?.title ?: "Wetterblog",
        subtitle = blog?.updatedAt?.takeIf { it.isNotEmpty() }?.let { "Aktualisiert: $it" },
        hasContent = blog != null,
        isRefreshing = uiState.isRefreshing,
        hasLoaded = uiState.hasLoaded,
        isFromCache = uiState.isFromCache,
        errorMessage = uiState.errorMessage,
        emptyTitle = "Kein Wetterblog",
        onRefresh = onRefresh,
        onBack = onBack,
    ) {
        blog?.entries?.forEach { entry ->
            reportItems(entry.title, listOf(entry.author, entry.publishedAt), entry.blocks) { fullscreenImage = it }
        }
    }

    fullscreenImage?.let { image ->
        val context = LocalContext.current
        FullscreenImageDialog(
            title = image.alt.ifEmpty { "Wetterblog" },
            request = remember(image) { ImageRequest.Builder(context).data(image.url).build() },
            contentDescription = image.alt,
            errorText = "Bild konnte nicht geladen werden.",
            onDismiss = { fullscreenImage = null },
        )
    }
}
