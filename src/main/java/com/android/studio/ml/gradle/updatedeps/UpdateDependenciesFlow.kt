package com.android.studio.ml.gradle.updatedeps

import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.gradle.VersionLookupToolV1
import com.android.studio.ml.gradle.buildsystem.GradleAssembleAllToolV1
import com.android.studio.ml.gradle.buildsystem.GradleSyncToolV1
import com.android.studio.ml.gradle.buildsystem.GradleToolsProvider
import com.android.tools.idea.flags.StudioFlags
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolsProvider
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ConversationTarget
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import kotlinx.coroutines.launch

/**
 * This is read once, when this file's top-level properties are initialized. Later changes to the
 * flag are not seen through this value.
 */
val UPDATE_DEPENDENCIES_ENABLED = StudioFlags.GEMINI_VERSION_UPGRADE_AGENT.get()

/**
 * Performs dependency analysis and, if updates are found, runs the upgrade agent flow (V2 when the
 * V2 UI is enabled, V1 otherwise). If there is nothing to update, an info message is shown.
 *
 * @param project The project to update dependencies in.
 */
fun performUpdateDependencies(project: Project) {
  val continuation = UpdateDependenciesProcessor.analyze(project)
  // An invalid continuation ends the action silently, with no message to the user.
  if (!continuation.stillValid()) {
    return
  }

  val libraryManager = continuation.libraryManager
  if (libraryManager.isEmpty) {
    ApplicationManager.getApplication().invokeLater {
      Messages.showInfoMessage(
        project,
        "Dependencies are up to date.",
        "Update Dependencies",
      )
    }
    return
  }

  if (StudioBotFlags.getInstance().isV2UiEnabled()) {
    runV2UpgradeAgent(project, continuation)
  } else {
    runV1UpgradeAgent(project, continuation)
  }
}

private fun runV1UpgradeAgent(
  project: Project,
  continuation: UpdateDependenciesProcessor.UpdateDependenciesContinuation,
) {
  val agent =
    AutonomousUpgradeAgent(
      continuation = continuation,
      tools = getUpgradeAgentTools(project),
    )
  // Only the session launch is deferred to the UI thread. The agent itself is built on the calling
  // thread.
  ApplicationManager.getApplication().invokeLater {
    BotToolWindowService.getInstance(project)
      .runAgentOnPinnedSession(agent, "Update dependencies", "Updating Dependencies")
  }
}

/**
 * Implementation of the V2 Upgrade Agent flow.
 *
 * 1. Shows the dependency update dialog.
 * 2. If the user confirms and the continuation finishes, builds a summary of the selected upgrades.
 * 3. Submits a query to [AutonomousUpgradeAgentV2] to handle compilation verification and fixes.
 *
 * @param project The project to update dependencies in.
 * @param continuation The continuation holding the dependency analysis results.
 */
private fun runV2UpgradeAgent(
  project: Project,
  continuation: UpdateDependenciesProcessor.UpdateDependenciesContinuation,
) {
  val libraryManager = continuation.libraryManager
  val applied = DependencyUpdateDialog.show(project, libraryManager)
  // `finish()` is called only when the dialog was applied. A cancelled dialog leaves the
  // continuation unfinished and submits no query.
  if (applied && continuation.finish()) {
    val selectedUpgrades = libraryManager.getIncludedLibraries()
    // Each selected upgrade becomes one bullet line, e.g. "* a:b: 1.0 -> 1.1". If nothing is
    // selected, the list is empty but the query is still sent.
    val initialRefactoringResponse =
      selectedUpgrades.joinToString(separator = "\n") { dep ->
        "* ${dep.artifact}: ${dep.fromVersion} -> ${dep.toVersion}"
      }

    val query =
      """
      |I have updated the following dependencies in my project:
      |$initialRefactoringResponse
      |Verify if the project builds and fix any compilation errors.
      """
        .trimMargin()
    val config = AutonomousUpgradeAgentV2.createConfiguration()
    val chatService = ChatInteractionService.getInstance(project)
    // Submission runs asynchronously in the project's coroutine scope, so this function returns
    // before the query is posted.
    project.coroutineScope.launch {
      chatService.submitQueryInToolWindow(
        query,
        conversationTarget = ConversationTarget.NewConversation(config),
      )
    }
  }
}

/**
 * `toSet()` removes duplicate tools collected across providers. The three Gradle and lookup tools
 * are new instances on every call.
 */
private fun getUpgradeAgentTools(project: Project): Set<Tool<*>> {
  // Tools from GradleToolsProvider are replaced by the Gradle and version lookup tools added here.
  return ToolsProvider.EP_NAME.extensionList
    .filterNot { it is GradleToolsProvider }
    .flatMap { it.getToolSets(project) }
    .flatMap { it.getTools(project) }
    .toSet() + GradleAssembleAllToolV1() + GradleSyncToolV1() + VersionLookupToolV1()
}
