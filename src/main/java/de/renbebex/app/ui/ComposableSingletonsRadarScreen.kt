/*
 * Holds the radar screen's composable UI pieces as lambdas stored in fields, so each lambda is
 * created once and the same instance is passed on every recomposition. The fields are grouped by
 * receiver: LazyItemScope ones serve as lazy-list item content, the three
 * SubcomposeAsyncImageScope ones fill the loading, success and error slots of a Coil
 * SubcomposeAsyncImage, RowScope suits a button's content, and the receiver-less ones fit icon and
 * dialog slots. None keeps state; they only read MaterialTheme and resources, so they can be used
 * in any order.
 */
package de.renbebex.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageContent
import coil3.compose.SubcomposeAsyncImageScope
import de.renbebex.app.R

// Shared composable content blocks used by the radar screen.
@Suppress("LocalVariableName", "FunctionName", "ktlint")
@androidx.compose.runtime.Immutable
internal object ComposableSingletonsRadarScreen {
  @JvmField
  val radarBanner: @Composable LazyItemScope.() -> Unit = @Composable {
    Image(painter = painterResource(R.drawable.regenradar_verlauf_banner), contentDescription =
        "Regenradar Verlauf und Vorhersage", modifier = Modifier.fillMaxWidth().aspectRatio(4.8f),
        contentScale = ContentScale.Fit)}
  
  @JvmField
  val radarLoading: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
      @Composable {
    // The 100dp top and bottom padding reserves at least 200dp plus the spinner's height, so the
    // list keeps a sizeable slot while the image is still loading.
    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 100.dp),
        contentAlignment = Alignment.Center) { CircularProgressIndicator() }}
  
  @JvmField
  val radarSuccess: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Success) -> Unit =
      @Composable { _ ->SubcomposeAsyncImageContent() }
  
  @JvmField
  val radarError: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit =
      @Composable { _ ->Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical
        = 100.dp), contentAlignment = Alignment.Center) {
      Text("Das Radarbild konnte nicht geladen werden.", color =
          MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
    } }
  
  @JvmField
  val fullscreenIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Rounded.Fullscreen, contentDescription = "Radarbild im Vollbild \u00f6ffnen")
  }
  
  @JvmField
  val legendCard: @Composable LazyItemScope.() -> Unit = @Composable {
    // Wraps RadarLegendCard so it can be passed where a lazy-list item content lambda is expected.
    RadarLegendCard()
  }
  
  @JvmField
  val dataSourceNote: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium, color =
        MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(horizontal = 6.dp),
        text =
        "Datenbasis: Deutscher Wetterdienst, Rasterdaten bildlich wiedergegeben. Eigene Darstellung.")
  }
  
  @JvmField
  val legendInfoIcon: @Composable () -> Unit = @Composable {
    // The full-size box centers the 15dp icon, which is smaller than the usual 24dp icon size,
    // inside whatever space the caller gives it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      Icon(imageVector = Icons.Rounded.Info, contentDescription =
          "Radar-Legende Info anzeigen", modifier = Modifier.size(15.dp))
    }
  }
  
  @JvmField
  val infoDialogTitle: @Composable () -> Unit = @Composable {
    Text(style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, text =
        "Info zum Wetterradar")
  }
  
  @JvmField
  val infoDialogText: @Composable () -> Unit = @Composable {
    // The double line breaks split the text into three paragraphs within a single Text.
    Text(text =
        "Das Radarbild ist eine eigene Darstellung mit Linnich/Gevenich als Mittelpunkt und einem Umkreis von 100 km. Es zeigt, wo in der Umgebung Niederschlag erfasst wird.\n\nDie Farben sind als grobe Orientierung zu verstehen: Blau steht meist f\u00fcr leichten Niederschlag, Gr\u00fcn f\u00fcr m\u00e4\u00dfigen Niederschlag, Gelb/Orange f\u00fcr kr\u00e4ftigen Niederschlag und Rot/Violett f\u00fcr starken bis sehr starken Niederschlag.\n\nDer Stationsstatus darunter kommt direkt von Station Musterhausen und kann vom Radarbild abweichen, wenn Regen in der Umgebung, aber nicht am Standort f\u00e4llt.",
        style = MaterialTheme.typography.bodyMedium)
  }
  
  @JvmField
  val closeButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Schlie\u00dfen")
  }
}
