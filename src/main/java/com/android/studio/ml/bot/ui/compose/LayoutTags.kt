package com.android.studio.ml.bot.ui.compose

/** Test tags of the chat timeline, one per element tests find; each tag names its path. */
object LayoutTags {
  object Timeline {
    object Content {
      /** The licensing banner above the history. */
      object licensingBanner {
        const val root = "Timeline.Content.licensingBanner"
        const val markdown = "$root.markdown"
      }

      /** The privacy banner of free-tier users. */
      object privacyBanner {
        const val root = "Timeline.Content.privacyBanner"
        const val markdown = "$root.markdown"
      }

      object History {
        object Message {
          /** The chunk at [index] of a message. */
          class ChunkWithIndex(val index: Int) {
            val root = "Timeline.Content.History.Message.Chunk[$index]"

            /** The tool call shown by [chunkTag]. */
            class ToolCall(val chunkTag: ChunkWithIndex) {
              val root = "${chunkTag.root}.ToolCall"
              val writeFile = WriteFile(this)
              val acceptVerbs = AcceptVerbs(this)

              /** The file edit a write tool call shows. */
              class WriteFile(parent: ToolCall) {
                val fileName = "${parent.root}.writeFile.fileName"
              }

              /** The accept and decline buttons of a tool call. */
              class AcceptVerbs(parent: ToolCall) {
                val root = "${parent.root}.acceptVerbs"
                val accept = "$root.accept"
                val decline = "$root.decline"
                val enableAutoAccept = "$root.enableAutoAccept"
              }
            }

            /** The code block at [index] of a message. */
            class CodeBlockWithIndex(val index: Int) {
              val root = "Timeline.Content.History.Message.CodeBlock[$index]"
              val code = "$root.code"
              val collapseButton = "$root.collapseButton"
              val expandCode = "$root.expandCode"
              val header = Header(this)
              val topActions = TopActions(this)
              val bottomActions = BottomActions(this)

              /** The header row of [parent]. */
              class Header(val parent: CodeBlockWithIndex) {
                val root = "${parent.root}.header"
                val expandToggle = "$root.expandToggle"
                val loadingIndicator = "$root.loadingIndicator"
                val label = "$root.label"
                val fileIcon = "$root.fileIcon"
                val fileName = "$root.fileName"
                val languageName = "$root.languageName"
              }

              /** The icon buttons at the top end of [parent]. */
              class TopActions(val parent: CodeBlockWithIndex) {
                val root = "${parent.root}.topActions"
                val copyButton = "$root.copy"
                val diffToggle = "$root.diffToggle"
                val insertAtCursorButton = "$root.insertAtCursor"
                val insertIntoNewFileButton = "$root.insertIntoNewFile"
                val acceptChangesButton = "$root.acceptChanges"
                val applyChangesButton = "$root.applyChanges"
                val scratchFileButton = "$root.scratchFile"
                val insertDependenciesButton = "$root.insertDependencies"
              }

              /** The chips under [parent]. */
              class BottomActions(val parent: CodeBlockWithIndex) {
                val root = "${parent.root}.bottomActions"
                val actionButton = "$root.action"
                val insertManifestButton = "$root.insertManifest"
                val insertResourcesButton = "$root.insertResources"
                val mergeSuggestionButton = "$root.mergeSuggestion"
                val insertNameSuggestionsButton = "$root.insertNameSuggestions"
                val browseTopicButton = "$root.browseTopic"
              }
            }
          }
        }
      }

      object QueryBox {
        object ModePicker {
          object Dialog {
            /** The row of the mode titled [title]. */
            fun modeRow(title: String) = "Timeline.Content.QueryBox.ModePicker.Dialog.mode[$title]"
          }
        }
      }
    }
  }
}
