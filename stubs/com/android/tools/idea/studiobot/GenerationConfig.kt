// Host stand-in: the IDE's assistant GenerationConfig, the options of one model request.
package com.android.tools.idea.studiobot

/** Options of one request to a [Model]. */
data class GenerationConfig(
  val candidateCount: Int = 1,
  val useCase: UseCase = UseCase.UNSPECIFIED,
  val includeThoughts: Boolean = true,
)
