/*
 * Asks a language model for a commit message that describes the changes selected in the commit
 * dialog. update() hides the button, enables it or turns it into a Stop button, depending on
 * flags, amend mode, whether changes exist and whether a model is available. actionPerformed
 * either cancels the job stored under KEY in the project's user data, or launches a coroutine that
 * calls suggestCommitMessage. That method filters the changes, shows the loading panel, builds a
 * diff and a prompt with sample messages from the VCS log, and joins the streamed text. The
 * coroutine's finally block restores the panel and clears KEY, and PromptProvider exposes the same
 * prompt as an editable built-in template when the override flag is on.
 */
package com.android.studio.ml.vcs.action

import com.android.studio.ml.DefaultBrandingProviderFactory
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.features.Feature
import com.android.studio.ml.bot.features.ModelManagerV1
import com.android.studio.ml.deprecation.GeminiServiceDeprecation
import com.android.studio.ml.templates.BuiltInPromptsProvider
import com.android.studio.ml.templates.BuiltInPromptsProvider.Macro
import com.android.studio.ml.templates.BuiltInPromptsProvider.PromptDefinition
import com.android.studio.ml.templates.PromptTemplate
import com.android.studio.ml.templates.PromptTemplateMacros
import com.android.studio.ml.templates.PromptTemplateScheme
import com.android.studio.ml.templates.PromptTemplatesManager
import com.android.studio.ml.vcs.CodeChangeService
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.UseCase
import com.android.tools.idea.studiobot.ads.GeminiAdvertiser
import com.android.tools.idea.studiobot.ads.GeminiFeature
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.icons.AllIcons
import com.intellij.ide.HelpTooltip
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.progress.currentThreadCoroutineScope
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.removeUserData
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vcs.changes.Change
import com.intellij.vcs.commit.CommitMessageUi
import com.intellij.vcs.commit.CommitWorkflowUi
import com.intellij.vcs.log.impl.VcsProjectLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.fold
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting

/** [AnAction] implementation to suggest commit messages based on diff. */
class SuggestCommitMessageAction() : AnAction() {

  companion object {
    /**
     * Project user data key for the running LoadingJob; update() checks for it to show the Stop
     * state, and it is removed by the cancel branch of actionPerformed or by the coroutine's
     * finally block.
     */
    @VisibleForTesting
    internal val KEY = Key<LoadingJob>("suggest.commit.message.action.job")

    /**
     * Suggests commit message based on selected changes.
     *
     * @param project project in which action is performed
     * @param commitMessageModel reference to commit message suggestion model, or null if
     *   advertising is needed.
     * @param geminiServiceDeprecation gemini service deprecation instance
     * @param commitWorkflowUi workflow ui
     * @param appSettings app settings
     * @return the suggested commit message, or null if none was generated
     */
    suspend fun suggestCommitMessage(
      project: Project,
      commitMessageModel: Model?,
      geminiServiceDeprecation: GeminiServiceDeprecation,
      commitWorkflowUi: CommitWorkflowUi,
      appSettings: StudioBotAppSettings,
    ): String? {
      // When the deprecation check reports false, nothing is generated; the check is called with
      // showNotification = true.
      if (!geminiServiceDeprecation.checkWithinSlo(true, showNotification = true)) return null

      // With no model, the method never generates: it offers sign-in through the advertiser only
      // when that flag is on, and returns null either way.
      if (commitMessageModel == null) {
        if (!StudioBotFlags.getInstance().isAdvertiserEnabled) return null

        val content = SmlBundle.getMessage("sml.studiobot.advertiser.description.suggestCommitMessage")
        val dialogInfo = GeminiAdvertiser.DialogInfo(content)
        GeminiAdvertiser.advertiseAndSignIn(project, GeminiFeature.SUGGEST_COMMIT_MESSAGE, dialogInfo)
        return null
      }

      val commitMessageUi = commitWorkflowUi.commitMessageUi
      val changes = getAllowedChanges(commitWorkflowUi, project, appSettings)
      // This return happens before any loading UI is shown, although actionPerformed's finally
      // block still calls hideLoadingPanel afterwards.
      if (changes.isEmpty()) return null

      // These three loading steps are the ones hideLoadingPanel reverses.
      getTextField(commitMessageUi)?.setVisible(false)
      commitMessageUi.startLoading()
      getLoadingPanel(commitMessageUi)?.setLoadingText("Generating commit message")

      return generateSuggestion(commitMessageModel, changes, project)
    }

    /**
     * Returns empty in three cases: no changes at all (silently), context sharing disabled
     * (warning) or every change filtered out by the service (warning). The silent check comes
     * first, so a user with nothing selected gets no context-sharing warning.
     */
    private fun getAllowedChanges(
      commitWorkflow: CommitWorkflowUi,
      project: Project,
      appSettings: StudioBotAppSettings,
    ): List<Change> {
      val codeChangeService = CodeChangeService.getInstance(project)
      val allChanges = codeChangeService.getChanges(commitWorkflow)
      if (allChanges.isEmpty()) return emptyList()

      if (!appSettings.isContextSharingEnabled(project)) {
        notify(project, "Gemini context is not enabled", NotificationType.WARNING)
        return emptyList()
      }
      return codeChangeService.getAllowedChanges(commitWorkflow).also {
        if (it.isEmpty()) {
          notify(project, "All selected files are excluded by .aiexclude files.", NotificationType.WARNING)
        }
      }
    }

    /**
     * oldLoadingText is the text captured by actionPerformed before "Generating commit message"
     * replaced it; it is null when no loading panel was found.
     */
    fun hideLoadingPanel(commitMessageUi: CommitMessageUi, oldLoadingText: String?) {
      getTextField(commitMessageUi)?.setVisible(true)
      commitMessageUi.stopLoading()
      getLoadingPanel(commitMessageUi)?.apply {
        hideLoadingLayer(this)
        setLoadingText(oldLoadingText)
      }
    }

    /**
     * Runs on the IO dispatcher for the diff build and the model call; each failure path notifies
     * the user and yields null.
     */
    private suspend fun generateSuggestion(model: Model, changes: List<Change>, project: Project): String? =
      withContext(Dispatchers.IO) {
        val diff: String
        try {
          diff = CodeChangeService.getInstance(project).buildDiff(changes)
        } catch (e: CancellationException) {
          throw e
        } catch (e: Throwable) {
          thisLogger().warn("Unable to build change diff", e)
          notify(project, "Unable to build change diff", NotificationType.ERROR)
          return@withContext null
        }

        if (diff.isEmpty()) {
          notify(project, "Could not find a suitable change", NotificationType.WARNING)
          return@withContext null
        }

        // The same sample text feeds both the template override and buildPromptText; the built-in
        // text is used only when the override returns null.
        val sampleCommitText = getSampleCommitMessagesText(project)
        val promptTextOverride: String? = getPromptTextOverride(project, sampleCommitText.toString(), diff)
        val prompt = PromptBuilderImpl(project).apply {
          if (promptTextOverride != null) {
            userMessage { text(promptTextOverride, emptyList()) }
          } else {
            val promptText = buildPromptText(sampleCommitText, diff)
            userMessage { text(promptText, emptyList()) }
          }
        }.build()

        // A prompt that carries any files may only be built when context sharing is allowed.
        val usedAnyFiles = prompt.messages.any { message ->
          message.chunks.any { it.filesUsed.isNotEmpty() } ||
                  (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
        }
        // Throws IllegalStateException when a message used files while context sharing is off;
        // this sits outside the try below, so it propagates out of generateSuggestion.
        check(!usedAnyFiles || ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
          "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
        }

        try {
          // Keeps only text content from the stream, appends the pieces in order, turns CRLF into
          // LF and trims. For example, the chunks "Fix bug\r\n" and "\r\nDetails " become "Fix
          // bug\n\nDetails".
          model.generateContent(
            prompt,
            GenerationConfig(
              candidateCount = 1,
              useCase = UseCase.GENERATE_COMMIT_MESSAGE,
            ),
          )
            .filterIsInstance<Content.TextContent>()
            .fold(StringBuilder()) { buf, content -> buf.append(content.text) }
            .toString()
            .replace("\r\n", "\n")
            .trim()
        } catch (e: StatusRuntimeException) {
          notify(
            project,
            when (e.status) {
              // Both statuses are reported as an input that is too large; any other status is
              // shown by name.
              Status.INVALID_ARGUMENT,
              Status.FAILED_PRECONDITION -> "The change is too large to be summarized by the ML model."
              else -> "Model error: ${e.status}."
            },
            NotificationType.WARNING,
          )
          return@withContext null
        } catch (e: NoSuchElementException) {
          // A NoSuchElementException from the model call is treated as an empty response.
          notify(project, "The model did not respond.", NotificationType.WARNING)
          return@withContext null
        }
      }

    /**
     * For two messages "a" and "b" the result is "==== Example commit message 1 ====\na\n====
     * Example commit message 2 ====\nb\n==== End of examples ====". With no messages it is "",
     * with no markers.
     */
    suspend fun getSampleCommitMessagesText(project: Project): String {
      val commitMessages = getSampleCommitMessages(project)
      if (commitMessages.isEmpty()) return ""

      return buildString {
        commitMessages.forEachIndexed { index, message ->
          append("==== Example commit message ${index + 1} ====\n")
          append(message).append('\n')
        }
        if (commitMessages.isNotEmpty()) {
          append("==== End of examples ====")
        }
      }
    }

    /** Returns the commit messages collected from the VCS log. */
    private suspend fun getSampleCommitMessages(project: Project): List<String> {
      // Waits for the VCS log; a missing log manager or data manager gives no samples rather than
      // an error.
      val manager = VcsProjectLog.awaitLogIsReady(project) ?: return emptyList()
      val logData = manager.getDataManager() ?: return emptyList()

      // The collector is handed to iterateCommits and its messages are read afterwards; which and
      // how many commits are kept is decided by CommitMessageCollector.
      val collector = CommitMessageCollector(logData.commitDetailsGetter)
      logData.storage.iterateCommits(collector)

      return collector.messages
    }

    /**
     * Attaches a help tooltip with the title and description, plus the first keyboard shortcut
     * only when one is bound.
     */
    private fun enableRichTooltip(presentation: Presentation, action: AnAction) {
      val tooltip =
        HelpTooltip().apply {
          setTitle(presentation.text)
          setDescription(presentation.getDescription())
          val shortcut = KeymapUtil.getFirstKeyboardShortcutText(action.getShortcutSet())
          if (shortcut.isNotEmpty()) {
            setShortcut(shortcut)
          }
        }
      presentation.putClientProperty(ActionButton.CUSTOM_HELP_TOOLTIP, tooltip)
    }

    /**
     * Clearing the property drops the rich tooltip while the button is in its Stop state.
     */
    private fun disableRichTooltip(presentation: Presentation) {
      presentation.putClientProperty(ActionButton.CUSTOM_HELP_TOOLTIP, null)
    }

    /**
     * Returns non-null text, only if
     * [StudioBotFlags.isCommitMessageSuggestionOverrideEnabled] is enabled.
     */
    fun getPromptTextOverride(project: Project, sampleCommitMessages: String, changeDiff: String): String? {
      // Non-null only when the flag is on and the built-in template is found. The macro names here
      // match those declared by PromptProvider.macros().
      if (!StudioBotFlags.getInstance().isCommitMessageSuggestionOverrideEnabled) return null

      val promptTemplate: PromptTemplate? = PromptTemplatesManager.getInstance(project)
        .builtInPrompt(PromptProvider.GROUP, PromptProvider.SUGGEST_COMMIT_PROMPT_ID, PromptTemplateScheme.IDE)

      if (promptTemplate == null) return null
      val macrosMapping = mapOf(
        "SAMPLE_COMMIT_MESSAGES" to sampleCommitMessages,
        "COMMIT_DIFF" to changeDiff,
      )
      return PromptTemplateMacros.replaceMacros(promptTemplate, macrosMapping)
    }
  }

  /**
   * Read through a getter on each access rather than stored in a field.
   */
  private val brandingProvider: ProductBrandingProvider
    get() = DefaultBrandingProviderFactory.forFirstParty()

  /**
   * update() is run on the EDT, where it reads the commit workflow data and the project's user
   * data.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.EDT
  }

  override fun update(event: AnActionEvent) {
    val advertiser = ModelManagerV1.getInstance().getModel(Feature.CommitMessage)
    val project = event.getProject()
    val commitWorkflow = event.getData(VcsDataKeys.COMMIT_WORKFLOW_UI)
    val commitWorkflowHandler = event.getData(VcsDataKeys.COMMIT_WORKFLOW_HANDLER)
    val presentation = event.presentation
    // The action is hidden entirely when the feature flag is off or the project, commit UI or
    // workflow handler is missing.
    if (
      !StudioBotFlags.getInstance().isCommitMessageSuggestionEnabled ||
        project == null ||
        commitWorkflow == null ||
        commitWorkflowHandler == null
    ) {
      presentation.setEnabledAndVisible(false)
      return
    }

    // While a job is stored, the button becomes Stop and the enablement checks below are skipped,
    // so pressing it reaches the cancel branch of actionPerformed.
    if (project.getUserData(KEY) != null) {
      presentation.icon = AllIcons.Actions.Cancel
      presentation.text = "Stop $templateText"
      disableRichTooltip(presentation)
      return
    }

    val model = advertiser.value
    val appSettings: StudioBotAppSettings = StudioBotAppSettings.getInstance()
    val isContextSharingAllowed = appSettings.isContextSharingEnabled(project)
    val amendMode =
      commitWorkflowHandler.amendCommitHandler.isAmendCommitModeSupported &&
        commitWorkflowHandler.amendCommitHandler.isAmendCommitMode
    // Needs no amend mode and at least one change. Then, without a model the advertiser flag
    // decides, and with one context sharing decides. For example, no model, advertiser on and
    // sharing off gives an enabled button that opens the advertiser.
    val enabled = !amendMode && !CodeChangeService.getInstance(project).getChanges(commitWorkflow).isEmpty()
    presentation.setEnabled(
      enabled && if (model == null) StudioBotFlags.getInstance().isAdvertiserEnabled else isContextSharingAllowed
    )
    presentation.icon = brandingProvider.suggestCommitMessageIcon
    presentation.text = templateText

    // Shows the first reason that applies, in order: amend mode, no changes, then sharing off
    // (only when a model exists). Anything else, such as no model with the advertiser off, gets
    // the generic message.
    presentation.description =
      if (presentation.isEnabled) templatePresentation.description
      else if (amendMode) SmlBundle.message("sml.studiobot.suggestCommitMessage.unavailable.amend")
      else if (CodeChangeService.getInstance(project).getChanges(commitWorkflow).isEmpty()) SmlBundle.message("sml.studiobot.suggestCommitMessage.unavailable.changed")
      else if (model != null && !isContextSharingAllowed) SmlBundle.message("sml.studiobot.suggestCommitMessage.unavailable.context")
      else SmlBundle.message("sml.studiobot.suggestCommitMessage.unavailable.enabled")
    enableRichTooltip(presentation, this)
  }

  override fun actionPerformed(event: AnActionEvent) {
    val project = event.getProject() ?: return
    val commitWorkflowUi = event.getData(VcsDataKeys.COMMIT_WORKFLOW_UI) ?: return
    val commitMessageUi = commitWorkflowUi.commitMessageUi
    val loadingPanel = getLoadingPanel(commitMessageUi)

    // An active job is cancelled and the UI is restored with its saved text. A stored job that is
    // no longer active falls through, and a new job overwrites KEY.
    val oldJob = project.getUserData(KEY)
    if (oldJob != null && oldJob.job.isActive) {
      oldJob.job.cancel("User cancelled commit message generation")
      project.removeUserData(KEY)
      hideLoadingPanel(commitMessageUi, oldJob.oldLoadingText)
      return
    }

    // Captured before suggestCommitMessage replaces the loading text, so hideLoadingPanel can put
    // it back.
    val oldLoadingText = loadingPanel?.getLoadingText()
    val job =
      currentThreadCoroutineScope().launch {
        // Runs on the EDT because it reads and writes the commit message UI; generateSuggestion
        // switches to IO by itself.
        withContext(Dispatchers.EDT) {
          try {
            val model = ModelManagerV1.getInstance().getModel(Feature.CommitMessage).value
            val suggestion =
              suggestCommitMessage(
                project,
                model,
                service<GeminiServiceDeprecation>(),
                commitWorkflowUi,
                StudioBotAppSettings.getInstance(),
              )
            // A null suggestion leaves the existing commit message untouched.
            if (suggestion != null) {
              commitMessageUi.text = suggestion
            }
          } finally {
            // Runs on success, failure and cancellation, including when suggestCommitMessage
            // returned before showing the loading panel.
            hideLoadingPanel(commitMessageUi, oldLoadingText)
            project.removeUserData(KEY)
          }
        }
      }
    // The job is stored after launch; the coroutine's finally block is what removes it again.
    project.putUserData(KEY, LoadingJob(job, oldLoadingText))
  }

  /** A template provider for the vcs prompts. */
  class PromptProvider(override val groupId: String = GROUP) : BuiltInPromptsProvider {
    override val displayName: String = SmlBundle.message("sml.studiobot.prompt.library.suggestCommitMessage.groupName")
    override val description: String =
      SmlBundle.message("sml.studiobot.prompt.library.suggestCommitMessage.description")
    override val displayPriority: Int = 20

    /**
     * Gated by the same flag as getPromptTextOverride. The escaped "$SAMPLE_COMMIT_MESSAGES" and
     * "$COMMIT_DIFF" are literal placeholders in the template text, which replaceMacros fills in
     * later.
     */
    override fun idePrompts(): List<PromptDefinition> =
      if (!StudioBotFlags.getInstance().isCommitMessageSuggestionOverrideEnabled) emptyList()
      else
        listOf(
          PromptDefinition(
            name = SUGGEST_COMMIT_PROMPT_ID,
            displayName = SmlBundle.message("sml.studiobot.prompt.library.suggestCommitMessage.promptName"),
            promptText = buildPromptText("\$SAMPLE_COMMIT_MESSAGES", "\$COMMIT_DIFF"),
          )
        )

    /**
     * These names must match the keys of the macro mapping in getPromptTextOverride.
     */
    override fun macros(): List<Macro> {
      return listOf(
        Macro("SAMPLE_COMMIT_MESSAGES", "Sample commit messages"),
        Macro("COMMIT_DIFF", "Commit diff"),
      )
    }

    companion object {
      /**
       * GROUP is the default groupId, and together with SUGGEST_COMMIT_PROMPT_ID it locates the
       * template in getPromptTextOverride.
       */
      const val GROUP = "vcs"
      const val SUGGEST_COMMIT_PROMPT_ID = "suggest.commit.message"
    }
  }
}
