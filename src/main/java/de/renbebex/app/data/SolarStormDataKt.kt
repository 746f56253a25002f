package de.renbebex.app.data

/**
 * Default for solarImageUrl when no other image address is given.
 */
const val DEFAULT_SOLAR_IMAGE_URL = "https://services.swpc.noaa.gov/images/animations/suvi/primary/171/latest.png"
