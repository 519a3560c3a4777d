/*
 * Produces AI insights for crash events, checks whether a chat model is available, and shows the
 * Gemini sign-in dialog. fetchInsight first gathers code context, then sends a preamble and an
 * event prompt to the current chat model and wraps the joined text reply in an AiInsight. Context
 * is empty unless the connection matches the project and Gemini allows context. When allowed, a
 * flag picks the source: either the resolver looks up files from the stack trace group, or Gemini
 * is first asked to name the relevant files. The model is looked up again on each call rather than
 * stored.
 */
package com.android.studio.ml.aqi

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ChatModelManager
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.gemini.GeminiPluginApi
import com.android.tools.idea.gemini.buildLlmPrompt
import com.android.tools.idea.insights.ai.AiInsight
import com.android.tools.idea.insights.ai.AiInsightContributor
import com.android.tools.idea.insights.ai.AiModelInfo
import com.android.tools.idea.insights.ai.InsightSource
import com.android.tools.idea.insights.ai.codecontext.CodeContextData
import com.android.tools.idea.insights.ai.codecontext.CodeContextResolver
import com.android.tools.idea.insights.model.connection.Connection
import com.android.tools.idea.insights.model.event.Event
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ads.GeminiAdvertiser
import com.android.tools.idea.studiobot.ads.GeminiFeature
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.toList

class AiInsightContributorImpl: AiInsightContributor {
  override fun canContribute(): Boolean {
    // Boolean.getBoolean reads a JVM system property, so contribution is off only when that
    // property is "true", ignoring case.
    return !java.lang.Boolean.getBoolean("appinsights.generate.fake.insight")
  }

  override fun isModelAvailable(): Boolean {
    val model = getModel()
    if (model != null) {
      val modelInfo = model.toModelInfo()
      logger.info("Model available: ${modelInfo.readableName}")
      return true
    } else {
      logger.info("Model not available")
    }
    return false;
  }

  override fun showOnboarding(project: Project) {
    val dialogInfo =
      GeminiAdvertiser.DialogInfo(
        SmlBundle.getMessage("sml.studiobot.advertiser.description.aqi")
      )
    GeminiAdvertiser.advertiseAndSignIn(project, GeminiFeature.APP_QUALITY_INSIGHTS, dialogInfo)
  }

  override suspend fun fetchInsight(
    connection: Connection,
    event: Event,
    project: Project,
    codeContextResolver: CodeContextResolver
  ): AiInsight? {

    // When this gate fails, empty context data is still used in the prompt and returned in the
    // insight.
    val contextData =
      if (
        connection.isMatchingProject &&
        GeminiPluginApi.getInstance().isAvailable() &&
        GeminiPluginApi.getInstance().isContextAllowed(project)
      ) {
        if (StudioFlags.GEMINI_ASSISTED_CONTEXT_FETCH.get()) {
          queryForRelevantContext(event, project, codeContextResolver)
        } else {
          codeContextResolver.getSource(connection, event.stacktraceGroup)
        }
      } else {
        CodeContextData.empty(project)
      }
    val userPrompt = createPrompt(event, contextData.codeContext)
    val prompt = buildPrompt(project) {
      userMessage {
        // The preamble goes in its own user message ahead of the event prompt, and the flag picks
        // the shorter preamble.
        text(
          if (StudioFlags.AQI_FIX_WITH_AGENT.get()) SHORT_GEMINI_PREAMBLE else GEMINI_PREAMBLE,
          emptyList()
        )
      }
      userMessage {
        text(userPrompt, emptyList())
      }
    }

    logger.debug("This is the final prompt:\n" + userPrompt)

    // A missing model here throws IllegalStateException rather than returning null, even if
    // isModelAvailable succeeded earlier.
    val model = getModel() ?: error("No model selected")
    val modelInfo = model.toModelInfo()
    logger.info("Generating insight with ${modelInfo.providerName} ${modelInfo.name}")
    // Non-text parts are dropped; the streamed text parts are joined as they came.
    val fullResponse: String =
      model.generateContent(prompt).filterIsInstance<Content.TextContent>().toList().joinToString("") { it.text }

    return AiInsight(
      fullResponse,
      event,
      hasError = false,
      InsightSource.STUDIO_BOT,
      sourceLink = null,
      contextData,
      modelInfo
    )
  }

  private suspend fun queryForRelevantContext(
    event: Event,
    project: Project,
    codeContextResolver: CodeContextResolver
  ): CodeContextData {

    // This is a two-step lookup: Gemini names files from the pretty stack trace, and the resolver
    // then finds those files by name.
    val prompt = buildLlmPrompt(project) {
      systemMessage {
        text(CONTEXT_PREAMBLE, emptyList())
      }
      userMessage {
        text(String.format(CONTEXT_PROMPT, event.prettyStackTrace()), emptyList())
      }
    }
    val response = GeminiPluginApi.getInstance().generate(project, prompt).toList().joinToString("")

    // Gemini may put newlines and spaces in the output, remove those
    val filesToLookFor = cleanNewLineAndSpace(response).split(",").map { it.trim() }
    // For example, a reply "Foo.kt,\n Bar.kt" becomes [Foo.kt, Bar.kt]. A blank reply gives a list
    // holding one empty string.
    logger.debug("Gemini wants to see $filesToLookFor")
    val contextData = codeContextResolver.getSource(filesToLookFor)
    logger.debug("AQI was able to find these context files: ${contextData.codeContext.joinToString { it.filePath }}")
    return contextData
  }

  private fun getModel(): Model? =
    ChatModelManager.getInstance().getCurrentChatModelOrDefault()

  private fun Model.toModelInfo(): AiModelInfo {
    val config = this.config()
    // When providerName is null, the provider class stands in for it.
    return AiModelInfo(name = config.displayName, providerName = config.providerName ?: config.providerClass)
  }

  /**
   * Only "\n" and plain spaces are removed, so spaces inside file names vanish too, while tabs and
   * "\r" stay.
   */
  private fun cleanNewLineAndSpace(s: String) = s.replace("\n", "").replace(" ", "")
  /**
   * This getter asks Logger.getInstance on every access.
   */
  private val logger: Logger
    get() = Logger.getInstance(AiInsightContributorImpl::class.java)
}
