/*
 * Private value pair of a symbol string and its description text.
 */
package de.renbebex.app.ui

private data class CurrentWeatherIcon(val symbol: String, val description: String)
