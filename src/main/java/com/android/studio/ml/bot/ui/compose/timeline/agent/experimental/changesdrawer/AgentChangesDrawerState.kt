package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import com.android.studio.ml.bot.ui.compose.components.ToolbarFreeUnifiedDiffTool
import com.android.studio.ml.bot.ui.compose.components.createFullFileDiffRequest
import com.google.aiplugin.agents.tools.write.DeleteFileToolPayload
import com.google.aiplugin.agents.tools.write.WriteFileToolPayload
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationsState
import com.google.studiobot.agentsdk.tools.FileEditToolPayload
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.intellij.diff.DiffContext
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The files the agent changed in [project] since this state was made, for review: each change keeps
 * the file's text from before the agent's first edit, so the changes can be kept
 * ([acceptAllChanges]) or undone ([rollbackAllChanges]). Changes are read from the file edit calls
 * of the conversations started after this state, as they finish.
 */
class AgentChangesDrawerState(private val project: Project, private val scope: CoroutineScope) :
  Disposable {
  private val recorded = MutableStateFlow<Map<String, AgentChange>>(emptyMap())
  private val handledSteps = mutableSetOf<String>()
  private val _touchedFilesWithDiffs = MutableStateFlow<AgentChange?>(null)
  private var diffJob: Job? = null

  /** The pending changes, the most recently changed file last. */
  val changes: StateFlow<List<AgentChange>> =
    recorded.map { it.values.toList() }.stateIn(scope, SharingStarted.Eagerly, emptyList())

  /** The paths of the files with pending changes. */
  val touchedFiles: StateFlow<List<String>> =
    recorded.map { it.keys.toList() }.stateIn(scope, SharingStarted.Eagerly, emptyList())

  /**
   * The change whose diff is shown, once its inline diff is made: the most recently changed file;
   * null when nothing is pending.
   */
  val touchedFilesWithDiffs: StateFlow<AgentChange?> = _touchedFilesWithDiffs.asStateFlow()

  init {
    val manager = ConversationManager.getInstance(project)
    // Conversations listed now are not followed. Those read from disk later bring no changes, as
    // their file edit calls keep no diff.
    val followed =
      (manager.conversationsState.value as? ConversationsState.Loaded)?.conversations
        ?.map { it.id }.orEmpty().toMutableSet()
    scope.launch {
      manager.conversationsState.collect { state ->
        val loaded = state as? ConversationsState.Loaded ?: return@collect
        val ids = loaded.conversations.map { it.id }
        for (id in ids.filter { followed.add(it) }) {
          val conversation = manager.getConversation(id) ?: continue
          launch {
            conversation.state.collect { conversationState ->
              conversationState.trajectory.steps.filterIsInstance<ToolCallStep>().forEach(::record)
            }
          }
        }
      }
    }
    scope.launch { changes.collect { showDiffsForSelectedFiles(it.lastOrNull()) } }
  }

  /** Keeps every pending change as it is in the files. */
  fun acceptAllChanges() {
    clear()
  }

  /** Puts every changed file back as it was before the agent's first edit; forgets the changes. */
  fun rollbackAllChanges() {
    val pending = recorded.value.values
    WriteCommandAction.runWriteCommandAction(project, "Roll back agent changes", null) {
      for (change in pending) change.restore()
    }
    clear()
  }

  override fun dispose() {
    diffJob?.cancel()
    recorded.value.values.forEach { it.disposeInlineDiff() }
  }

  private fun record(step: ToolCallStep) {
    if (step.status != StepStatus.DONE || !step.response.isSuccess) return
    val payload = step.payload as? FileEditToolPayload<*> ?: return
    val (before, isNewFile) =
      when (payload) {
        is WriteFileToolPayload -> (payload.diffInfo ?: return).before to payload.isNewFile
        is DeleteFileToolPayload -> (payload.diffInfo ?: return).before to false
        else -> return
      }
    val path = payload.absolutePath
    synchronized(handledSteps) { if (!handledSteps.add(step.id)) return }
    // A file changed again keeps its first text and moves last, as the most recent change.
    val previous = recorded.getAndUpdate { old ->
      val first = old[path]
      val original = first?.originalText ?: before
      old - path + (path to AgentChange(project, path, original, first?.isNewFile ?: isNewFile))
    }
    previous[path]?.disposeInlineDiff()
  }

  private fun clear() {
    recorded.value.values.forEach { it.disposeInlineDiff() }
    recorded.value = emptyMap()
  }

  private fun showDiffsForSelectedFiles(change: AgentChange?) {
    diffJob?.cancel()
    _touchedFilesWithDiffs.value = null
    if (change == null) return
    diffJob =
      scope.launch(Dispatchers.EDT) {
        showDiffsForSelectedFilesTask(change)()
        _touchedFilesWithDiffs.value = change
      }
  }

  /**
   * The agent's change of the file at [path]: its [originalText] before the first edit (null when
   * not known), and whether the agent created it ([isNewFile]).
   */
  class AgentChange(
    private val project: Project,
    val path: String,
    val originalText: String?,
    val isNewFile: Boolean,
  ) {
    private var session: InlineDiff? = null

    /** The diff of the file against its original text; made by [createInlineDiffSession]. */
    val inlineDiff: InlineDiff
      get() = checkNotNull(session) { "No inline diff session for $path" }

    /** Makes [inlineDiff] of the file as it is now. */
    suspend fun createInlineDiffSession() {
      val current = LocalFileSystem.getInstance().findFileByPath(path)
      val text =
        current?.let { FileDocumentManager.getInstance().getDocument(it)?.text }.orEmpty()
      withContext(Dispatchers.EDT) {
        disposeInlineDiff()
        session = InlineDiff(project, File(path).name, originalText.orEmpty(), text)
      }
    }

    internal fun disposeInlineDiff() {
      session?.let { Disposer.dispose(it) }
      session = null
    }

    internal fun restore() {
      val file = LocalFileSystem.getInstance().findFileByPath(path)
      when {
        isNewFile -> file?.delete(this)
        originalText == null -> {}
        file == null -> {
          File(path).also { it.parentFile?.mkdirs() }.writeText(originalText)
        }
        else ->
          FileDocumentManager.getInstance().getDocument(file)?.let { document ->
            document.setText(originalText)
            FileDocumentManager.getInstance().saveDocument(document)
          }
      }
    }
  }

  /** A diff viewer of [fileName] from [before] to [after], embedded as [diffViewerPanel]. */
  class InlineDiff(project: Project, fileName: String, before: String, after: String) :
    Disposable {
    private val viewer =
      ToolbarFreeUnifiedDiffTool.createComponent(
        object : DiffContext() {
          override fun getProject(): Project = project

          override fun isWindowFocused(): Boolean = true

          override fun isFocusedInWindow(): Boolean = true

          override fun requestFocusInWindow() {}
        },
        createFullFileDiffRequest(project, before, after, fileName, fileName, null, null),
      )

    /** The viewer's component. */
    val diffViewerPanel: JComponent
      get() = viewer.component

    init {
      viewer.init()
      Disposer.register(this, viewer)
    }

    override fun dispose() {}
  }
}

/** Coroutine body that opens the inline diff session of the selected [change]. */
internal fun showDiffsForSelectedFilesTask(
  change: AgentChangesDrawerState.AgentChange,
): suspend CoroutineScope.() -> Unit = { change.createInlineDiffSession() }
