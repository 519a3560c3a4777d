/*
 * Renders one plan step of an agent reply as a bordered card with a header, an optional markdown
 * description and an animated body. The header shows a status indicator, the title and an
 * expand/collapse toggle. The body swaps between a scrollable work log and a compact collapsed
 * summary. The step's observable holders (state, expandedState, description, thinkerState) are
 * read during composition, so changes to them recompose the card, and the toggle writes its result
 * back into chunk.expandedState. After the card, the same call emits a permission panel when the
 * step's current tool call is waiting for approval, then the step's notifications, so both land in
 * the caller's layout below the card.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.LayoutTags.Timeline.Content.History.Message.ChunkWithIndex
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.components.RoundedCornerBox
import com.android.studio.ml.bot.ui.compose.modifiers.verticalScrollScrim
import com.google.aiplugin.agents.navigateToPath
import com.google.aiplugin.agents.ToolHandlerWithApproval
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.intellij.openapi.fileEditor.FileEditorManager

import org.jetbrains.jewel.foundation.ExperimentalJewelApi
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.colorPalette
import org.jetbrains.jewel.ui.typography

/**
 * Builds the card first, then the approval panel and notifications as siblings after it in the
 * caller's layout, so they sit outside the card's border.
 */
@Composable
@OptIn(ExperimentalJewelApi::class)
fun PlanStep(
  message: ComposeMessage,
  chunk: PlanStepChunk,
  chunkTag: ChunkWithIndex,
  studioBotFlags: StudioBotFlags,
  projectProvider: ProjectProvider,
  onShowActions: (List<ChunkAction>) -> Unit,
  onDisposeActions: (List<ChunkAction>) -> Unit,
  modifier: Modifier = Modifier,
) {
  // The step status picks the header indicator and is passed on to CollapsedState; reading it
  // through the delegate makes status changes recompose this card.
  val stepState by chunk.state

  // Dark themes use palette gray 3 when the palette defines it and a fixed colour otherwise; light
  // themes use the theme's normal border colour. The same colour is reused for the dividers in the
  // body.
  val borderColor = if (JewelTheme.isDark) {
    JewelTheme.colorPalette.grayOrNull(3) ?: Color(0xFF393B40.toInt())
  } else {
    JewelTheme.globalColors.borders.normal
  }

  RoundedCornerBox(
    modifier.fillMaxWidth(),
    backgroundColor = StudioBotComposeUi.RoundedCornerBox.background,
    borderColor = borderColor,
    hoverColor = Color.Unspecified,
  ) {
    // Any value other than COLLAPSED counts as expanded, both for the toggle icon and for choosing
    // the body. Writing this delegate updates the chunk itself, so the choice lives with the chunk
    // rather than with this composable.
    var expandedState by chunk.expandedState

    Column {
      Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Exhaustive over the three step states: a spinner while ongoing, a success icon when
        // done, a cancel icon when cancelled.
        when (stepState) {
          StepState.Ongoing -> CircularProgressIndicator()
          StepState.Done -> Icon(AllIconsKeys.Status.Success, contentDescription = null)
          StepState.Cancelled -> Icon(AllIconsKeys.Actions.Cancel, contentDescription = null)
        }

        // Weight 1 gives the title all leftover width, so a long title ellipsizes on one line
        // instead of pushing the toggle button out of the row.
        Text(
          chunk.title,
          modifier = Modifier.weight(1f),
          fontWeight = FontWeight.Bold,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )

        // The icon shows the action a click performs: expand-all while collapsed, collapse-all
        // otherwise.
        val icon = if (expandedState == PlanStepChunk.ExpandedState.COLLAPSED) {
          AllIconsKeys.Actions.Expandall
        } else {
          AllIconsKeys.Actions.Collapseall
        }

        // From COLLAPSED a click moves to EXPANDED_BY_USER; from any other value, including states
        // not set by this button, it moves to COLLAPSED.
        IconActionButton(
          key = icon,
          contentDescription = null,
          onClick = {
            expandedState = if (expandedState == PlanStepChunk.ExpandedState.COLLAPSED) {
              PlanStepChunk.ExpandedState.EXPANDED_BY_USER
            } else {
              PlanStepChunk.ExpandedState.COLLAPSED
            }
          },
        )
      }
      val description by chunk.description
      // A blank description emits nothing, not even its spacer, so the header is not followed by
      // an empty gap.
      if (description.isNotBlank()) {
        Spacer(Modifier.height(8.dp))
        Markdown(description)
      }

      // Keyed on a boolean, so the crossfade runs only when the card moves between expanded and
      // collapsed. A collapsed step with no thinker and no affected files renders nothing, which
      // shrinks the card to its header.
      AnimatedContent(
        (expandedState != PlanStepChunk.ExpandedState.COLLAPSED),
        modifier = Modifier.fillMaxWidth(),
        transitionSpec = crossfadeTransitionSpec()
      ) { isExpanded ->
        if (isExpanded) {
          WorkLog(
            borderColor, chunk, message, chunkTag, studioBotFlags, projectProvider,
            onShowActions, onDisposeActions
          )
        } else if (chunk.showThinker || chunk.showAffectedFiles) {
          CollapsedState(chunk, stepState, projectProvider, borderColor)
        }
      }
    }
  }

  val proposedToolState =
    (chunk.thinkerState.value as? ThinkerState.CallingTool)?.toolCall?.toolHandler as? ToolHandlerWithApproval

  // 1. Render permission panel only if there is a tool that is asking for approval.
  if (proposedToolState != null) {
    val approvalStatus = proposedToolState.state.collectAsState().value.approvalStatus
    if (approvalStatus is UserApprovalProvider.ApprovalStatus.AskForPermission) {
      Spacer(Modifier.height(4.dp))
      PermissionApprovalPanel(proposedToolState)
    }
  }

  // 2. Render notifications.
  Notifications(projectProvider, chunk.notifications)
}

/**
 * The incoming content waits 250 ms and then fades in over 350 ms, while the outgoing content
 * fades out in 200 ms. The old view is therefore fully gone 50 ms before the new one starts to
 * appear, and the two never overlap.
 */
private fun crossfadeTransitionSpec(): (AnimatedContentTransitionScope<*>.() -> ContentTransform) =
  {
    fadeIn(animationSpec = tween(350, delayMillis = 250)) togetherWith
            fadeOut(animationSpec = tween(200))
  }

/**
 * Shows a divider, then every work log entry in a scroll container capped at 300 dp. With
 * reverseLayout, scroll offset zero sits at the bottom of the content, so the latest entries are
 * in view when the log overflows.
 */
@OptIn(ExperimentalJewelApi::class)
@Composable
private fun WorkLog(
  borderColor: Color,
  chunk: PlanStepChunk,
  message: ComposeMessage,
  chunkTag: ChunkWithIndex,
  studioBotFlags: StudioBotFlags,
  projectProvider: ProjectProvider,
  onShowActions: (List<ChunkAction>) -> Unit,
  onDisposeActions: (List<ChunkAction>) -> Unit,
) {
  Column {
    Spacer(Modifier.height(12.dp))
    Divider(
      Orientation.Horizontal,
      modifier = Modifier.fillMaxWidth(),
      color = borderColor,
    )
    Spacer(Modifier.height(12.dp))
    val scrollState = rememberScrollState()
    val scrollAdapter = rememberScrollbarAdapter(scrollState)
    // Fixed maximum height for the work log.
    VerticallyScrollableContainer(
      Modifier.verticalScrollScrim(
        scrollAdapter,
        JewelTheme.globalColors.toolwindowBackground,
        enabled = true
      ).heightIn(max = 300.dp),
      scrollState = scrollState,
      reverseLayout = true,
    ) {
      Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each entry that is a tool call with an approval-aware handler subscribes to that
        // handler's state. While the state asks for permission, a warning row with the tool's name
        // replaces the entry. Every other entry goes through ChunkRenderer.
        chunk.workLogChunks.forEach { workLogChunk ->
          val toolHandlerWithApproval =
            (workLogChunk as? ComposeChunk.ToolCall<*>)?.toolHandler as? ToolHandlerWithApproval
          // collectAsState runs per entry, so an entry switches between the warning row and its
          // normal rendering as soon as its approval status changes.
          val proposedToolStatus =
            toolHandlerWithApproval?.state?.collectAsState()?.value
          when (proposedToolStatus?.approvalStatus) {
            is UserApprovalProvider.ApprovalStatus.AskForPermission -> {
              val toolName = (workLogChunk as? ComposeChunk.ToolCall<*>)?.tool?.name ?: ""
              ToolCallContainer(
                modifier = Modifier.fillMaxWidth().heightIn(min = 30.dp),
              ) {
                // Icon and text.
                Row(
                  modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp),
                  horizontalArrangement = Arrangement.spacedBy(8.dp),
                  verticalAlignment = Alignment.CenterVertically,
                ) {
                  KnownIcon(KeyedIcon(AllIconsKeys.General.Warning),
                    Modifier.size(16.dp))
                  Markdown(
                    SmlBundle.message(
                      "sml.studiobot.timeline.agent.tool.status.waiting.permission",
                      toolName
                    )
                  )
                }
              }

            }

            else -> {
              ChunkRenderer(
                message, workLogChunk, chunkTag, studioBotFlags, projectProvider,
                onShowActions, onDisposeActions
              )
            }
          }
        }
      }
    }
  }
}

/**
 * Compact body for a collapsed step: an optional divider, the thinking indicator and the
 * affected-file chips. Each part animates in and out on its own.
 */
@OptIn(ExperimentalJewelApi::class)
@Composable
private fun CollapsedState(
  chunk: PlanStepChunk,
  stepState: StepState,
  projectProvider: ProjectProvider,
  borderColor: Color,
) {
  Column {
    val showThinker = chunk.showThinker
    val showFilesChanged = chunk.showAffectedFiles
    // PlanStep only calls this when one of the two flags is true, so from there the divider always
    // appears; the check still keeps the divider away when both parts are hidden.
    val showDivider = showThinker || showFilesChanged

    if (showDivider) {
      Spacer(Modifier.height(12.dp))
      Divider(
        Orientation.Horizontal,
        modifier = Modifier.fillMaxWidth(),
        color = borderColor,
      )
      Spacer(Modifier.height(12.dp))
    }

    AnimatedVisibility(
      showThinker,
      enter = enterSpec,
      exit = exitSpec,
    ) {
      StepThinker(chunk.thinkerState.value)
    }

    // Gap between the thinker and the affected files when both are shown.
    AnimatedVisibility(
      showThinker && showFilesChanged,
      enter = expandVertically(tween(100)),
      exit = shrinkVertically(tween(100))
    ) {
      Spacer(Modifier.height(8.dp))
    }
    AnimatedVisibility(
      visible = showFilesChanged,
      enter = enterSpec,
      exit = exitSpec,
    ) {
      AffectedFiles(chunk.affectedFiles, projectProvider)
    }
  }
}

/**
 * True only while the step is ongoing and its thinker is not idle, so a done or cancelled step
 * drops the thinking row even if thinkerState was never reset.
 */
private val PlanStepChunk.showThinker: Boolean
  get() = thinkerState.value != ThinkerState.None && state.value == StepState.Ongoing

private val PlanStepChunk.showAffectedFiles: Boolean
  get() = affectedFiles.isNotEmpty()

/**
 * The height expands over 100 ms while the fade starts at 90 ms and lasts 120 ms, so content
 * becomes fully opaque at 210 ms, after the space has opened.
 */
private val enterSpec =
  expandVertically(tween(100)) +
          fadeIn(tween(120, delayMillis = 90))

/**
 * The mirror of enterSpec: the fade ends at 120 ms, the shrink starts at 110 ms, and the space has
 * closed by 210 ms, so content vanishes before its room collapses.
 */
private val exitSpec =
  fadeOut(tween(120)) +
          shrinkVertically(tween(100, delayMillis = 110))

/**
 * Hides itself while the thinker is idle. Otherwise it slides between thinker states with
 * toolCallContentTransitionSpec. Only the Thinking state draws a spinner with a label; the
 * tool-calling state adds nothing here.
 */
@Composable
private fun StepThinker(thinkerState: ThinkerState) {
  AnimatedVisibility(
    visible = thinkerState != ThinkerState.None,
    modifier = Modifier.fillMaxWidth(),
    enter = fadeIn() + expandVertically(),
    exit = fadeOut() + shrinkVertically(),
  ) {
    DisableSelection {
      // The 8 dp slide distance is converted to whole pixels with the current density, because the
      // slide offset lambdas work in pixels.
      val slideAmountPx: Int = LocalDensity.current.run { 8.dp.roundToPx() }
      AnimatedContent(
        targetState = thinkerState,
        modifier = Modifier.fillMaxWidth().heightIn(min = 30.dp),
        transitionSpec = toolCallContentTransitionSpec(slideAmountPx)
      ) {
        when (it) {
          ThinkerState.None -> {}
          ThinkerState.Thinking ->
            ToolCallContainer(modifier = Modifier.fillMaxWidth()) {
              Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
              ) {
                CircularProgressIndicator()
                Text(
                  SmlBundle.message("sml.studiobot.timeline.agent.thinking")
                )
              }
            }

          is ThinkerState.CallingTool -> {
          }
        }
      }
    }
  }
}

/**
 * Defines a custom content transition for a tool call view, creating a smooth animated effect.
 * The transition consists of a fade and vertical slide animation, with separate parameters for
 * each component, and an unclipped size transform.
 *
 * @param slideAmountPx The vertical distance in pixels that content will slide: new content
 *                      enters from below and old content leaves upwards.
 * @return A transition spec producing the complete ContentTransform
 */
@OptIn(ExperimentalAnimationApi::class)
fun toolCallContentTransitionSpec(
  slideAmountPx: Int
): AnimatedContentTransitionScope<*>.() -> ContentTransform = {
  val animationDelay = 100
  val fadeInDuration = 150
  val fadeOutDuration = 100
  val slideInDuration = 150
  val slideOutDuration = 100
  val fadeIn = fadeIn(tween(fadeInDuration, delayMillis = animationDelay))
  val slideIn =
    slideInVertically(tween(slideInDuration, delayMillis = animationDelay)) { fullHeight ->
      slideAmountPx
    }
  val fadeOut = fadeOut(tween(fadeOutDuration))
  val slideOut =
    slideOutVertically(tween(slideOutDuration)) { fullHeight ->
      -slideAmountPx
    }
  (fadeIn + slideIn).togetherWith(fadeOut + slideOut).using(SizeTransform(clip = false))
}

/**
 * Returns before emitting anything for an empty list, so no heading appears without chips.
 * Otherwise it shows a bold heading and a wrapping row of one chip per file.
 */
@Composable
@OptIn(ExperimentalLayoutApi::class, ExperimentalJewelApi::class)
private fun AffectedFiles(affectedFiles: List<AffectedFile>, projectProvider: ProjectProvider) {
  if (affectedFiles.isEmpty()) return

  Column {
    InfoText(SmlBundle.message("sml.studiobot.timeline.plan.step.status.files.changed"), fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(4.dp))
    FlowRow(
      horizontalArrangement = Arrangement.spacedBy(4.dp),
      verticalArrangement = Arrangement.spacedBy(4.dp),
      itemVerticalAlignment = Alignment.CenterVertically,
    ) {
      affectedFiles.forEach { file ->
        FileChip(file, projectProvider)
      }
    }
  }
}

/**
 * A chip with the file's icon, its name and its added and removed line counts. Hover and press
 * states come from one interaction source and drive an animated background colour; pressed takes
 * priority over hover.
 */
@Composable
@OptIn(ExperimentalFoundationApi::class)
private fun FileChip(file: AffectedFile, projectProvider: ProjectProvider) {
  val interactionSource = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()
  val isPressed by interactionSource.collectIsPressedAsState()

  val chipColor: Color by animateColorAsState(
    targetValue = when {
      isPressed -> StudioBotComposeUi.Timeline.QueryBox.chipColorPressed
      isHovered -> StudioBotComposeUi.Timeline.QueryBox.chipColorHover
      else -> StudioBotComposeUi.Timeline.QueryBox.chipColor
    },
  )

  Row(
    modifier = Modifier
      .background(
        color = chipColor,
        shape = RoundedCornerShape(6.dp)
      )
      .then(
        if (file.fileExists) {
          Modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            role = Role.Button
          ) {
            // A valid virtual file opens in the project's editor with focus. A missing or invalid
            // one clears file.fileExists, so the chip is built without a click handler the next
            // time it is composed.
            val virtualFile = file.virtualFile
            if (virtualFile != null && virtualFile.isValid) {
              FileEditorManager.getInstance(projectProvider.project).openFile(virtualFile, true)
            } else {
              file.fileExists = false
            }
          }
        } else Modifier
      )
      .pointerHoverIcon(PointerIcon.Default, overrideDescendants = true)
      .padding(start = 4.dp, top = 4.dp, bottom = 4.dp, end = 6.dp),
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The icon is optional; without it the name starts at the chip's left padding.
    file.icon?.let {
      KnownIcon(it, Modifier.size(16.dp))
    }
    Text(
      text = file.name,
      fontSize = JewelTheme.typography.medium.fontSize,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1
    )
    // Each count appears only when positive. For example, 3 added and 0 deleted lines shows just
    // "+3"; an unchanged file shows only its name.
    if (file.addedLinesCount > 0) {
      Text(
        text = "+${file.addedLinesCount}",
        color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffPlus,
        fontSize = JewelTheme.typography.medium.fontSize,
        fontWeight = FontWeight.Bold,
      )
    }
    if (file.deletedLinesCount > 0) {
      Text(
        text = "-${file.deletedLinesCount}",
        color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffMinus,
        fontSize = JewelTheme.typography.medium.fontSize,
        fontWeight = FontWeight.Bold,
      )
    }
  }
}

/**
 * Each notification is rendered as markdown, and clicking a link in it hands the target to
 * navigateToPath for the current project.
 */
@Composable
private fun Notifications(
  projectProvider: ProjectProvider,
  notifications: List<String>
) {
  notifications.forEach { notification ->
    Markdown(
      notification,
      onUrlClick = { targetUrl ->
        navigateToPath(projectProvider.project, targetUrl)
      })
  }
}
