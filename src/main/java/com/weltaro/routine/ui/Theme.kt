/*
 * Builds a light Material 3 color scheme from OneUi palette colors and shared text styles;
 * RoutineTheme wraps composable content in MaterialTheme with that scheme.
 */
package com.weltaro.routine.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** One UI-esque typography roles. */
val SectionLabel = TextStyle(color = OneUi.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
/**
 * Main row text in the primary text color, larger than section labels.
 */
val RowTitle = TextStyle(color = OneUi.text, fontSize = 16.sp)
/**
 * Secondary line under a row title: half a point above SectionLabel, without its medium weight.
 */
val RowSummary = TextStyle(color = OneUi.textSecondary, fontSize = 13.5.sp)
/** Monospace style for numeric readouts. */
val Numeric = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace)

/**
 * Maps OneUi colors onto Material roles; any role not listed keeps the lightColorScheme default.
 */
private val scheme: ColorScheme = lightColorScheme(
    primary = OneUi.accent,
    onPrimary = Color.White,
    secondary = OneUi.observed,
    background = OneUi.background,
    onBackground = OneUi.text,
    surface = OneUi.card,
    onSurface = OneUi.text,
    surfaceVariant = OneUi.cardAlt,
    onSurfaceVariant = OneUi.textSecondary,
    error = OneUi.critical,
    outline = OneUi.divider,
)

@Composable
fun RoutineTheme(content: @Composable () -> Unit) {
    // Typography() supplies Material defaults, so the styles above apply only where passed
    // explicitly.
    MaterialTheme(colorScheme = scheme, typography = Typography(), content = content)
}
