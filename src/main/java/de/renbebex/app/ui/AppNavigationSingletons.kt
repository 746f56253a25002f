/*
 * Holds fixed pieces of Compose UI as values of an object, so screens can pass ready-made lambdas
 * as icon, label or content slots instead of writing them inline. Each value is created once when
 * the object is initialised, so every caller gets the same lambda instance on every recomposition.
 * None of them reads or keeps state, so they can be invoked in any order and any number of times.
 */
package de.renbebex.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Air
import androidx.compose.material.icons.rounded.Article
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.Radar
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Thermostat
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.renbebex.app.R

// Stateless composable lambdas shared by the app navigation screens.
internal object AppNavigationSingletons {
    /**
     * Declared with a RowScope receiver so it fits a slot whose content runs inside a row, such as
     * a button's content. The other values take no receiver and fit plain slots.
     */
    internal val erlaubnisButtonText: @Composable RowScope.() -> Unit = { Text("Erlaubnis anfragen") }
    /**
     * A null content description marks the icon as decorative, so accessibility services skip it.
     */
    internal val airIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Air, contentDescription = null) }
    internal val mapIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Map, contentDescription = null) }
    /**
     * Unlike settingsIcon2, this icon carries a description that accessibility services read out.
     */
    internal val settingsIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Settings, contentDescription = "Einstellungen öffnen") }
    /**
     * Height follows from width. At 400dp wide the box is 400 / 4.106776 ≈ 97.4dp tall. Because
     * padding comes after aspectRatio, it shrinks only the drawing area to 376dp wide, not the
     * box. ContentScale.Fit then scales the logo to fit inside that area without cropping or
     * distortion.
     */
    internal val logoImage: @Composable () -> Unit = {
        Image(
            painter = painterResource(id = R.drawable.weather_station_logo),
            contentDescription = "Wetter Linnich - Gevenich",
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(4.106776f)
                .padding(horizontal = 12.dp),
            contentScale = ContentScale.Fit,
        )
    }
    /**
     * Same icon as thermostatIcon1 but a separate lambda instance. The numbered duplicates below
     * follow this pattern, so editing one leaves its siblings unchanged.
     */
    internal val thermostatIcon1: @Composable () -> Unit = { Icon(Icons.Rounded.Thermostat, contentDescription = null) }
    internal val thermostatIcon2: @Composable () -> Unit = { Icon(Icons.Rounded.Thermostat, contentDescription = null) }
    internal val radarIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Radar, contentDescription = null) }
    internal val articleIcon1: @Composable () -> Unit = { Icon(Icons.Rounded.Article, contentDescription = null) }
    internal val wbSunnyIcon1: @Composable () -> Unit = { Icon(Icons.Rounded.WbSunny, contentDescription = null) }
    internal val wbSunnyIcon2: @Composable () -> Unit = { Icon(Icons.Rounded.WbSunny, contentDescription = null) }
    internal val warningAmberIcon1: @Composable () -> Unit = { Icon(Icons.Rounded.WarningAmber, contentDescription = null) }
    internal val articleIcon2: @Composable () -> Unit = { Icon(Icons.Rounded.Article, contentDescription = null) }
    internal val airIcon2: @Composable () -> Unit = { Icon(Icons.Rounded.Air, contentDescription = null) }
    internal val warningAmberIcon2: @Composable () -> Unit = { Icon(Icons.Rounded.WarningAmber, contentDescription = null) }
    internal val airIcon3: @Composable () -> Unit = { Icon(Icons.Rounded.Air, contentDescription = null) }
    internal val wbSunnyIcon3: @Composable () -> Unit = { Icon(Icons.Rounded.WbSunny, contentDescription = null) }
    internal val wbSunnyIcon4: @Composable () -> Unit = { Icon(Icons.Rounded.WbSunny, contentDescription = null) }
    internal val wbSunnyIcon5: @Composable () -> Unit = { Icon(Icons.Rounded.WbSunny, contentDescription = null) }
    internal val settingsIcon2: @Composable () -> Unit = { Icon(Icons.Rounded.Settings, contentDescription = null) }
    /**
     * Takes all the space the caller's slot allows and centres its single text both vertically and
     * horizontally.
     */
    internal val centeredColumn: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(text = "f", fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium)
        }
    }
    /**
     * The positional null is the content description. The 10dp padding on every side makes the
     * icon's footprint 20dp wider and 20dp taller than the bare icon.
     */
    internal val paddedWarningIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.WarningAmber, null, modifier = Modifier.padding(10.dp))
    }
}
