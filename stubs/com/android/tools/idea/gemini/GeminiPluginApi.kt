// Host stand-in: the IDE's GeminiPluginApi, the extension point through which other IDE features
// reach the assistant plug-in.
package com.android.tools.idea.gemini

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.flow.Flow

/** What the assistant plug-in offers the rest of the IDE. */
interface GeminiPluginApi {
  /** Where a request comes from. */
  enum class RequestSource {
    SYNC,
    BUILD,
    EDITOR,
    PLAY_VITALS,
    CRASHLYTICS,
    LOGCAT,
    OTHER,
  }

  /** The kind of project an import starts from. */
  enum class ImportProjectType {
    IOS,
    REACT_NATIVE,
  }

  val MAX_QUERY_CHARS: Int

  fun isAvailable(): Boolean

  fun isContextAllowed(project: Project): Boolean

  fun isFileExcluded(project: Project, file: VirtualFile): Boolean

  fun sendChatQuery(project: Project, prompt: LlmPrompt, displayText: String?, requestSource: RequestSource)

  fun stageChatQuery(project: Project, prompt: String, requestSource: RequestSource)

  fun generate(project: Project, prompt: LlmPrompt): Flow<String>

  fun launchImportProjectAgent(
    project: Project,
    prompt: String,
    imageAttachments: Collection<VirtualFile>,
    displayText: String?,
    importProjectType: ImportProjectType,
  )

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<GeminiPluginApi> = ExtensionPointName.create("com.android.tools.idea.geminiPluginApi")

    /** The registered implementation; there must be one. */
    @JvmStatic fun getInstance(): GeminiPluginApi = EP_NAME.extensionList.first()
  }
}
