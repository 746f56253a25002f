package de.renbebex.app.ui.theme

/**
 * Stored by name, so renaming an entry resets the user's choice to SYSTEM.
 */
enum class AppThemeMode { SYSTEM, LIGHT, DARK }
