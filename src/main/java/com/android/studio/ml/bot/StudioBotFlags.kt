package com.android.studio.ml.bot

import com.android.tools.idea.flags.StudioFlags

/**
 * The feature switches of the assistant, one holder for the application. Some switches are read
 * both as a property and as a call; each such pair reads the same value.
 */
class StudioBotFlags {
  /** How the agent plans before it acts. */
  enum class StudioBotPlanMode {
    NONE,
    GUIDED_MODE,
  }

  var isV2UiEnabled: Boolean = StudioFlags.STUDIOBOT_V2_UI_ENABLED.get()
    @JvmName("v2UiEnabled") get

  var isPermissionModelEnabled: Boolean = true
    @JvmName("permissionModelEnabled") get

  var isAgentCriticEnabled: Boolean = true
    @JvmName("agentCriticEnabled") get

  var isAgentEditorTabEnabled: Boolean = true
    @JvmName("agentEditorTabEnabled") get

  var isPlanningModeEnabled: Boolean = true
    @JvmName("planningModeEnabled") get

  var isTimelineInDebugMode: Boolean = false
  var isToolTimeoutMonitorEnabled: Boolean = true
  val isMcpHostEnabled: Boolean
    get() = StudioFlags.STUDIOBOT_MCP_HOST_ENABLED.get()
  var isModelManagerEnabled: Boolean = true
  var isChangeReviewAgentEnabled: Boolean = true
  var isCommitMessageSuggestionEnabled: Boolean = true
  var isCommitMessageSuggestionOverrideEnabled: Boolean = false
  var isAdvertiserEnabled: Boolean = false
  var isAgentV2TelemetryEnabled: Boolean = true
  var isDisplayTokenUsage: Boolean = true
  var isQuickEditEnabled: Boolean = true
  var isSkillsV2Enabled: Boolean = true
  var isGiasEnterpriseSupported: Boolean = false
  var planMode: StudioBotPlanMode = StudioBotPlanMode.GUIDED_MODE

  /** Whether the V2 UI is used. */
  fun isV2UiEnabled(): Boolean = isV2UiEnabled

  /** Whether tools ask for permissions by the permission rules. */
  fun isPermissionModelEnabled(): Boolean = isPermissionModelEnabled

  /** Whether written files are analysed for new problems. */
  fun isAgentCriticEnabled(): Boolean = isAgentCriticEnabled

  /** Whether a conversation can open in an editor tab. */
  fun isAgentEditorTabEnabled(): Boolean = isAgentEditorTabEnabled

  /** Whether planning mode is offered. */
  fun isPlanningModeEnabled(): Boolean = isPlanningModeEnabled

  /** Whether onboarding uses its V2 flow. */
  fun isGeminiOnboardingV2Enabled(): Boolean = true

  /** Whether the mode picker offers the ask mode. */
  fun isAskModeInDropdownEnabled(): Boolean = true

  /** Whether the task roadmap is shown. */
  fun isTaskRoadmapEnabled(): Boolean = true

  /** Whether the query state is shown in the timeline; only for the agent. */
  fun isQueryStateInTimelineEnabled(isAgent: Boolean): Boolean = isAgent

  /** Whether enterprise sign-in is supported. */
  fun supportGiasEnterprise(): Boolean = isGiasEnterpriseSupported

  /** How the agent plans. */
  fun studioBotPlanMode(): StudioBotPlanMode = planMode

  companion object {
    private val instance = StudioBotFlags()

    /** The application's flags. */
    @JvmStatic
    fun getInstance(): StudioBotFlags = instance
  }
}
