/*
 * IDE actions that start the Compose preview agents. PreviewFunctionAction finds a composable name
 * in the current Kotlin file and renders its preview in the project's coroutine scope. It then
 * hands the name and the render to a subclass's perform on the EDT, and those subclasses ask the
 * user for input and start an agent through AgentInvokerImpl. The remaining actions skip rendering
 * and start their agent directly.
 */
package com.android.studio.ml.designer.compose.preview.actions

import com.android.studio.ml.designer.compose.preview.ComposePreviewActionContext
import com.android.studio.ml.designer.compose.preview.agents.AgentInvoker
import com.android.studio.ml.designer.compose.preview.agents.AgentInvokerImpl
import com.android.studio.ml.designer.compose.preview.agents.MigrateLayoutToComposeAgentV2
import com.android.studio.ml.designer.compose.preview.agents.runAgentInEditorTab
import com.android.studio.ml.designer.compose.preview.agents.tools.ComposeRenderer
import com.android.studio.ml.designer.compose.preview.agents.tools.RendererFactory
import com.android.tools.idea.common.error.Issue
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.fromExtension
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement
import java.io.File
import kotlinx.coroutines.launch

private const val TITLE = "Compose Preview Agent"
/**
 * Matches a plain function header and captures its name, so "fun Greeting(name: String)" gives
 * "Greeting". An extension such as "fun Foo.bar(" or a generic "fun <T> baz(" does not match.
 */
private val FUNCTION = Regex("""fun\s+(\w+)\s*\(""")

/** The composable an action works on: the selected name, else the function around the caret. */
internal class PreviewFunction(override val containingFile: PsiFile, override val name: String) :
  PsiNamedElement {
  override val project: Project
    get() = containingFile.project

  // The range of the first "fun name(" header in the file, not of the whole function. Regex ranges
  // are inclusive, so a match over 10..15 becomes TextRange(10, 16). first() throws if the name
  // has no such header.
  override val textRange: TextRange
    get() =
      FUNCTION.findAll(text).first { it.groupValues[1] == name }.range
        .let { TextRange(it.first, it.last + 1) }

  override val text: String
    get() = containingFile.text
}

/** An action on the composable at the caret of a Kotlin file, with its rendered preview. */
internal abstract class PreviewFunctionAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    val editor = e.getData(CommonDataKeys.EDITOR)
    val text = file.readText()
    // The name is taken from the first source that has one: the trimmed non-empty selection, then
    // the last header before the caret (a caret inside Greeting's body picks Greeting), then the
    // first header in the file. If none has a name, an error dialog ends the action. Without an
    // editor the whole text is searched, which gives the file's last header.
    val name =
      editor?.selectionModel?.selectedText?.trim()?.takeIf { it.isNotEmpty() }
        ?: FUNCTION.findAll(text.take(editor?.caretModel?.offset ?: text.length)).lastOrNull()
          ?.groupValues?.get(1)
        ?: FUNCTION.find(text)?.groupValues?.get(1)
        ?: return Messages.showErrorDialog(project, "No composable function found.", TITLE)
    val psiFile = PsiManager.getInstance(project).findFile(file) ?: return
    // Rendering runs in a coroutine. perform is posted back with invokeLater because subclasses
    // open modal dialogs, which need the EDT.
    project.coroutineScope.launch {
      val render = RendererFactory.getInstance(ComposeRenderer::class)(project, name, file)
      ApplicationManager.getApplication().invokeLater {
        perform(project, file, PreviewFunction(psiFile, name), render)
      }
    }
  }

  /** Acts on the composable [function] of [file], whose rendering is [render]. */
  protected abstract fun perform(
    project: Project,
    file: VirtualFile,
    function: PreviewFunction,
    render: ComposeRenderer.ComposeRendererResponse,
  )

  /** The agent launcher for the rendered [function]; null, after telling why, if not rendered. */
  protected fun invoker(
    project: Project,
    function: PreviewFunction,
    render: ComposeRenderer.ComposeRendererResponse,
  ): AgentInvoker? {
    // Only a Success render with an image yields an invoker. Any other response shows an error
    // dialog and returns null, and each caller treats null as the end of the action.
    val image =
      (render as? ComposeRenderer.ComposeRendererResponse.Success)?.renderResult?.renderedImage
        ?.copy
        ?: return null.also {
          Messages.showErrorDialog(project, "The preview did not render.", TITLE)
        }
    return AgentInvokerImpl(project, ComposePreviewActionContext(image, function))
  }
}

/** Asks for an image file and reads it as a blob; null if none was given or it is missing. */
private fun askImage(project: Project, message: String): Blob? {
  // Cancelling the dialog, or giving a path that is not an existing regular file, returns null
  // with no message. An extension that fromExtension does not know falls back to PNG.
  val path = Messages.showInputDialog(project, message, TITLE, null)?.trim() ?: return null
  val file = File(path).takeIf { it.isFile } ?: return null
  return Blob(file.readBytes(), MimeType.fromExtension(file.extension) ?: MimeType.PNG)
}

/** Changes the preview until it matches a target image. */
internal class MatchUiToTargetImageAction : PreviewFunctionAction() {
  override fun perform(
    project: Project,
    file: VirtualFile,
    function: PreviewFunction,
    render: ComposeRenderer.ComposeRendererResponse,
  ) {
    // The invoker is made first, so a failed render stops the action before the user is asked for
    // an image.
    val invoker = invoker(project, function, render) ?: return
    askImage(project, "Path of the target image:")?.let(invoker::invokeMatchUiToTargetImageAgent)
  }
}

/** Changes the preview as the user asks. */
internal class ChangeUIAction : PreviewFunctionAction() {
  override fun perform(
    project: Project,
    file: VirtualFile,
    function: PreviewFunction,
    render: ComposeRenderer.ComposeRendererResponse,
  ) {
    val invoker = invoker(project, function, render) ?: return
    val request =
      Messages.showInputDialog(project, "How should ${function.name} change?", TITLE, null)
    // A cancelled (null) or blank answer starts nothing.
    if (!request.isNullOrBlank()) invoker.invokeChangeUIAgent(request)
  }
}

/** Fixes visual lint issues the user describes in the preview. */
internal class FixVisualLintIssuesAction : PreviewFunctionAction() {
  /**
   * Needs no rendered image: the agent gets the composable's name and file path, and the invoker
   * gets no preview context.
   */
  override fun perform(
    project: Project,
    file: VirtualFile,
    function: PreviewFunction,
    render: ComposeRenderer.ComposeRendererResponse,
  ) {
    val issue =
      Messages.showInputDialog(project, "Which visual issue should be fixed?", TITLE, null)
    if (issue.isNullOrBlank()) return
    // The user's text becomes the single issue passed to the agent.
    val issues = listOf(VisualLintRenderIssue(issue, issue))
    AgentInvokerImpl(project, null).invokeFixVisualLintIssuesAgent(function.name, file.path, issues)
  }
}

/** Fixes the problems that keep the preview from rendering. */
internal class FixRenderIssuesAction : PreviewFunctionAction() {
  override fun perform(
    project: Project,
    file: VirtualFile,
    function: PreviewFunction,
    render: ComposeRenderer.ComposeRendererResponse,
  ) {
    // Only an Error response starts the agent, with its message as the one issue; any other
    // response ends with an info message.
    val error =
      render as? ComposeRenderer.ComposeRendererResponse.Error
        ?: return Messages.showInfoMessage(project, "${function.name} renders fine.", TITLE)
    val issues = listOf(Issue("Render error", error.errorMessage))
    AgentInvokerImpl(project, null).invokeFixRenderIssuesAgent(issues)
  }
}

/** Writes the UI of a screenshot into the current file. */
class ScreenToCodeAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE)
    val image = askImage(project, "Path of the screenshot:") ?: return
    // usesCompose is false only for an .xml file; with no file, null != "xml" makes it true.
    AgentInvokerImpl(project, null).invokeScreenToCodeAgent(image, file, file?.extension != "xml")
  }
}

/** Writes previews for the composables of the current file that have none. */
class GenerateComposePreviewAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    // Collects the names of functions annotated @Composable, optionally marked private or
    // internal, and drops names ending in Preview. For example, "@Composable private fun Card("
    // gives Card, while "@Composable fun HomePreview(" is dropped. An empty list still starts the
    // agent.
    val names =
      Regex("""@Composable\s+(?:(?:private|internal)\s+)?fun\s+(\w+)""").findAll(file.readText())
        .map { it.groupValues[1] }
        .filterNot { it.endsWith("Preview") }
        .toList()
    AgentInvokerImpl(project, null).invokeGenerateComposePreviewAgent(file, names)
  }
}

/** Migrates the current XML layout to Compose with the layout migration agent. */
class MigrateLayoutToComposeAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    // The migration agent runs in a new editor tab with no attachments, and its result is not used
    // here.
    project.coroutineScope.launch {
      runAgentInEditorTab(
        project = project,
        agentConfig = MigrateLayoutToComposeAgentV2.createPlannerConfig(project),
        userQuery = "Migrate the layout ${file.path} to Jetpack Compose.",
        attachments = emptyList(),
        payloads = null,
      )
    }
  }
}
