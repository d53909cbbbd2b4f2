/*
 * Closed set of screen destinations; only Detail carries data, an Int index, while the others are
 * singletons.
 */
package com.weltaro.routine.ui

sealed interface Screen {
    data object Home : Screen
    data object Activity : Screen
    data object Library : Screen
    data object Chat : Screen
    data object Setup : Screen
    data object Usage : Screen
    data class Detail(val index: Int) : Screen
}
