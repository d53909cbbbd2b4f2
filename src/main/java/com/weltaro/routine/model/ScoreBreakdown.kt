/*
 * Holds a serializable score made of four gain parts and one cost, with a factory that derives the
 * total from them.
 */
package com.weltaro.routine.model

import kotlinx.serialization.Serializable

/**
 * 评分分项：意图契合 / 用户偏好 / 能力匹配 / 效率收益（正分项），执行成本作为负分项。
 * 这里统一以可加的 Double 表示。
 */
@Serializable
data class ScoreBreakdown(
    val intentFit: Double,
    val userPreference: Double,
    val capabilityMatch: Double,
    val efficiencyGain: Double,
    val executionCost: Double,    // 计入成本，被减
    val total: Double,
) {
    companion object {
        /**
         * Total is the sum of the four gains minus executionCost, so 0.4+0.2+0.3+0.1-0.25 gives
         * 0.75. The constructor accepts any total, so only this factory keeps it consistent with
         * the parts.
         */
        fun of(
            intentFit: Double,
            userPreference: Double,
            capabilityMatch: Double,
            efficiencyGain: Double,
            executionCost: Double,
        ): ScoreBreakdown = ScoreBreakdown(
            intentFit = intentFit,
            userPreference = userPreference,
            capabilityMatch = capabilityMatch,
            efficiencyGain = efficiencyGain,
            executionCost = executionCost,
            total = intentFit + userPreference + capabilityMatch + efficiencyGain - executionCost,
        )
    }
}
