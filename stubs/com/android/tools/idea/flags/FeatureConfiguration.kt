// Host stand-in: the IDE's FeatureConfiguration, the release level of a build (lower = less stable).
package com.android.tools.idea.flags

/** Release levels, from the least stable to the most. */
enum class FeatureConfiguration {
  INTERNAL,
  PREVIEW,
  STABLE,
}
