/*
 * Renders the timeline entry for a single-file edit tool call by collecting the handler's state
 * flow and switching on its current state: initializing, invoked, restored, diff computed or
 * error. The outer composable creates a controller once and passes it to the testable overload.
 * That overload draws the tool call row and, while the state asks for permission, either a
 * permission panel or accept/decline buttons, depending on a flag. DiffComputed draws a
 * collapsible outlined card with the file link, a +/- summary or permission status, an optional
 * diff-view button, and a scrolling markdown diff or image preview, followed by an animated list
 * of critic issues. buildFileNameAnnotatedString turns the file name into a link that targets the
 * first added line of the diff.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toPainter
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.FencedCodeBlockUtilsCompat
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.android.studio.ml.bot.ui.compose.components.agent.ToolAcceptButtons
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.modifiers.verticalScrollScrim
import com.android.tools.adtui.compose.markdownFactory
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.ToolFileInfo
import com.android.tools.idea.studiobot.mimetype.fromExtension
import com.android.tools.idea.studiobot.mimetype.markdownLanguageName
import com.android.tools.idea.studiobot.util.Diffs
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.analyze.CriticIssueSummaryUtils
import com.google.aiplugin.agents.tools.write.SingleFileEditHandler
import com.google.aiplugin.agents.tools.write.SingleFileEditHandlerState
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.tools.CriticIssue
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

import java.awt.image.BufferedImage
import java.io.File

import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

/** UI for the [SingleFileEditHandler]. */
@Composable
internal fun SingleFileEditToolCall(
  toolHandler: SingleFileEditHandler,
  toolCallId: String,
  metadata: SmlMetadata,
  chunkTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex,
  modifier: Modifier = Modifier,
) {
  // The scope is tied to this composition and is cancelled when the entry leaves it, so work the
  // controller launches on it does not outlive the UI.
  val coroutineScope = rememberCoroutineScope()
  // remember has no keys, so the first controller is kept for this slot even if toolHandler,
  // toolCallId or metadata differ on a later recomposition.
  val controller =
    remember {
      SingleFileEditToolController(
        editFileHandler = toolHandler,
        toolCallId = toolCallId,
        metadata = metadata,
        coroutineScope = coroutineScope,
      )
    }

  // The overload's default callbacks bind to this controller, so callers outside tests only supply
  // the handler and tags.
  SingleFileEditToolCall(controller = controller, chunkTag = chunkTag, modifier = modifier)
}

/**
 * UI for the [SingleFileEditHandler].
 *
 * @param controller Controller to access the handler state.
 */
@VisibleForTesting
@Composable
internal fun SingleFileEditToolCall(
  controller: SingleFileEditToolController,
  chunkTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex,
  modifier: Modifier = Modifier,
  /** Modifier applied to the tool call UI rendered by [ToolCall]. */
  toolCallModifier: Modifier = Modifier,
  openInDiffView: (Project, VirtualFile, String, String) -> Unit = controller::openInDiffView,
  onManualAccept: () -> Unit = {
    controller.reportManuallyAccepted()
    controller.approvalController.onManualApproval()
  },
  onRejection: () -> Unit = {
    controller.reportRejected()
    controller.approvalController.onRejection()
  },
  onEnableAutoAccept: () -> Unit = { controller.approvalController.onEnableAutoApprove() },
  onClickFilePath: (Project, VirtualFile, Int, Int) -> Unit = controller::onFilePathClicked,
) {
  // collectAsState recomposes this entry each time the handler's state flow emits a new state.
  val state by controller.editFileHandler.state.collectAsState()

  // The derived tag supplies both the test tags and the accept verbs passed to the buttons below.
  val toolCallTag =
    LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.ToolCall(chunkTag)
  Column(modifier = modifier) {
    ToolCall(
      toolCallTag = toolCallTag,
      state = state,
      onFilePathClick = onClickFilePath,
      onOpenInDiffViewClick = openInDiffView,
      modifier = toolCallModifier,
    )
    // Only the DiffComputed state carries an approval status, so every other state yields null
    // here and the approval block is skipped.
    val diffComputedState = (state as? SingleFileEditHandlerState.DiffComputed)
    val askForPermission = diffComputedState?.approvalStatus
    // The approval controls and waiting text show only while the status is AskForPermission; once
    // any other status arrives, the whole block disappears.
    if (askForPermission is UserApprovalProvider.ApprovalStatus.AskForPermission) {
      Spacer(Modifier.height(8.dp))
      // The flag selects between the permission panel and the plain accept/decline buttons with an
      // auto-accept option.
      if (StudioBotFlags.getInstance().isPermissionModelEnabled) {
        val missingPermissions = askForPermission.missingPermissions
        // The effect is keyed on the status object, so the automatic accept runs once per
        // permission request rather than on every recomposition.
        if (missingPermissions == null) {
          // No permissions needed; automatically allow the action.
          LaunchedEffect(askForPermission) { onManualAccept() }
        } else {
          Spacer(Modifier.height(15.dp))
          // Only Approved and Denied decisions act; any other decision leaves the request pending.
          PermissionApprovalPanel(askForPermission) { decision ->
            if (decision is PermissionDecision.Approved) {
              onManualAccept()
            } else if (decision is PermissionDecision.Denied) {
              onRejection()
            }
          }
        }
      } else {
        ToolAcceptButtons(
          onManualAccept = onManualAccept,
          onDecline = onRejection,
          acceptVerbs = toolCallTag.acceptVerbs,
          modifier = Modifier,
          onEnableAutoAccept = onEnableAutoAccept,
        )
      }
      // The waiting message stays under the controls until the status changes away from
      // AskForPermission.
      Spacer(Modifier.height(24.dp))
      Text(
        SmlBundle.message(
          "sml.studiobot.timeline.agent.tool.singleFileEdit.diff.result.waiting"
        ),
        color = JewelTheme.globalColors.text.info,
      )
      Spacer(Modifier.height(24.dp))
    }
  }
}

@Composable
private fun ToolCall(
  toolCallTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.ToolCall,
  state: SingleFileEditHandlerState,
  onFilePathClick: (Project, VirtualFile, Int, Int) -> Unit,
  onOpenInDiffViewClick: (Project, VirtualFile, oldText: String, newText: String) -> Unit,
  modifier: Modifier = Modifier,
) {

  // Each state maps to exactly one row; only Restored and DiffComputed reach the shared
  // DiffComputed card.
  when (state) {
    // No file is known yet, so a generic title is shown with no icon.
    SingleFileEditHandlerState.Initializing ->
      ToolIconAndTitle(
        icon = null,
        title = SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.initializing"),
        iconActive = true,
        modifier = modifier.fillMaxWidth().testTag(toolCallTag.root),
        italicized = false,
      )

    is SingleFileEditHandlerState.Invoked ->
      ToolIconAndTitle(
        icon = null,
        title = state.displayName ?: state.file.name,
        iconActive = true,
        modifier = modifier.padding(start = 8.dp).fillMaxWidth().testTag(toolCallTag.root),
        italicized = false,
      )

    is SingleFileEditHandlerState.Restored -> {
      // A restored state has only the diff string and applied/rejected flags, not the before and
      // after texts, so line counts are derived here and the diff-view button stays hidden.
      val diff = state.diffString
      // With neither a diff nor an image, the entry falls back to a single title line.
      if (diff != null || state.image != null) {
        // The counts are recomputed when the diff changes. A line counts when its text begins
        // with '+' (or '-' on the next line).
        val plus = remember(diff) { diff?.lines()?.count { it.startsWith("+") } ?: 0 }
        // For example, a diff whose lines are "+x", "+y" and "-z" gives plus 2 and minus 1, and a
        // null diff gives 0 for both.
        val minus = remember(diff) { diff?.lines()?.count { it.startsWith("-") } ?: 0 }
        // Only not-applied-and-rejected maps to Rejected; every other combination, including not
        // applied and not rejected, is reported as ManuallyApproved.
        val headerText =
          remember(state.newErrors, state.fixedErrors, state.stillPresentErrors, state.applied, state.rejected) {
            CriticIssueSummaryUtils.getHeaderText(
              newErrors = state.newErrors,
              fixedErrors = state.fixedErrors,
              stillPresentErrors = state.stillPresentErrors,
              approvalStatus =
                if (!state.applied && state.rejected) {
                  UserApprovalProvider.ApprovalStatus.Rejected
                } else {
                  UserApprovalProvider.ApprovalStatus.ManuallyApproved
                },
            )
          }
        // The null texts, file info and isNewFile mean no diff-view button, a plain file name
        // without a link, and the "edited" or "propose edit" title variant.
        DiffComputed(
          file = state.file,
          diffString = diff,
          plus = plus,
          minus = minus,
          oldText = null,
          newText = null,
          isNewFile = null,
          fileInfo = null,
          displayName = state.displayName,
          newErrors = state.newErrors,
          fixedErrors = state.fixedErrors,
          stillPresentErrors = state.stillPresentErrors,
          summaryText = headerText,
          approvalStatus =
            if (!state.applied && state.rejected) {
              // Same mapping as the header, so the title and the issue summary agree on the
              // outcome.
              UserApprovalProvider.ApprovalStatus.Rejected
            } else {
              UserApprovalProvider.ApprovalStatus.ManuallyApproved
            },
          project = state.project,
          onFilePathClick = onFilePathClick,
          onOpenInDiffViewClick = onOpenInDiffViewClick,
          toolCallTag = toolCallTag,
          modifier = modifier,
          image = state.image,
        )
      } else {
        // The applied flag alone chooses between the edited and no-edit labels.
        val message =
          if (state.applied) {
            SmlBundle.message(
              "sml.studiobot.timeline.agent.tool.singleFileEdit.restored.edited"
            )
          } else {
            SmlBundle.message(
              "sml.studiobot.timeline.agent.tool.singleFileEdit.restored.noEdit"
            )
          }

        // The title is the label, one space, then the display name or the file's name.
        ToolIconAndTitle(
          icon = AllIconsKeys.Actions.Edit,
          title = message + " " + (state.displayName ?: state.file.name),
          iconActive = true,
          modifier = modifier.fillMaxWidth().padding(start = 8.dp).testTag(toolCallTag.root),
          italicized = false,
        )
      }
    }

    /** Diff is computed. */
    is SingleFileEditHandlerState.DiffComputed -> {
      // The header is rebuilt when any issue list or the approval status changes, so it follows
      // the user's decision.
      val headerText =
        remember(
          state.newErrors,
          state.fixedErrors,
          state.stillPresentErrors,
          state.approvalStatus,
        ) {
          CriticIssueSummaryUtils.getHeaderText(
            newErrors = state.newErrors,
            fixedErrors = state.fixedErrors,
            stillPresentErrors = state.stillPresentErrors,
            approvalStatus = state.approvalStatus,
          )
        }
      // A null approval status is shown as AutoApproved, which gives the "edited" or "created"
      // title; the approval block in the caller also stays hidden because null is not
      // AskForPermission.
      DiffComputed(
        file = state.file,
        diffString = state.diffInfo.diffString,
        plus = state.diffInfo.plus,
        minus = state.diffInfo.minus,
        oldText = state.diffInfo.before,
        newText = state.diffInfo.after,
        isNewFile = state.isNewFile,
        fileInfo = state.fileInfo,
        displayName = state.displayName,
        newErrors = state.newErrors,
        fixedErrors = state.fixedErrors,
        stillPresentErrors = state.stillPresentErrors,
        summaryText = headerText,
        approvalStatus = state.approvalStatus ?: UserApprovalProvider.ApprovalStatus.AutoApproved,
        project = state.project,
        onFilePathClick = onFilePathClick,
        onOpenInDiffViewClick = onOpenInDiffViewClick,
        toolCallTag = toolCallTag,
        modifier = modifier,
        image = state.image,
      )
    }

    /** Diff was not generated because of an error. */
    is SingleFileEditHandlerState.Error -> {
      // The icon lambda receives the row's active flag, which is passed straight through as
      // iconActive.
      SimpleToolCallUi(
        icon = {
          // Custom tool call label.
          ToolIconAndTitle(
            icon = AllIconsKeys.General.Error,
            title = SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.error.title"),
            iconActive = it,
            modifier = Modifier.padding(start = 2.dp).testTag(toolCallTag.root),
            italicized = false,
          )
        },
        modifier = modifier.fillMaxWidth(),
        title = {
          val filePathStyle =
            JewelTheme.typography.medium.copy(textDecoration = TextDecoration.Underline)
          val file = state.file
          val virtualFile =
            remember(file) { LocalFileSystem.getInstance().findFileByIoFile(file) }

          val fileNameAnnotated =
            remember(virtualFile, state.file, filePathStyle, onFilePathClick) {
              // No diff is passed here, so a click on the name always navigates with line -1 and
              // column 0.
              buildFileNameAnnotatedString(
                virtualFile = virtualFile,
                fileName = state.displayName ?: state.file.name,
                diffString = null,
                style = filePathStyle,
                project = state.project,
                onFilePathClick = onFilePathClick,
              )
            }
          Tooltip(
            tooltip = { Text(state.file.absolutePath) },
            content = {
              Text(
                text = fileNameAnnotated,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier.testTag(toolCallTag.writeFile.fileName),
              )
            },
          )
        },
        expandedContent = {
          Text(
            text = state.message,
            color = JewelTheme.globalColors.text.error,
            modifier = Modifier.padding(start = 24.dp, top = 4.dp, bottom = 4.dp).fillMaxWidth(),
          )
        },
      )
    }
  }
}

/**
 * Shared card for restored and computed edits; every argument that only the computed state has is
 * nullable, and each null turns off the part of the UI that needs it.
 */
@Composable
private fun DiffComputed(
  file: File,
  diffString: String?,
  plus: Int?,
  minus: Int?,
  oldText: String?,
  newText: String?,
  isNewFile: Boolean?,
  fileInfo: ToolFileInfo?,
  displayName: String?,
  newErrors: List<CriticIssue>?,
  fixedErrors: List<CriticIssue>?,
  stillPresentErrors: List<CriticIssue>?,
  summaryText: String,
  approvalStatus: UserApprovalProvider.ApprovalStatus,
  project: Project,
  onFilePathClick: (Project, VirtualFile, Int, Int) -> Unit,
  onOpenInDiffViewClick: (Project, VirtualFile, oldText: String, newText: String) -> Unit,
  toolCallTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.ToolCall,
  modifier: Modifier = Modifier,
  image: BufferedImage? = null,
) {
  // The entry starts collapsed when a decision already exists, for example a restored entry, and
  // expanded while a decision is pending; rememberSaveable keeps the user's toggle across saved
  // state.
  var isDiffCollapsed by rememberSaveable {
    mutableStateOf(approvalStatus is UserApprovalProvider.ApprovalStatus.Decision)
  }

  // This only ever collapses; after the user expands the card again, it stays open until the
  // status changes to another Decision.
  LaunchedEffect(approvalStatus) {
    if (approvalStatus is UserApprovalProvider.ApprovalStatus.Decision) {
      // Collapse the diff view once a decision has been made on the edit.
      isDiffCollapsed = true
    }
  }

  Column(
    modifier = modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(4.dp),
  ) {
    OutlinedToolCall(
      icon = KeyedIcon(AllIconsKeys.Actions.Edit),
      title = computeStatusText(approvalStatus, isNewFile),
      toolCallTag = toolCallTag,
      isCollapsed = isDiffCollapsed,
      onCollapsedChange = { isDiffCollapsed = it },
      titleSuffix = {
        Row(verticalAlignment = Alignment.CenterVertically) {
          // The file-type icon and its spacing appear only when the file info provides an icon.
          val fileIcon = fileInfo?.icon
          if (fileIcon != null) {
            Spacer(modifier = Modifier.width(4.dp))
            KnownIcon(icon = fileIcon)
            Spacer(modifier = Modifier.width(4.dp))
          }

          val filePathStyle =
            JewelTheme.typography.medium.copy(textDecoration = TextDecoration.Underline)
          val virtualFile = fileInfo?.virtualFile
          // The remembered link reuses the same click callback, so clicks go through
          // onFilePathClick with the project captured here.
          val fileNameAnnotated =
            remember(virtualFile, file, filePathStyle, onFilePathClick) {
              buildFileNameAnnotatedString(
                virtualFile = virtualFile,
                fileName = displayName ?: file.name,
                diffString = diffString,
                style = filePathStyle,
                project = project,
                onFilePathClick = onFilePathClick,
              )
            }
          // The tooltip shows the absolute path, while the label shows the display name or bare
          // file name.
          Tooltip(
            tooltip = { Text(file.absolutePath) },
            content = {
              Text(
                text = fileNameAnnotated,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                modifier =
                  Modifier.widthIn(min = 20.dp).testTag(toolCallTag.writeFile.fileName),
              )
            },
          )
          // && binds tighter than ||, so Rejected shows the denied status even with the flag off,
          // while AskForPermission shows the required status only when the flag is on.
          if (
            StudioBotFlags.getInstance().isPermissionModelEnabled &&
              (approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission) ||
              (approvalStatus == UserApprovalProvider.ApprovalStatus.Rejected)
          ) {
            // Push the following elements to the right.
            Spacer(modifier = Modifier.weight(1f))

            // Rejected pairs the error icon with "Permission denied"; the only other way into this
            // branch is AskForPermission, which gets the warning icon.
            val (statusIcon, statusText) =
              if (approvalStatus == UserApprovalProvider.ApprovalStatus.Rejected) {
                AllIconsKeys.General.Error to "Permission denied"
              } else {
                AllIconsKeys.General.Warning to "Permission required"
              }
            KnownIcon(icon = KeyedIcon(statusIcon))
            Spacer(modifier = Modifier.width(4.dp))
            Text(
              statusText,
              overflow = TextOverflow.Ellipsis,
              softWrap = false,
              maxLines = 1,
              style = JewelTheme.typography.medium,
            )
          } else {
            // Counts appear only when both are known; if both are 0, the summary string is empty
            // and nothing visible follows the name.
            Spacer(modifier = Modifier.width(5.dp))
            if (minus != null && plus != null) {
              val diffSummaryAnnotatedString = buildDiffSummaryAnnotatedString(minus, plus)
              Text(
                diffSummaryAnnotatedString,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                style = JewelTheme.typography.medium,
              )
            }
          }
        }
      },
      extraAction = {
        if (fileInfo != null && oldText != null && newText != null) {
          // This button appears only when file info and both texts exist, which in this file is
          // only the DiffComputed state.
          IconActionButton(
            key = AllIconsKeys.Actions.Diff,
            onClick = {
              onOpenInDiffViewClick(project, fileInfo.virtualFile, oldText, newText)
            },
            contentDescription = null,
            tooltip = { Text("Open in diff view") },
          )
          Spacer(modifier = Modifier.width(5.dp))
        }
      },
      toolContent = {
        val scrollState = rememberScrollState()
        val adapter = rememberScrollbarAdapter(scrollState)
        val parentWidthPx = remember { mutableIntStateOf(0) }

        if (image != null) {
          // Image available; render image preview.
          Box(
            modifier =
              Modifier.fillMaxWidth()
                .heightIn(max = 400.dp)
                .background(JewelTheme.globalColors.panelBackground)
                .padding(6.dp),
            contentAlignment = Alignment.TopStart,
          ) {
            // The image preview takes precedence, so a diff string passed alongside an image is
            // not rendered.
            Image(painter = image.toPainter(), contentDescription = null)
          }
        } else if (diffString != null) {
          // Display diff.
          Box(
            modifier =
              Modifier.fillMaxWidth()
                .heightIn(max = 400.dp)
                .onSizeChanged { parentWidthPx.intValue = it.width }
                .verticalScrollScrim(
                  adapter,
                  backgroundColor =
                    StudioBotComposeUi.Timeline.History.Message.BotResponse.background,
                )
                .verticalScroll(scrollState)
                .horizontalScroll(rememberScrollState()),
            contentAlignment = Alignment.TopStart,
          ) {
            // The box's measured width is handed down so the markdown is at least as wide as the
            // visible area, while wider lines still scroll horizontally.
            MarkdownDiff(diffString, newText, isNewFile, fileInfo, parentWidthPx)
          }
        }
      },
    )

    // Display summary of new/fixed/still present issues, if not empty.
    AnimatedVisibility(
      visible =
        (!newErrors.isNullOrEmpty() ||
          !fixedErrors.isNullOrEmpty() ||
          !stillPresentErrors.isNullOrEmpty()),
      enter =
        expandVertically(animationSpec = tween(150)) +
          fadeIn(animationSpec = tween(100, delayMillis = 50)),
      exit = shrinkVertically(animationSpec = tween(150)) + fadeOut(animationSpec = tween(100)),
    ) {
      // The lists are nullable, so orEmpty is applied; the section is visible only when at least
      // one of them is non-empty.
      ExpandableWarningsList(
        summaryText = summaryText,
        newErrors = newErrors.orEmpty(),
        fixedErrors = fixedErrors.orEmpty(),
        stillPresentErrors = stillPresentErrors.orEmpty(),
      )
    }
  }
}

/**
 * Displays the markdown of [diffString]. If [newText] is not null and [isNewFile] is true,
 * [newText] is rendered as a markdown code block (with the language derived from the file
 * extension, when available).
 */
@Composable
fun MarkdownDiff(
  diffString: String,
  newText: String?,
  isNewFile: Boolean?,
  fileInfo: ToolFileInfo?,
  parentWidthPx: State<Int>,
  modifier: Modifier = Modifier,
) {
  // Theme values are read here so that the styling below can be keyed on them.
  val curMarkdownStyling = JewelTheme.markdownFactory
  val curDefaultTextStyle = JewelTheme.defaultTextStyle
  val editorTextStyle = JewelTheme.editorTextStyle
  val themeName = JewelTheme.name

  // Recreate the styling when the theme changes.
  val styling =
    remember(themeName, curMarkdownStyling, editorTextStyle, curDefaultTextStyle) {
      // Code blocks use the editor text style with 16dp padding and no decoration, leaving
      // colouring to the block renderer.
      curMarkdownStyling.createStyling(
        defaultTextStyle = curDefaultTextStyle,
        editorTextStyle = editorTextStyle,
        codeStyling =
          curMarkdownStyling.createUndecoratedCodeStyling(
            textStyle = editorTextStyle,
            padding = PaddingValues(16.dp),
          ),
      )
    }

  // Contain diff text in a code block that will be decorated with colors by CustomDiffBlockRenderer
  val diffCodeblock =
    remember(diffString) {
      // The fenced diff block is rebuilt only when the diff string changes and is passed to
      // Markdown together with the source text.
      FencedCodeBlockUtilsCompat.getFencedCodeBlock(diffString, DIFF_MIMETYPE)
    }
  // Markdown source: a fenced code block.
  val md =
    remember(isNewFile, diffString) {
      // With no virtual file, no extension or no mapped mime type, the language is empty and the
      // fence is a plain ``` block.
      if (isNewFile == true && newText != null) {
        // New file; display as a single code block with the given language.
        val mimeType = fileInfo?.virtualFile?.extension?.let { MimeType.fromExtension(it) }
        val language = mimeType?.markdownLanguageName() ?: ""

        """
        |```$language
        |$newText
        |```
        """
          .trimMargin()
      } else {
        // Existing file; display the diff.
        """
        |```diff
        |$diffString
        |```
        """
          .trimMargin()
      }
    }

  // Density converts the measured pixel width to dp; reading parentWidthPx.value here recomposes
  // this block whenever the box width changes.
  val density = LocalDensity.current
  // The renderer is remembered on isNewFile and styling and gets the same width state, so new
  // files and diffs can be drawn differently.
  Markdown(
    listOf(diffCodeblock),
    md,
    blockRenderer = remember(isNewFile, styling) { CustomDiffBlockRenderer(isNewFile == true, styling, parentWidthPx) },
    markdownStyling = styling,
    modifier = modifier.requiredWidthIn(min = density.run { parentWidthPx.value.toDp() }),
  )
}

/**
 * Picks a title key from the approval status and whether the file is new; a null isNewFile is
 * treated like false.
 */
private fun computeStatusText(
  approvalStatus: UserApprovalProvider.ApprovalStatus,
  isNewFile: Boolean?,
): String {
  // For example, AutoApproved with isNewFile true gives the created title, AskForPermission with
  // null gives the edit title, and Rejected or any other status gives a propose-edit or
  // propose-create title.
  val statusText =
    if (
      (approvalStatus == UserApprovalProvider.ApprovalStatus.ManuallyApproved) ||
        (approvalStatus == UserApprovalProvider.ApprovalStatus.AutoApproved)
    ) {
      if (isNewFile == true) {
        SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.diffComputed.created")
      } else {
        SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.diffComputed.edited")
      }
    } else {
      // Pending permission uses the imperative create/edit titles, separate from the proposal
      // titles used for remaining statuses.
      if (approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission) {
        if (isNewFile == true) {
          SmlBundle.message(
            "sml.studiobot.timeline.agent.tool.singleFileEdit.diffComputed.create"
          )
        } else {
          SmlBundle.message(
            "sml.studiobot.timeline.agent.tool.singleFileEdit.diffComputed.edit"
          )
        }
      } else {
        if (isNewFile == true) {
          SmlBundle.message(
            "sml.studiobot.timeline.agent.tool.singleFileEdit.diffComputed.proposeCreate"
          )
        } else {
          SmlBundle.message(
            "sml.studiobot.timeline.agent.tool.singleFileEdit.diffComputed.proposeEdit"
          )
        }
      }
    }

  return statusText
}

/**
 * Builds the coloured change summary; minus 2 and plus 5 give "-2 +5", minus 3 and plus 0 give
 * "-3", and 0 and 0 give an empty string.
 */
@Composable
fun buildDiffSummaryAnnotatedString(minus: Int, plus: Int) = buildAnnotatedString {
  if (minus > 0) {
    withStyle(
      SpanStyle(
        color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffMinus,
        fontWeight = FontWeight.SemiBold,
      )
    ) {
      append("-$minus")
    }
  }
  // The separator is added only when both parts are present, so a single part never has a stray
  // space.
  if (minus > 0 && plus > 0) {
    append(" ")
  }
  if (plus > 0) {
    withStyle(
      SpanStyle(
        color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffPlus,
        fontWeight = FontWeight.SemiBold,
      )
    ) {
      append("+$plus")
    }
  }
}

/**
 * Builds an [AnnotatedString] for a file name that is clickable.
 *
 * @return An [AnnotatedString] with the file name, styled as a clickable link if possible.
 *   It attempts to navigate to the first added line in the [diffString].
 *   If [virtualFile] is null, the file name is not clickable.
 */
fun buildFileNameAnnotatedString(
  virtualFile: VirtualFile?,
  fileName: String,
  diffString: String?,
  style: TextStyle,
  project: Project,
  onFilePathClick: (Project, VirtualFile, Int, Int) -> Unit,
): AnnotatedString = buildAnnotatedString {
  // Without a virtual file there is nothing to navigate to, so the name is appended as plain text.
  if (virtualFile == null) {
    append(fileName)
  } else {
    // The diff is parsed only when the link is clicked, not when the string is built.
    withLink(
      LinkAnnotation.Clickable(
        tag = "file_link",
        styles = TextLinkStyles(style = style.toSpanStyle()),
        linkInteractionListener = {
          // Parse the diff to find the first added line.
          val hunks = diffString?.let { Diffs.parseDiff(it) } ?: emptyList()
          var foundLine = -1
          var column = 0
          hunkLoop@ for (hunk in hunks) {
            // The offset counts only lines that exist in the new file: context lines advance it,
            // while '-' lines are skipped without advancing.
            var currentNewLine = 0
            for (line in hunk.content.lines()) {
              if (line.startsWith(" ")) {
                // For example, with newFileStartLine 10 and hunk lines " a", "-b", "+c", the
                // offset is 1 when "+c" is reached, so foundLine is 10 + 1 - 1 = 10.
                currentNewLine++
              } else if (line.startsWith("+")) {
                // If no hunk contains an added line, foundLine stays -1 and column stays 0 when
                // the callback runs.
                foundLine = hunk.newFileStartLine + currentNewLine - 1
                // Indentation of the added line, after the leading '+'.
                for (index in 1 until line.length) {
                  // The column is the number of whitespace characters after the '+'; "+    val x"
                  // gives 4, and a tab counts as one.
                  if (line[index].isWhitespace()) column++ else break
                }
                // The labelled break leaves both loops, so only the first added line across all
                // hunks is used.
                break@hunkLoop
              }
            }
          }
          onFilePathClick(project, virtualFile, foundLine, column)
        },
      )
    ) {
      // The name is appended inside the link so the whole name is the clickable, underlined
      // target.
      append(fileName)
    }
  }
}
