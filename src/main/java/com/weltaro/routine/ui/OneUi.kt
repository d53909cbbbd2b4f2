package com.weltaro.routine.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * ONE UI — couleurs et formes partagées.
 *
 * Neutres gris, une seule couleur d'accent. Couleurs fonctionnelles :
 * bleu = observé, orange = déduit, accent = interagir.
 */
object OneUi {
    // --- Neutres (gris) ---
    val background = Color(0xFFF5F5F5) // surface system
    val card = Color(0xFFFFFFFF)
    val cardAlt = Color(0xFFFAFAFA)
    val divider = Color(0xFFEAEAEA)
    val text = Color(0xFF1B1B1B)
    val textSecondary = Color(0xFF6E6E6E)
    val textTertiary = Color(0xFF9A9A9A)

    // --- Une couleur d'action (bleu) ---
    val accent = Color(0xFF0381FE)
    val accentSoft = Color(0xFFEAF3FF)

    // --- Sources : le langage de fiabilité ---
    /** OBSERVÉ — bleu. */
    val observed = Color(0xFF2A78D6)
    /** DÉDUIT — orange. */
    val inferred = Color(0xFFEB6834)
    val inferredSoft = Color(0xFFFDEEE8)

    /** Séries / catégories. */
    val series1 = Color(0xFF2A78D6)
    /**
     * series1 and series2 reuse the observed and inferred values, so a chart's first two series
     * match those source colours. Each is a separate constant, so changing one leaves its twin
     * unchanged.
     */
    val series2 = Color(0xFFEB6834)
    val series3 = Color(0xFF1BAF7A)
    val series4 = Color(0xFFEDA100)

    val good = Color(0xFF0B8A34)
    val warning = Color(0xFFC77700)
    val critical = Color(0xFFD03B3B)

    /** Formes — un langage partagé. */
    val CardShape = RoundedCornerShape(26.dp)
    /**
     * Same 26.dp radius as CardShape, but declared separately, so the two can diverge.
     */
    val ButtonShape = RoundedCornerShape(26.dp)
    val ChipShape = RoundedCornerShape(12.dp)
}
