package com.android.studio.ml.bot

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import javax.swing.Icon
import org.jetbrains.jewel.ui.icon.IconKey

/**
 * An action offered on a code chunk of a reply: an icon button in the chunk's header when it has
 * an [icon], a chip under the chunk otherwise. [perform] does the work in the project.
 */
sealed class ChunkAction(
  val text: String,
  val icon: Icon?,
  val iconKey: IconKey?,
  private val perform: (Project) -> Unit,
) : AnAction(text, null, icon) {
  /** Whether the action can run now; the button or chip follows it. */
  val enabled: MutableState<Boolean> = mutableStateOf(true)

  /** Runs the action in the project of [projectProvider]. */
  fun onClick(projectProvider: ProjectProvider) = perform(projectProvider.project)

  override fun actionPerformed(e: AnActionEvent) {
    e.project?.let(perform)
  }

  /** Inserts the code at the caret of the open editor. */
  class InsertAtCursor(text: String, icon: Icon, perform: (Project) -> Unit) :
    ChunkAction(text, icon, null, perform)

  /** Writes the code into a new file. */
  class InsertIntoNewFile(text: String, icon: Icon, perform: (Project) -> Unit) :
    ChunkAction(text, icon, null, perform)

  /** Accepts, or with a rollback [icon] reverts, the changes of the chunk. */
  class AcceptChanges(text: String, icon: Icon, perform: (Project) -> Unit) :
    ChunkAction(text, icon, null, perform)

  /** Applies the changes of the chunk to the files they name. */
  class ApplyChanges(text: String, icon: Icon, perform: (Project) -> Unit) :
    ChunkAction(text, icon, null, perform)

  /** Opens the code in a scratch file. */
  class ScratchFile(text: String, icon: Icon, perform: (Project) -> Unit) :
    ChunkAction(text, icon, null, perform)

  /** Adds the dependencies of the chunk to the build. */
  class InsertDependencies(text: String, icon: Icon, perform: (Project) -> Unit) :
    ChunkAction(text, icon, null, perform)

  /** Adds the chunk's entries to the manifest. */
  class InsertManifest(text: String, iconKey: IconKey?, perform: (Project) -> Unit) :
    ChunkAction(text, null, iconKey, perform)

  /** Adds the chunk's resources to the project. */
  class InsertResources(text: String, iconKey: IconKey?, perform: (Project) -> Unit) :
    ChunkAction(text, null, iconKey, perform)

  /** Merges the suggested code into the file it came from. */
  class MergeSuggestion(text: String, iconKey: IconKey?, perform: (Project) -> Unit) :
    ChunkAction(text, null, iconKey, perform)

  /** Puts the suggested names into the code. */
  class InsertNameSuggestions(text: String, iconKey: IconKey?, perform: (Project) -> Unit) :
    ChunkAction(text, null, iconKey, perform)

  /** Opens the topic the chunk refers to. */
  class BrowseTopicAction(text: String, iconKey: IconKey?, perform: (Project) -> Unit) :
    ChunkAction(text, null, iconKey, perform)
}
