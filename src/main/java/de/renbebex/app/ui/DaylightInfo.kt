/*
 * Private holder of three flags: day, near sunrise and near sunset.
 */
package de.renbebex.app.ui

private data class DaylightInfo(val isDay: Boolean, val nearSunrise: Boolean, val nearSunset: Boolean)
