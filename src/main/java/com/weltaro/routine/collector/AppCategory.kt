package com.weltaro.routine.collector

import kotlinx.serialization.Serializable

/** What kind of app a package is; label is the Korean name shown to the user. */
@Serializable
enum class AppCategory(val label: String) {
    NEWS("뉴스"),
    FINANCE("금융"),
    NAVIGATION("지도·길안내"),
    AUDIO("음악·오디오"),
    SHOPPING("쇼핑"),
    SOCIAL("소셜·메신저"),
    BROWSER("브라우저"),
    PRODUCTIVITY("생산성"),
    VIDEO("동영상"),
    GAME("게임"),
    HEALTH("건강"),
    UNKNOWN("기타"),
}
