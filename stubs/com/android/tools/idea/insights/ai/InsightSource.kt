// Host stand-in: the App Quality Insights InsightSource.
package com.android.tools.idea.insights.ai

/** Where an insight came from. */
enum class InsightSource {
  STUDIO_BOT,
  CRASHLYTICS,
}
