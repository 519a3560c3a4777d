// Host stand-in: the IDE's GeminiFeature, the features that advertise the assistant.
package com.android.tools.idea.studiobot.ads

/** A feature that offers the assistant to users who have not signed in. */
enum class GeminiFeature {
  SUGGEST_COMMIT_MESSAGE,
  UI_TOOLS,
  APP_QUALITY_INSIGHTS,
}
