package com.weltaro.routine.ui

import androidx.compose.ui.graphics.Color
import com.weltaro.routine.model.ScoreBreakdown

/**
 * Une composante du [ScoreBreakdown] : son libellé, sa couleur et la
 * fonction qui en extrait la valeur.
 */
data class ScoreComponent(
    val label: String,
    val color: Color,
    val extract: (ScoreBreakdown) -> Double,
)
