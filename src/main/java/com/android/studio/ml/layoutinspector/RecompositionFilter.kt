/*
 * Turns a fixed piece of text in each scanned line into a hyperlink that asks an AI agent to
 * explain why a Composable recomposed. applyFilter finds the link text and returns one result
 * item, with its range shifted from line positions to positions in the whole text. Clicking the
 * link calls navigate, which shows the advertiser and sign-in flow when the bot is unavailable.
 * Otherwise it reads the inspected composable stored on the editor and the state reads at the
 * caret, then starts a RecompositionAgent on a pinned session. The filter hands its editor and
 * showAdvertiser callback to every link it creates.
 */
package com.android.studio.ml.layoutinspector

import com.android.studio.ml.DefaultBrandingProviderFactory
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.bot.BotToolWindowService
import com.android.tools.idea.layoutinspector.recompositions.LAYOUT_INSPECTOR_COMPOSABLE_INSPECTED_KEY
import com.android.tools.idea.layoutinspector.recompositions.LayoutInspectorExplainWithAIHyperLinkInfo
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.ads.GeminiAdvertiser
import com.android.tools.idea.studiobot.ads.GeminiFeature
import com.google.aiplugin.agents.ToolsProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project

/**
 * Filter responsible for creating a hyperlink that allows the user to understand why a given
 * Composable function got recomposed by asking the gemini to explain the root cause of the
 * recomposition
 */
class RecompositionFilter(private val editor: EditorEx, private val showAdvertiser: (Project) -> Unit = ::showAdvertiserDialog) : Filter {

  companion object {
    /**
     * Built once from the bundle message and the branding's ask text, so only text that exactly
     * matches this string becomes a link.
     */
    val linkText: String = StudioGeminiBundle.message("layout.inspector.studio.bot.link.text",
                                                      DefaultBrandingProviderFactory.forFirstParty().askText)

    /**
     * Default showAdvertiser callback; it opens the advertiser dialog for UI tools with the state
     * inspection description and offers sign-in.
     */
    private fun showAdvertiserDialog(project: Project) {
      val dialogInfo = GeminiAdvertiser.DialogInfo(SmlBundle.getMessage("sml.studiobot.advertiser.description.stateInspection"))
      GeminiAdvertiser.advertiseAndSignIn(project, GeminiFeature.UI_TOOLS, dialogInfo)
    }
  }

  override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
    // entireLength counts the text up to and including this line, so this gives the line's start
    // offset; for example, with entireLength 120 and line length 30, start is 90.
    val start = entireLength - line.length
    // Only the first occurrence in the line is linked; a match at 5 with a 10-character link text
    // then covers 95 to 105.
    val matchIndex = line.indexOf(linkText)
    return if (matchIndex >= 0) {
      val linkStart = matchIndex
      val linkEnd = linkStart + linkText.length

      val resultItem = Filter.ResultItem(start + linkStart, start + linkEnd, StudioBotHyperlinkInfo(editor, showAdvertiser))
      Filter.Result(listOf(resultItem))
    } else {
      // Null tells the console that this line has no hyperlink.
      null
    }
  }

  private class StudioBotHyperlinkInfo(
    private val editor: EditorEx,
    private val showAdvertiser: (Project) -> Unit = ::showAdvertiserDialog
  ) : HyperlinkInfo, LayoutInspectorExplainWithAIHyperLinkInfo {

    override fun navigate(project: Project) {
      if (!StudioBot.getInstance().isAvailable()) {
        showAdvertiser(project)
        return
      }
      // If the editor carries no inspected composable, the click does nothing.
      val composableDefinition = editor.getUserData(LAYOUT_INSPECTOR_COMPOSABLE_INSPECTED_KEY) ?: return
      val composableInspected = composableDefinition.composable
      val composableFileName = composableDefinition.fileName
      // The caret offset is read when the link is clicked, so which state reads are extracted
      // depends on where the caret is then.
      val stateReadExtractionPayloadWithTrace = extractStateReadWithStackTrace(editor.document,
                                                                               editor.caretModel.offset)
      val agent = RecompositionAgent(
        composableInspected,
        composableFileName,
        stateReadExtractionPayloadWithTrace,
        ToolsProvider.getTools(project))

      // The session name and query are fixed strings rather than bundle messages, and the query
      // embeds the composable's name.
      val sessionName = "Exploring Recomposition State Reads"
      val userQuery = "Explain State Read for $composableInspected"

      // Starting the agent is queued to run later on the event dispatch thread instead of inside
      // navigate.
      ApplicationManager.getApplication()
        .invokeLater {
          BotToolWindowService.getInstance(project)
            .runAgentOnPinnedSession(
              agent,
              userQuery,
              sessionName)
        }
    }
  }
}
