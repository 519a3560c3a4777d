// Host stand-in: the IDE's assistant UseCase, what a model request is for.
package com.android.tools.idea.studiobot

/** What a model request is for. */
enum class UseCase {
  UNSPECIFIED,
  GENERATE_COMMIT_MESSAGE,
}
