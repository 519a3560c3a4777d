/*
 * Adapts the project's IdeHistoryService to the agent SDK's IdeContextConnector: each getHistory
 * call fetches the session's history and copies the response fields into an IdeContextHistory.
 */
package com.android.studio.ml.bot.context

import com.google.studiobot.agentsdk.conversations.IdeContextConnector
import com.google.studiobot.agentsdk.conversations.IdeContextHistory
import com.intellij.openapi.project.Project

/** Gives the agent the user's recent changes from the project's [IdeHistoryService]. */
class IdeHistoryConnectorFactory : IdeContextConnector.Factory {
  override fun create(project: Project): IdeContextConnector =
    object : IdeContextConnector {
      override fun getHistory(
        sessionId: String,
        lastHistoryId: Long,
        lastTransientIndex: Long,
        trackedPaths: Set<String>,
      ): IdeContextHistory {
        // The service takes the tracked paths before the two resume positions, unlike the order
        // received here.
        val history =
          IdeHistoryService.getInstance(project)
            .getHistory(sessionId, trackedPaths, lastHistoryId, lastTransientIndex)
        return IdeContextHistory(
          history.text,
          history.activeFiles,
          history.lastChangeSetId,
          history.totalEvents,
        )
      }
    }
}
