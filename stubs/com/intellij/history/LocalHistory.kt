// Host stand-in: the IDE's LocalHistory; here a log of the labelled changes made.
package com.intellij.history

import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.CopyOnWriteArrayList

/** Records groups of changes under their labels. */
class LocalHistory private constructor() {
  /** The labels of the groups started, with their activities, oldest first. */
  val actions = CopyOnWriteArrayList<Pair<String, ActivityId?>>()

  /** Starts a group of changes named [name], made by [activityId]. */
  fun startAction(name: String, activityId: ActivityId? = null): LocalHistoryAction {
    actions += name to activityId
    return LocalHistoryAction { logger.debug("Local history: $name finished") }
  }

  companion object {
    private val logger = Logger.getInstance(LocalHistory::class.java)
    private val instance = LocalHistory()

    @JvmStatic fun getInstance(): LocalHistory = instance
  }
}
