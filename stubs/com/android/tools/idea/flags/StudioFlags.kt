// Host stand-in: the IDE's StudioFlags. Each flag has its default here and can be set with the
// system property "studio.flag.<NAME>" (for example -Dstudio.flag.STUDIOBOT_V2_UI_ENABLED=false).
package com.android.tools.idea.flags

/** One flag with a default and an override from the system properties. */
class Flag<T>(private val name: String, private val default: T, private val parse: (String) -> T) {
  fun get(): T = System.getProperty("studio.flag.$name")?.let(parse) ?: default

  fun override(value: T) {
    System.setProperty("studio.flag.$name", value.toString())
  }

  fun clearOverride() {
    System.clearProperty("studio.flag.$name")
  }
}

/** The IDE's flags that the plug-in reads. */
object StudioFlags {
  private fun bool(name: String, default: Boolean) = Flag(name, default) { it.toBoolean() }

  private fun string(name: String, default: String) = Flag(name, default) { it }

  @JvmField val STUDIOBOT_V2_UI_ENABLED = bool("STUDIOBOT_V2_UI_ENABLED", true)
  @JvmField val STUDIOBOT_MCP_HOST_ENABLED = bool("STUDIOBOT_MCP_HOST_ENABLED", false)
  @JvmField val GEMINI_SIMPLE_NEW_PROJECT_AGENT = bool("GEMINI_SIMPLE_NEW_PROJECT_AGENT", false)
  @JvmField val STUDIOBOT_INCLUDE_GRADLE_PROJECT_STRUCTURE_TOOLS_BY_DEFAULT =
    bool("STUDIOBOT_INCLUDE_GRADLE_PROJECT_STRUCTURE_TOOLS_BY_DEFAULT", true)
  @JvmField val STUDIOBOT_DEVICE_TOOLS = bool("STUDIOBOT_DEVICE_TOOLS", true)
  @JvmField val STUDIOBOT_WAIT_TOOL = bool("STUDIOBOT_WAIT_TOOL", true)
  @JvmField val STUDIOBOT_UI_STATE_TOOLS = bool("STUDIOBOT_UI_STATE_TOOLS", true)
  @JvmField val STUDIOBOT_SCREENSHOT_TOOL = bool("STUDIOBOT_SCREENSHOT_TOOL", true)
  @JvmField val STUDIOBOT_DEPLOY_TOOLS_BY_DEFAULT = bool("STUDIOBOT_DEPLOY_TOOLS_BY_DEFAULT", true)
  @JvmField val NPA_MOCKUP_IMAGE_GENERATION_MODEL_NAME = string("NPA_MOCKUP_IMAGE_GENERATION_MODEL_NAME", "gemini-2.5-flash-image")
  @JvmField val NPA_ICON_IMAGE_GENERATION_MODEL_NAME = string("NPA_ICON_IMAGE_GENERATION_MODEL_NAME", "gemini-2.5-flash-image")
  @JvmField val JOURNEYS_WITH_GEMINI_RUN_WITH_AGENT = bool("JOURNEYS_WITH_GEMINI_RUN_WITH_AGENT", true)
  @JvmField val GEMINI_VERSION_UPGRADE_AGENT = bool("GEMINI_VERSION_UPGRADE_AGENT", true)
  @JvmField val GEMINI_ASSISTED_CONTEXT_FETCH = bool("GEMINI_ASSISTED_CONTEXT_FETCH", true)
  @JvmField val AQI_FIX_WITH_AGENT = bool("AQI_FIX_WITH_AGENT", true)
  @JvmField val FLAG_LEVEL = Flag("FLAG_LEVEL", FeatureConfiguration.STABLE) { FeatureConfiguration.valueOf(it) }
}
