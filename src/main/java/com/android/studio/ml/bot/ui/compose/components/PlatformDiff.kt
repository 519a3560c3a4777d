package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.tools.idea.studiobot.DiffChunk
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.LineType
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffContext
import com.intellij.diff.EditorDiffViewer
import com.intellij.diff.FrameDiffTool
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.requests.ContentDiffRequest
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.diff.tools.fragmented.UnifiedDiffViewer
import com.intellij.diff.tools.util.base.TextDiffSettingsHolder.TextDiffSettings
import com.intellij.diff.util.DiffUserDataKeysEx
import com.intellij.diff.util.Side
import com.intellij.openapi.diff.DiffBundle
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.application

import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.GraphicsEnvironment
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseWheelEvent
import java.util.function.IntUnaryOperator

import javax.swing.BorderFactory
import javax.swing.JScrollPane
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.ui.component.Text

/**
 * This is the default cap for every embedded viewer's height and the upper bound of the headless
 * fallback.
 */
private val MAX_HEIGHT = 600.dp

@Composable
private fun rememberDiffContext(project: Project): DiffContext = remember(project) {
  object : DiffContext() {
    /**
     * The context always reports itself as focused, and focus requests are ignored.
     */
    override fun isFocusedInWindow(): Boolean = true

    override fun requestFocusInWindow() {}

    override fun getProject(): Project = project

    override fun isWindowFocused(): Boolean = true
  }
}

/**
 * A Composable wrapper around the IntelliJ Platform's native diff viewer. It handles automatically
 * switching between unified and split view based on the [isSplitView] flag, and falls back to basic
 * text rendering in headless environments.
 *
 * @param filePath The path of the file being diffed.
 * @param fileName The simple name of the file, used to resolve the file type.
 * @param fileChange The [FileChange] containing the diff information.
 * @param targetChunk The specific [DiffChunk] to focus on if relevant.
 * @param isSplitView If true, shows a side-by-side view. If false, shows a unified view.
 * @param modifier Modifier for styling the container.
 * @param beforeTitle Optional custom title for the "before" state.
 * @param afterTitle Optional custom title for the "after" state.
 * @param maxHeight Maximum allowed height for the embedded viewer.
 * @param onFocused Callback triggered when the viewer gains focus, useful for tracking user
 *   interaction.
 * @param fallback A composable fallback used when no diff request can be built.
 */
@Composable
fun PlatformDiff(
  filePath: String,
  fileName: String,
  fileChange: FileChange?,
  targetChunk: DiffChunk?,
  isSplitView: Boolean,
  modifier: Modifier = Modifier,
  beforeTitle: String? = null,
  afterTitle: String? = null,
  maxHeight: Dp = MAX_HEIGHT,
  onFocused: () -> Unit = {},
  fallback: @Composable () -> Unit = {},
) {
  // PlatformDiff cannot run without a Project in LocalProject.
  val project =
    LocalProject.current
      ?: throw IllegalStateException(
        "No Project provided in LocalProject. Ensure you wrap your Compose tree " +
          "in a StudioBotTheme or provide a ProjectProvider."
      )

  // This is true exactly when the request is built from the chunk alone, or when there is no
  // request at all.
  val isFakeDiff = remember(fileChange) { fileChange?.diffInfo?.before == null || fileChange?.diffInfo?.after == null }

  // 1. Content creation
  val diffRequest =
    remember(fileChange, targetChunk, filePath, fileName, project, beforeTitle, afterTitle) {
      val before = fileChange?.diffInfo?.before
      val after = fileChange?.diffInfo?.after

      if (before != null && after != null) {
        createFullFileDiffRequest(
          project,
          before,
          after,
          fileName,
          "Change Review Diff: $fileName",
          beforeTitle,
          afterTitle,
        )
      } else if (targetChunk != null) {
        createFakeFileDiffRequest(
          project,
          targetChunk,
          fileName,
          "Change Review Diff (Chunk): $fileName",
          beforeTitle,
          afterTitle,
        )
      } else {
        null
      }
    }

  // With no full texts and no chunk there is nothing to diff.
  if (diffRequest == null) {
    fallback()
    return
  }

  // The Swing-backed viewer cannot be created without a display, so only the raw texts are shown.
  if (GraphicsEnvironment.isHeadless()) {
    HeadlessDiffFallback(diffRequest, modifier)
    return
  }

  val currentTheme = JewelTheme.name

  // The height starts at 400dp and resets whenever the request, view mode or theme changes.
  // DiffViewerLifecycle then replaces it with the viewer's preferred height, capped at maxHeight.
  val exactHeight = remember(diffRequest, isSplitView, currentTheme) { mutableStateOf(400.dp) }

  BoxWithConstraints(modifier = modifier.height(exactHeight.value)) {
    // The embedded viewer needs a bounded height and cannot be measured against an unbounded one.
    if (constraints.maxHeight == Int.MAX_VALUE) {
      throw IllegalStateException(
        "PlatformDiff requires a finite height constraint. " +
          "Do not place it directly in a vertically scrollable container without a fixed height or weight."
      )
    }

    val diffTool: FrameDiffTool =
      if (isSplitView) {
        ToolbarFreeSimpleDiffTool
      } else {
        ToolbarFreeUnifiedDiffTool
      }

    val context = rememberDiffContext(project)
    // The viewer is rebuilt on a theme change as well as on a request or view-mode change. Only
    // the context is kept per project.
    val viewer = remember(diffRequest, diffTool, currentTheme) {
      diffTool.createComponent(context, diffRequest) as EditorDiffViewer
    }

    DiffViewerLifecycle(
      viewer = viewer,
      targetChunk = targetChunk,
      isFakeDiff = isFakeDiff,
      maxHeight = maxHeight,
      onFocused = onFocused,
      onHeightChanged = { exactHeight.value = it },
    )

    // key(viewer) forces a new SwingPanel for each new viewer, since a SwingPanel's factory is
    // only invoked when that panel is first created.
    key(viewer) { SwingPanel(factory = { viewer.component }, modifier = Modifier.fillMaxSize()) }
  }
}

@Composable
private fun HeadlessDiffFallback(diffRequest: ContentDiffRequest, modifier: Modifier = Modifier) {
  val original = (diffRequest.contents[0] as? DocumentContent)?.document?.text ?: ""
  val modified = (diffRequest.contents[1] as? DocumentContent)?.document?.text ?: ""
  // An empty string still counts as one line.
  val lines = maxOf(original.lineSequence().count(), modified.lineSequence().count())
  // Each line gets 20dp plus 32dp for the labels, clamped to 200..600dp. For example, 10 lines
  // give 232dp, 3 lines give 200dp and 40 lines give 600dp.
  val headlessHeight = ((lines * 20 + 32).dp).coerceIn(200.dp, MAX_HEIGHT)

  Column(modifier = modifier.height(headlessHeight).verticalScroll(rememberScrollState())) {
    Text("Original:\n$original")
    Text("Modified:\n$modified")
  }
}

fun createFullFileDiffRequest(
  project: Project,
  originalContent: String,
  modifiedContent: String,
  fileName: String,
  title: String,
  originalTitle: String?,
  suggestedTitle: String?,
): SimpleDiffRequest {
  val factory = DiffContentFactory.getInstance()
  val fileType = FileTypeManager.getInstance().getFileTypeByFileName(fileName)
  val left = factory.create(project, originalContent, fileType)
  val right = factory.create(project, modifiedContent, fileType)

  val request = SimpleDiffRequest(title, left, right, originalTitle, suggestedTitle)
  // Editor titles are hidden only when neither title is given. A single title keeps both title
  // slots.
  if (originalTitle == null && suggestedTitle == null) {
    request.putUserData(DiffUserDataKeysEx.EDITORS_HIDE_TITLE, true)
  }

  val settings = TextDiffSettings()
  // Unchanged regions start collapsed, with 4 lines of context kept around each change.
  settings.isExpandByDefault = false
  settings.contextRange = 4
  request.putUserData(TextDiffSettings.KEY, settings)

  return request
}

/**
 * Batches and collapses everything outside of the provided diff line range.
 */
fun collapseAroundRange(editor: Editor, startLine1Based: Int, length: Int) {
  val document = editor.document
  val totalLines = document.lineCount
  if (totalLines <= 0) return

  val foldingModel = editor.foldingModel
  foldingModel.runBatchFoldingOperation {
    // 1. Hide everything BEFORE the target range
    if (startLine1Based > 1) {
      val endOfLine0Based = startLine1Based - 2
      if (endOfLine0Based in 0..<totalLines) {
        val hideStart = 0
        val hideEnd = document.getLineEndOffset(endOfLine0Based)

        if (hideStart < hideEnd) {
          // Fold regions that overlap the new range are removed first, because the folding model
          // does not accept a region that intersects existing ones. The safe call below covers a
          // null result.
          foldingModel.allFoldRegions
            .filter { r -> r.startOffset < hideEnd && r.endOffset > 0 }
            .forEach { foldingModel.removeFoldRegion(it) }

          foldingModel.addFoldRegion(hideStart, hideEnd, "...")?.isExpanded = false
        }
      }
    }

    // 2. Hide everything AFTER the target range
    val endOfTargetLine1Based = startLine1Based + length - 1
    if (endOfTargetLine1Based in 1..totalLines) {
      val startOfLine0Based = endOfTargetLine1Based
      // When the target ends on the document's last line, this check fails and nothing after it is
      // folded.
      if (startOfLine0Based in 0..<totalLines) {
        val hideStart = document.getLineStartOffset(startOfLine0Based)
        val hideEnd = document.textLength

        if (hideStart < hideEnd) {
          // Same as above: existing folds inside the tail range are cleared before the new fold is
          // added.
          foldingModel.allFoldRegions
            .filter { r -> r.startOffset < hideEnd && r.endOffset > hideStart }
            .forEach { foldingModel.removeFoldRegion(it) }

          foldingModel.addFoldRegion(hideStart, hideEnd, "...")?.isExpanded = false
        }
      }
    }
  }
}

fun applyTargetChunkFolding(viewer: EditorDiffViewer, targetChunk: DiffChunk) {
  val editors = viewer.editors
  // The editors list is captured now, but folding is queued on the application event queue and
  // runs later on the UI thread.
  application.invokeLater {
    // Two editors means split view: the left editor folds around the old range and the right
    // editor around the new range.
    if (editors.size == 2) {
      collapseAroundRange(editors[0], targetChunk.oldStart, targetChunk.oldLength)
      collapseAroundRange(editors[1], targetChunk.newStart, targetChunk.newLength)
    } else if (editors.size == 1) {
      val unified = viewer as? UnifiedDiffViewer
      if (unified != null) {
        // The unified viewer shows both sides in one editor. The right-side line (chunk start
        // minus 1, so 0-based) is mapped to its line in the combined editor, and the result is
        // shifted back to 1-based.
        val start =
          (unified.transferLineToOneside(Side.RIGHT, targetChunk.newStart - 1)) + 1
        collapseAroundRange(
          editors[0],
          start,
          targetChunk.oldLength + targetChunk.newLength - targetChunk.lines.count { it.type == LineType.CONTEXT },
        )
      } else {
        collapseAroundRange(editors[0], targetChunk.newStart, targetChunk.newLength)
      }
    }
  }
}

/** Reconstructs the text content from a chunk's lines for the side selected by [useNew]. */
fun reconstructContent(chunk: DiffChunk, useNew: Boolean): String {
  // Context lines belong to both sides, ADDED lines only to the new side and REMOVED lines only to
  // the old side. Any other type is dropped. The result has no trailing newline.
  return chunk.lines
    .filter { line ->
      when (line.type) {
        LineType.CONTEXT -> true
        LineType.ADDED -> useNew
        LineType.REMOVED -> !useNew
        else -> false
      }
    }
    .joinToString("\n") { it.text }
}

/**
 * Helper to construct a `SimpleDiffRequest` to show a chunk delta.
 *
 * It configures the diffs to map its internal mapping [1.. N] to the global range via
 * `LINE_NUMBER_CONVERTOR`.
 */
fun createFakeFileDiffRequest(
  project: Project,
  chunk: DiffChunk,
  fileName: String,
  title: String,
  originalTitle: String?,
  suggestedTitle: String?,
): SimpleDiffRequest {
  // We reconstruct just the chunks
  val before = reconstructContent(chunk, false)
  val after = reconstructContent(chunk, true)

  val factory = DiffContentFactory.getInstance()
  val fileType = FileTypeManager.getInstance().getFileTypeByFileName(fileName)
  val left = factory.create(project, before, fileType)
  val right = factory.create(project, after, fileType)

  // Map chunk's internal mapping [1..N] to the global range
  left.putUserData(DiffUserDataKeysEx.LINE_NUMBER_CONVERTOR, IntUnaryOperator { it + maxOf(1, chunk.oldStart) - 1 })
  right.putUserData(DiffUserDataKeysEx.LINE_NUMBER_CONVERTOR, IntUnaryOperator { it + maxOf(1, chunk.newStart) - 1 })

  val request = SimpleDiffRequest(title, left, right, originalTitle, suggestedTitle)
  if (originalTitle == null && suggestedTitle == null) {
    request.putUserData(DiffUserDataKeysEx.EDITORS_HIDE_TITLE, true)
  }
  return request
}

/**
 * This walks the whole subtree once, so every nested JScrollPane gets the listener. Scroll panes
 * added to the tree later are not covered.
 */
fun enableScrollPropagation(component: Component) {
  if (component is JScrollPane) {
    setUpScrollPropagation(component)
  }
  if (component is Container) {
    for (child in component.components) {
      enableScrollPropagation(child)
    }
  }
}

private fun setUpScrollPropagation(scrollPane: JScrollPane) {
  scrollPane.addMouseWheelListener { e: MouseWheelEvent ->
    if (e.isConsumed) return@addMouseWheelListener

    val vsb = scrollPane.verticalScrollBar
    if (vsb != null && vsb.isVisible) {
      val rotation = e.wheelRotation
      val bounds = vsb.value
      val maxVal = vsb.maximum - vsb.visibleAmount
      val minVal = vsb.minimum

      // The event is forwarded only when the inner pane is already at its edge in the wheel
      // direction. Otherwise the inner pane scrolls as usual. A rotation of 0 is never forwarded.
      if (rotation < 0 && bounds <= minVal) {
        // User is scrolling UP. At the top. Bubble up.
        bubbleEvent(scrollPane, e)
      } else if (rotation > 0 && bounds >= maxVal) {
        // User is scrolling DOWN. At the bottom. Bubble up.
        bubbleEvent(scrollPane, e)
      }
    } else {
      // No vertical scrollbar visible at all, bubble up freely.
      bubbleEvent(scrollPane, e)
    }
  }
}

private fun bubbleEvent(source: Component, event: MouseWheelEvent) {
  // Consuming the event keeps this pane from also scrolling. A converted copy is then dispatched
  // to the ancestor.
  event.consume() // Stop JScrollPane from trying to handle it internally

  // Walk up the hierarchy until we find the parent Scroll Pane, the ComposePanel or the top-level container
  var parent = source.parent
  while (parent != null) {
    // Forwarding stops at the nearest enclosing scroll pane or ComposePanel. If there is neither,
    // it goes to the root container.
    if (parent is JScrollPane || parent is ComposePanel || parent.parent == null) {
      val newEvent = SwingUtilities.convertMouseEvent(source, event, parent) as MouseWheelEvent
      parent.dispatchEvent(newEvent)
      break
    }
    parent = parent.parent
  }
}

/**
 * A Jewel-styled toggle switch for PlatformDiff view modes.
 *
 * @param isSplitView Current state.
 * @param onToggle Callback when a toggle is clicked.
 */
@Composable
fun PlatformDiffToggle(
  modifier: Modifier = Modifier,
  isSplitView: Boolean = PlatformDiffSettings.isSplitView(),
  onToggle: (Boolean) -> Unit,
) {
  DisableSelection {
    val borderColor = JewelTheme.globalColors.borders.normal
    val activeBg = JewelTheme.globalColors.outlines.focused.copy(alpha = 0.15f)
    val activeText = LocalContentColor.current
    val inactiveText = LocalContentColor.current.copy(alpha = 0.5f)

    Row(
      modifier =
        modifier
          .border(1.dp, borderColor, RoundedCornerShape(4.dp))
          .clip(RoundedCornerShape(4.dp))
          .background(JewelTheme.globalColors.panelBackground),

      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Split View Button (Side by Side)
      Box(
        modifier =
          Modifier.background(if (isSplitView) activeBg else androidx.compose.ui.graphics.Color.Transparent)
            .clickable {
              // Clicking the already active mode does nothing. The setting is saved before the
              // callback runs.
              if (!isSplitView) {
                PlatformDiffSettings.updateSplitView(true)
                onToggle(true)
              }
            }
            .pointerHoverIcon(PointerIcon.Hand)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center,
      ) {
        Text(
          text = DiffBundle.message("combined.side.by.side.viewer"),
          color = if (isSplitView) activeText else inactiveText,
          fontSize = 11.sp,
          fontWeight = if (isSplitView) FontWeight.Bold else FontWeight.Normal,
        )
      }

      // Unified View Button
      Box(
        modifier =
          Modifier.background(if (!isSplitView) activeBg else androidx.compose.ui.graphics.Color.Transparent)
            .clickable {
              // Same rule as the split button: clicking the active mode is ignored.
              if (isSplitView) {
                PlatformDiffSettings.updateSplitView(false)
                onToggle(false)
              }
            }
            .pointerHoverIcon(PointerIcon.Hand)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center,
      ) {
        Text(
          text = DiffBundle.message("combined.unified.viewer"),
          color = if (!isSplitView) activeText else inactiveText,
          fontSize = 11.sp,
          fontWeight = if (!isSplitView) FontWeight.Bold else FontWeight.Normal,
        )
      }
    }
  }
}

/**
 * A Composable wrapper around the IntelliJ Platform's native code viewer. It automatically
 * calculates its size to fit its content, and is safe inside scrollable columns.
 *
 * @param content The code text to display.
 * @param fileName The filename used to determine syntax highlighting and file type.
 * @param project The IntelliJ [Project] context.
 * @param backgroundColor The background color to apply to the code editor.
 * @param modifier Modifier for styling.
 * @param maxHeight The maximum allowed height of the viewer.
 * @param onFocused Callback when the viewer gains focus.
 */
@Composable
fun PlatformViewer(
  content: String,
  fileName: String,
  project: Project,
  backgroundColor: Color?,
  modifier: Modifier = Modifier,
  maxHeight: Dp = MAX_HEIGHT,
  onFocused: () -> Unit = {},
) {
  // In a headless environment, fall back to plain text
  if (GraphicsEnvironment.isHeadless()) {
    Text(content, modifier = modifier)
    return
  }

  val document = remember(content) { EditorFactory.getInstance().createDocument(content) }
  val fileType = remember(fileName) { FileTypeManager.getInstance().getFileTypeByFileName(fileName) }

  val editor =
    remember(document, fileType, project, backgroundColor) {
      val ed = EditorFactory.getInstance().createViewer(document, project) as EditorEx

      ed.highlighter = EditorHighlighterFactory.getInstance().createEditorHighlighter(project, fileType)
      val settings = ed.settings
      settings.isLineNumbersShown = true
      settings.isFoldingOutlineShown = true
      settings.additionalLinesCount = 0
      settings.isAdditionalPageAtBottom = false
      settings.isCaretRowShown = false
      settings.isRightMarginShown = false
      val scrollPane = ed.scrollPane
      scrollPane.verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
      scrollPane.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
      scrollPane.border = BorderFactory.createEmptyBorder()

      if (backgroundColor != null) {
        ed.backgroundColor = backgroundColor
        ed.gutterComponentEx.background = backgroundColor
        scrollPane.background = backgroundColor
        scrollPane.viewport.background = backgroundColor
      }

      ed
    }

  // The height is null until the editor reports a positive preferred size, and 200dp is used until
  // then.
  val exactHeight = remember(content) { mutableStateOf<Dp?>(null) }
  val density = LocalDensity.current

  val currentOnFocused = rememberUpdatedState(onFocused)

  DisposableEffect(editor) {
    // Track the editor's preferred height as its content is laid out
    val listener =
      object : ComponentAdapter() {
        override fun componentResized(e: ComponentEvent) {
          val height = editor.component.preferredSize.height
          // The height is capped at maxHeight, so longer content scrolls inside the editor.
          if (height > 0) exactHeight.value = with(density) { height.toDp() }.coerceAtMost(maxHeight)
        }
      }

    val focusListener = EditorFocusAdapter(editor) { currentOnFocused.value() }
    editor.contentComponent.addComponentListener(listener)
    editor.contentComponent.addFocusListener(focusListener)

    // Force a check just in case it's already calculated synchronously
    val preferred = editor.component.preferredSize.height
    // The listener only fires on later resizes, so a size already computed is picked up here.
    if (preferred > 0) exactHeight.value = with(density) { preferred.toDp() }.coerceAtMost(maxHeight)

    // Bubble up scroll events to the enclosing scrollable container
    enableScrollPropagation(editor.component)

    onDispose {
      editor.contentComponent.removeComponentListener(listener)
      editor.contentComponent.removeFocusListener(focusListener)
      // Each editor created above is released when it is replaced or leaves composition.
      EditorFactory.getInstance().releaseEditor(editor)
    }
  }

  val targetHeight = exactHeight.value ?: 200.dp

  Box(modifier = modifier.height(targetHeight)) {
    key(editor) { SwingPanel(factory = { editor.component }, modifier = Modifier.fillMaxSize()) }
  }
}

@Composable
private fun DiffViewerLifecycle(
  viewer: EditorDiffViewer,
  targetChunk: DiffChunk?,
  isFakeDiff: Boolean,
  maxHeight: Dp,
  onFocused: () -> Unit,
  onHeightChanged: (Dp) -> Unit,
) {
  val density = LocalDensity.current
  // Listeners registered once per viewer read these holders, so they always call the latest
  // callbacks without restarting the effect, which would dispose the viewer.
  val currentOnFocused = rememberUpdatedState(onFocused)
  val currentOnHeightChanged = rememberUpdatedState(onHeightChanged)

  DisposableEffect(viewer) {
    // init() must run before the loop below, which configures and listens on the viewer's editors.
    viewer.init()
    viewer.editors.forEach { editor ->
      if (editor is EditorEx) {
        configureDiffEditor(viewer, editor) { currentOnFocused.value() }
      }
    }

    // Report the viewer's preferred height as its editors are laid out
    val listener =
      object : ComponentAdapter() {
        override fun componentResized(e: ComponentEvent) {
          val height = viewer.component.preferredSize.height
          // Zero heights from editors not yet laid out are ignored.
          if (height > 0) currentOnHeightChanged.value(with(density) { height.toDp() }.coerceAtMost(maxHeight))
        }
      }
    viewer.editors.forEach { it.contentComponent.addComponentListener(listener) }

    // Listener removal is tied to the viewer's disposal, which onDispose triggers below.
    Disposer.register(viewer) { viewer.editors.forEach { it.contentComponent.removeComponentListener(listener) } }

    val preferred = viewer.component.preferredSize.height
    if (preferred > 0) currentOnHeightChanged.value(with(density) { preferred.toDp() }.coerceAtMost(maxHeight))

    enableScrollPropagation(viewer.component)
    onDispose { Disposer.dispose(viewer) }
  }

  LaunchedEffect(viewer, targetChunk, isFakeDiff) {
    // Chunk-only diffs contain just the chunk's lines, so there is nothing around them to fold.
    // Folding applies only when both full texts exist.
    if (targetChunk != null && !isFakeDiff) applyTargetChunkFolding(viewer, targetChunk)
  }
}

private fun configureDiffEditor(viewer: EditorDiffViewer, editor: EditorEx, onFocused: () -> Unit) {
  val settings = editor.settings
  settings.additionalLinesCount = 0
  settings.isAdditionalPageAtBottom = false
  settings.isRightMarginShown = false

  val focusListener = EditorFocusAdapter(editor, onFocused)
  editor.contentComponent.addFocusListener(focusListener)

  // The focus listener lives as long as the viewer and is removed when the viewer is disposed.
  @Suppress("UnstableApiUsage")
  Disposer.register(viewer) { editor.contentComponent.removeFocusListener(focusListener) }
  val scrollPane = editor.scrollPane
  scrollPane.verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
  scrollPane.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
}
