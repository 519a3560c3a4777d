/*
 * Turns a selected conversation's trajectory into a flat list of timeline UI items. map reads the
 * steps, pending user requests and steer messages from the ConversationState and passes both step
 * lists through mapItems. mapItems finds the last user query and hands off to
 * flattenStepsToTimelineItems. That function walks the steps in order, converts each one with
 * toTimelineItemUiState and inserts at most one model footer per turn. The top-level helpers turn
 * query references into QueryReference objects and parse code snippet labels into file names and
 * zero-based lines.
 */
package com.google.studiobot.controller

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.google.studiobot.agentsdk.conversations.ConversationState
import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.impl.tools.AskUserRequest
import com.google.studiobot.agentsdk.impl.tools.QuestionType
import com.google.studiobot.agentsdk.tools.PermissionRequestPayload
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ContextStep
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.SystemStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.UserLogStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.controller.querybox.toUiCategory
import com.google.studiobot.ui.EMPTY_ON_URL_CLICK
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.TimelineItemUiState
import com.google.studiobot.ui.TimelineUiState
import com.google.studiobot.ui.UserRequestUiState
import com.google.studiobot.ui.querybox.CodeSnippetReference
import com.google.studiobot.ui.querybox.FileReference
import com.google.studiobot.ui.querybox.LocalSymbolReference
import com.google.studiobot.ui.querybox.PromptLibraryReference
import com.google.studiobot.ui.querybox.PsiElementQueryReference
import com.google.studiobot.ui.querybox.QueryReference
import com.google.studiobot.ui.querybox.QueryReference.Category
import com.google.studiobot.ui.querybox.RemoteContextReference
import com.google.studiobot.ui.querybox.SkillReference
import com.google.studiobot.ui.querybox.TerminalReference
import com.google.studiobot.ui.querybox.ToolReference
import java.nio.file.InvalidPathException
import java.nio.file.Path

/**
 * Uses one markdown mapper for all rendered text. When the icon resolver is null, every reference
 * gets its category's default icon.
 */
public class TimelineUiStateMapper(
  private val markdownUiStateMapper: MarkdownUiStateMapper,
  private val referenceIconResolver: IdeReferenceIconResolver? = null,
) {
  /**
   * With no selected conversation, every lookup falls back to an empty collection, so both item
   * lists come back empty. A conversation counts as running only when isRunning() returns true; a
   * missing status counts as not running.
   */
  public suspend fun map(
    selectedConversationId: String?,
    selectedConversationState: ConversationState?,
    onUrlClick: (String) -> Unit = EMPTY_ON_URL_CLICK,
    permissionsApprovalUiState: PermissionsApprovalUiState = PermissionsApprovalUiState.NothingToApprove,
  ): TimelineUiState {

    val currentTrajectoryId: String? = selectedConversationState?.trajectory?.id
    val isConversationRunning =
      selectedConversationState?.metadata?.status?.isRunning() == true

    // Every item key is prefixed with this value, so conversations without a trajectory id all
    // share the fixed fallback prefix.
    val rootTrajectoryKey = currentTrajectoryId ?: "root-trajectory"

    val trajectorySteps = selectedConversationState?.trajectory?.timelineSteps ?: emptyList()

    val userRequestMap =
      selectedConversationState?.userRequests ?: emptyMap()

    val standardItems =
      mapItems(
        rootTrajectoryKey,
        trajectorySteps,
        userRequestMap,
        isConversationRunning,
        onUrlClick,
        permissionsApprovalUiState,
        true
      )

    // Steer messages get an empty request map, so no tool call among them shows request UI. They
    // are mapped as their own list, so they also get their own last-query check and footers.
    val steerItems = mapItems(
      rootTrajectoryKey,
      selectedConversationState?.steerMessages ?: emptyList(),
      emptyMap(),
      isConversationRunning,
      onUrlClick,
      permissionsApprovalUiState,
      true
    )

    return TimelineUiState(
      selectedConversationId = selectedConversationId,
      currentTrajectoryId = currentTrajectoryId,
      timelineItems = standardItems,
      steerItems = steerItems,
      isConversationRunning = isConversationRunning,
    )
  }

  /**
   * Only the last UserQueryStep in this particular list can become actionable. Mapping a slice of
   * a trajectory can therefore mark a different query than mapping the whole trajectory.
   */
  public suspend fun mapItems(
    trajectoryId: String,
    steps: List<Step>,
    userRequestMap: Map<UserRequestKey, UserRequest<*>>,
    isConversationRunning: Boolean,
    onUrlClick: (String) -> Unit = EMPTY_ON_URL_CLICK,
    permissionsApprovalUiState: PermissionsApprovalUiState = PermissionsApprovalUiState.NothingToApprove,
    includeModelFooters: Boolean = true,
  ): List<TimelineItemUiState> {
    val lastUserQueryStepId = steps.filterIsInstance<UserQueryStep>().lastOrNull()?.id

    // Flatten steps into timeline items.
    return flattenStepsToTimelineItems(
      steps,
      trajectoryId,
      userRequestMap,
      isConversationRunning,
      onUrlClick,
      lastUserQueryStepId,
      permissionsApprovalUiState,
      includeModelFooters
    )
  }

  /**
   * Footers are not emitted beside the step that names the model. Each named ModelResponseStep
   * overwrites the pending footer data. That data is emitted when the next UserQueryStep opens a
   * turn, or after the final step. A turn therefore ends with at most one footer, naming the last
   * named model in that turn.
   */
  private suspend fun flattenStepsToTimelineItems(
    steps: List<Step>,
    trajectoryId: String,
    userRequestMap: Map<UserRequestKey, UserRequest<*>>,
    isConversationRunning: Boolean,
    onUrlClick: (String) -> Unit,
    lastUserQueryStepId: String?,
    permissionsApprovalUiState: PermissionsApprovalUiState = PermissionsApprovalUiState.NothingToApprove,
    includeModelFooters: Boolean = true
  ): List<TimelineItemUiState> {
    val items = mutableListOf<TimelineItemUiState>()
    // This holds the footer waiting to be emitted for the turn in progress. It is cleared on every
    // flush.
    var modelFooterData: FooterData? = null
    // This is reset at each user query, so it only reflects tool calls in the current turn.
    var hasActiveToolCallsInCurrentTurn = false

    // The pending data is cleared even when footers are disabled or hidden, so an old model name
    // never leaks into a later turn.
    fun flushModelFooter(isLastStepInMainTrajectory: Boolean) {
      val footer = modelFooterData ?: return
      if (includeModelFooters) {
        // null hides the footer while a tool call of the running turn is still active.
        val showGenerating: Boolean? =
          if (isLastStepInMainTrajectory && isConversationRunning) {
            // For example, take a running conversation with model M. If its last turn has a tool
            // call in a non-final status, the result is null and no footer appears. If all its
            // tool calls are final, the footer reads "M is generating". Every earlier turn gets
            // false and reads "Generated by M".
            if (hasActiveToolCallsInCurrentTurn) null else true
          } else {
            false
          }

        if (showGenerating != null) {
          val text = if (showGenerating) "${footer.modelName} is generating" else "Generated by ${footer.modelName}"
          items.add(
            TimelineItemUiState.ModelFooter(
              key = footer.key,
              text = text,
              isGenerating = showGenerating
            )
          )
        }
      }

      modelFooterData = null
    }

    steps.forEachIndexed { index, step ->
      if (step is UserQueryStep) {
        // The previous turn's footer is added before this query's item, so it appears above the
        // new query and is never shown as generating.
        flushModelFooter(isLastStepInMainTrajectory = false)
        hasActiveToolCallsInCurrentTurn = false
      }

      if (step is ToolCallStep && !step.status.isFinalState) {
        // This flag is only set within a turn, never cleared. One unfinished tool call therefore
        // hides the final footer even when later steps follow it.
        hasActiveToolCallsInCurrentTurn = true
      }

      // For example, trajectory "t1" and step "s7" give the key "t1_s7", and its footer key is
      // "t1_s7_model_footer".
      val key = "${trajectoryId}_${step.id}"

      // items.size is the position this item will take in the output, counting footers already
      // inserted. Thoughts store it as their itemIndex.
      val uiState =
        step.toTimelineItemUiState(
          key,
          trajectoryId,
          items.size,
          userRequestMap,
          onUrlClick,
          step.id == lastUserQueryStepId,
          isConversationRunning,
          isFollowedByAnotherStep = index < steps.size - 1,
          permissionsApprovalUiState
        )

      // Steps that map to null add nothing. They still count in the steps index that
      // isFollowedByAnotherStep uses.
      if (uiState != null) {
        items.add(uiState)
      }
      if (step is ModelResponseStep) {
        // A null or blank model name leaves any earlier footer data in place. The footer then
        // keeps the earlier step's key and model name.
        val currentModelId = step.modelName?.trim().orEmpty()
        if (currentModelId.isNotEmpty()) {
          val footerKey = "${key}_model_footer"
          modelFooterData =
            FooterData(
              key = footerKey,
              modelName = currentModelId,
            )
        }
      }
    }

    flushModelFooter(isLastStepInMainTrajectory = true)

    return items
  }

  /**
   * Returns null only for a model response with no renderable content, or a log with no renderable
   * text. Every other step kind yields an item.
   */
  private suspend fun Step.toTimelineItemUiState(
    key: String,
    trajectoryId: String,
    itemIndex: Int,
    userRequestMap: Map<UserRequestKey, UserRequest<*>>,
    onUrlClick: (String) -> Unit,
    isLastUserQueryStep: Boolean,
    isConversationRunning: Boolean,
    isFollowedByAnotherStep: Boolean,
    permissionsApprovalUiState: PermissionsApprovalUiState = PermissionsApprovalUiState.NothingToApprove,
  ): TimelineItemUiState? {
    return when (this) {
      is UserQueryStep -> {
        val rawText = text
        val blobs = this.blobs
        val references = mutableListOf<TimelineItemUiState.ReferenceMetadata>()
        val markdownComments = mutableListOf<TimelineItemUiState.CommentsUiState>()

        // References in the UNKNOWN category are skipped. So are references that toQueryReference
        // cannot represent. Each kept reference is tied to its start and end offsets in the query
        // text.
        payloads
          .filterIsInstance<UserQueryStep.UserQueryPayload.Reference>()
          .filter { it.category != UserQueryStep.UserQueryPayload.ReferenceCategory.UNKNOWN }
          .forEach { ref ->
            ref.toQueryReference(referenceIconResolver)?.let { queryRef ->
              references.add(
                TimelineItemUiState.ReferenceMetadata(
                  TextRange(ref.textRangeStart, ref.textRangeEnd),
                  queryRef,
                  null
                )
              )
            }
          }

        payloads
          .filterIsInstance<UserQueryStep.UserQueryPayload.MarkdownArtifactComments>()
          .forEach { payload ->
            markdownComments.add(
              TimelineItemUiState.CommentsUiState(
                payload.fileName,
                payload.comments.map { comment ->
                  val lineRangeText =
                    if (comment.markdownLineRangeStart == comment.markdownLineRangeEnd) {
                      "line ${comment.markdownLineRangeStart}"
                    } else {
                      "lines ${comment.markdownLineRangeStart}-${comment.markdownLineRangeEnd}"
                    }
                  "($lineRangeText) \"${comment.comment}\""
                }
              )
            )
          }

        // The markdown is rendered from the escaped form of the text, while the item's text field
        // keeps the unescaped original.
        val mainChatMarkdownUiState =
          markdownUiStateMapper.map(UserQueryEscaper.escape(this.text), onUrlClick)

        TimelineItemUiState.UserQuery(
          key = key,
          text = rawText,
          files = blobs,
          references = references,
          markdownComments = markdownComments,
          isActionable = isLastUserQueryStep && !isConversationRunning,
          markdownUiState = mainChatMarkdownUiState,
        )
      }
      is ModelResponseStep -> {
        val thoughtUiState = markdownUiStateMapper.map(thought, onUrlClick)
        // processedText is preferred whenever it is not null. Otherwise the raw text is rendered.
        val responseUiState = markdownUiStateMapper.map(processedText ?: text, onUrlClick)

        // The step is dropped from the timeline only when neither the thought nor the response
        // produces markdown.
        if (thoughtUiState == null && responseUiState == null) {
          null
        } else {
          TimelineItemUiState.ModelResponse(
            key = key,
            markdownUiState = responseUiState,
            thoughtUiState =
              thoughtUiState?.let {
                TimelineItemUiState.ModelResponse.ThoughtUiState(
                  markdownUiState = it,
                  isExpanded = isConversationRunning && !status.isFinalState && !isFollowedByAnotherStep,
                  itemIndex = itemIndex
                )
              },
          )
        }
      }
      is ToolCallStep -> {
        val userRequestKey = UserRequestKey(trajectoryId, id)
        // The request map is only consulted while the step waits for the user. A request left in
        // the map after the step moves on is ignored.
        val userRequest =
          if (status == StepStatus.WAITING_FOR_USER) {
            userRequestMap[userRequestKey]
          } else {
            null
          }

        val pendingState = permissionsApprovalUiState as? PermissionsApprovalUiState.Pending
        // A pending approval applies only to the tool call whose trajectory and step ids both
        // match. Every other call passes null.
        val targetPendingState =
          pendingState?.takeIf { it.trajectoryId == trajectoryId && it.stepId == id }

        TimelineItemUiState.ToolCall(
          key = key,
          trajectoryId = trajectoryId,
          stepId = id,
          toolCall = toolName,
          arguments = args,
          status = status,
          payload = payload,
          response = response,
          userRequest = userRequest?.toUiState(targetPendingState),
        )
      }
      is UserLogStep -> {
        // A log whose text yields no markdown is left out of the timeline.
        val uiState = markdownUiStateMapper.map(text, onUrlClick)
        if (uiState != null) {
          TimelineItemUiState.UserLog(key, uiState, severity)
        } else {
          null
        }
      }
      is ContextStep -> {
        TimelineItemUiState.Generic(key, "Context", text)
      }

      is SystemStep -> {
        TimelineItemUiState.Generic(key, "System", text)
      }

      else -> {
        // Step kinds without a dedicated case show their type name and toString() output as the
        // body.
        TimelineItemUiState.Generic(key, type.name, this.toString())
      }
    }
  }

  /**
   * A permission request with no matching pending state shows NothingToApprove. Request kinds
   * other than these two produce null, so the tool call shows no request UI.
   */
  public fun UserRequest<*>.toUiState(
    permissionsApprovalUiState: PermissionsApprovalUiState?
  ): UserRequestUiState? {
    return when (this) {
      is PermissionRequestPayload ->
        UserRequestUiState.PermissionRequestUiState(
          history = permissionsApprovalUiState ?: PermissionsApprovalUiState.NothingToApprove
        )
      is AskUserRequest ->
        UserRequestUiState.AskUserUiState(
          question = question,
          questionType = questionType.toUiStateQuestionType(),
          options = options,
          submitRequest = sendUserRequestResult
        )
      else -> null
    }
  }

}

/**
 * Helper function to convert SDK [QuestionType] to Jewel [UiStateQuestionType].
 */
internal fun QuestionType.toUiStateQuestionType():
  UserRequestUiState.AskUserUiState.UiStateQuestionType {
  // The when expression must cover every QuestionType, so adding a question type fails compilation
  // until this mapping is extended.
  return when (this) {
    QuestionType.SINGLE_CHOICE ->
      UserRequestUiState.AskUserUiState.UiStateQuestionType.SINGLE_CHOICE

    QuestionType.MULTIPLE_CHOICE ->
      UserRequestUiState.AskUserUiState.UiStateQuestionType.MULTIPLE_CHOICE
  }
}

/**
 * Maps a trajectory reference to a [QueryReference] for the UI, or returns null when it
 * cannot be represented (e.g. an invalid or blank path, or an unparsable snippet label).
 */
internal suspend fun UserQueryStep.UserQueryPayload.Reference.toQueryReference(
  iconResolver: IdeReferenceIconResolver?,
): QueryReference? {
  val uiCategory = category.toUiCategory()
  // The default icon is used when there is no resolver or when the resolver returns null.
  val refIcon = iconResolver?.resolveIcon(detailedName, uiCategory) ?: KeyedIcon(uiCategory.defaultIcon)

  return when (uiCategory) {
    Category.PREVIEW,
    Category.CODE -> {
      val detail = detailedName
      val shortLabel = shortName

      // The containing path is whatever precedes the short name, minus a trailing slash. For
      // example, "src/Foo.kt/bar" with short name "bar" gives "src/Foo.kt". "/bar" leaves an empty
      // string and gives null, and a detail equal to the short name also gives null.
      val containingFilePath = if (detail.endsWith(shortLabel) && detail != shortLabel) {
        detail.substring(0, detail.length - shortLabel.length).removeSuffix("/").takeIf { it.isNotEmpty() }
      } else {
        null
      }

      PsiElementQueryReference(
        symbolName = shortLabel,
        icon = refIcon,
        uri = detail,
        category = uiCategory,
        containingFilePath = containingFilePath
      )
    }

    Category.FILES,
    Category.FOLDERS -> {
      // An unparsable path makes the whole function return null, so the reference is dropped.
      val filePath = try {
        Path.of(detailedName)
      } catch (e: InvalidPathException) {
        return null
      }
      // An empty detailed name parses to an empty path, and its blank string form is rejected
      // here.
      if (filePath.toString().isBlank()) return null

      // The icon is passed only when it is a KeyedIcon; any other icon type becomes null.
      FileReference(filePath, detailedName, uiCategory, shortName, refIcon as? KeyedIcon)
    }

    Category.TOOLS -> {
      ToolReference(
        toolName = shortName,
        toolDescription = detailedName,
        fullyQualifiedName = detailedName,
        icon = refIcon,
      )
    }

    Category.PROMPT_LIBRARY -> {
      PromptLibraryReference(
        promptName = shortName,
        promptDescription = detailedName,
      )
    }

    Category.REMOTE_CONTEXT -> {
      RemoteContextReference(
        id = detailedName,
        displayName = shortName,
        urlCanBeRead = detailedName,
        icon = refIcon,
      )
    }

     // Terminals rebuilt from history are always marked inactive.
     Category.TERMINALS -> {
      TerminalReference(
        displayName = shortName,
        isActive = false,
        icon = refIcon
      )
    }

    Category.SKILLS -> {
      val frontmatter = com.google.studiobot.datamodel.skills.SkillFrontmatter(
        name = shortName,
        description = detailedName
      )
      // Only the name and description are known here, so the skill gets an empty location path.
      val skill = com.google.studiobot.datamodel.skills.Skill(
        frontmatter = frontmatter,
        location = Path.of("")
      )
      SkillReference(skill)
    }

    Category.SUGGESTIONS -> {
      LocalSymbolReference(
        displayLabel = shortName,
        uri = detailedName,
        icon = refIcon
      )
    }

    Category.CODE_SNIPPET -> {
      // A label that does not end in a parenthesized line range drops the reference.
      val snippetMatch = extractSnippetMetadata(shortName) ?: return null
      val meta = snippetMatch

      // No text range or PDF details are available from the label, and the parent directory is
      // left empty.
      CodeSnippetReference(
        fileName = meta.fileName ?: shortName,
        uri = detailedName,
        absolutePath = detailedName,
        range = null, 
        fileIcon = refIcon,
        parentDirectory = "",
        startLine = meta.startLine,
        endLine = meta.endLine,
        pdfDetails = null
      )
    }
  }
}

/**
 * Extracts the file name and zero-based line numbers from a snippet label like "File.kt (10-20)".
 */
fun extractSnippetMetadata(shortName: String): ParsedSnippetTitle? {
  // The name is matched lazily and then optional whitespace. The parenthesized start line and
  // optional "-end" must close the string.
  val regex = Regex("""^(.*?)\s*\((\d+)(?:-(\d+))?\)$""")
  val result = regex.find(shortName) ?: return null
  val fileName = result.groupValues[1]
  val startStr = result.groupValues[2]
  val endStr = result.groupValues[3].takeIf { it.isNotEmpty() }

  val start = startStr.toIntOrNull() ?: 1
  val end = endStr?.toIntOrNull() ?: start

  return ParsedSnippetTitle(fileName, start - 1, end - 1)
}
