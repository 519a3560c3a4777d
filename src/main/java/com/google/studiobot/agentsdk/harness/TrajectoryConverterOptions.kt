/*
 * Settings for trajectory conversion: whether every summary is included, and the plan mode to use.
 */
package com.google.studiobot.agentsdk.harness

import com.android.studio.ml.bot.StudioBotFlags.StudioBotPlanMode

data class TrajectoryConverterOptions(
  val includeAllSummaries: Boolean = false,
  val planMode: StudioBotPlanMode = StudioBotPlanMode.NONE,
)
