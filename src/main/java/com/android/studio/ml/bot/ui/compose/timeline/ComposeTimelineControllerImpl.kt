package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateOf
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ChatBrandingProvider
import com.android.studio.ml.ModelError
import com.android.studio.ml.ModelIssue
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ProductBrandingProviderFactory
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.agents.ConversationMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.features.Feature
import com.android.studio.ml.bot.features.ModelManagerV1
import com.android.studio.ml.bot.ui.compose.FencedCodeBlockUtilsCompat
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerController
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.bot.ui.compose.timeline.messages.PlanStepChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.StepState
import com.android.studio.ml.bot.ui.compose.timeline.messages.ThinkerState
import com.android.studio.ml.deprecation.DeprecationPolicy
import com.android.studio.ml.deprecation.GeminiApiStatusProvider
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.argsSerializer
import com.google.aiplugin.agents.decodeArgs
import com.google.aiplugin.agents.planning.agent.PlanningModeAgent
import com.google.aiplugin.agents.prompts.DefaultPromptProvider
import com.google.studiobot.agentsdk.conversations.planning.Artifact
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.fold
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.jetbrains.jewel.foundation.code.MimeType as JewelMimeType

/**
 * The timeline of the chat in [project], run by the V1 agent: each query runs an agent with the
 * project's tools on the session that [BotToolWindowService] pins, so the sessions other features
 * start there show too. The agent keeps the turns of the chat; deleting or editing a turn, or
 * compressing, starts a new agent that is told what came before.
 */
class ComposeTimelineControllerImpl(
  override val project: Project,
  private val scope: CoroutineScope,
) : ComposeTimelineController, Disposable {
  /** One query and its reply, from the session [session] ran. */
  private class Turn(val session: BotToolWindowService.PinnedSession) {
    val handlers = mutableListOf<ToolHandler>()
    val toolCalls = mutableMapOf<String, ComposeChunk.ToolCall<*>>()
    val codeChunks = mutableMapOf<String, ComposeChunk.Code>()
    var message = ComposeMessage(emptyList())
  }

  private val tools: Set<Tool<*>> by lazy { ToolsProvider.getTools(project) }
  override val conversationMode = MutableStateFlow(ConversationMode.FAST)
  private var agent: Agent = newAgent()
  /** What the agent is told of the chat before it when a new agent takes over. */
  private var earlierChat: String? = null
  /** How many of the first turns [earlierChat] or the new agent's first request stands for. */
  private var turnsTold = 0
  private val turns = MutableStateFlow<List<Turn>>(emptyList())
  /** Counts the changes of the turns' replies, which the turn list does not show. */
  private val repliesChanged = MutableStateFlow(0L)
  private val queue = MutableStateFlow<List<QueuedMessage>>(emptyList())
  private val lazyScrollState = LazyListState()
  private val animateAppearance = MutableStateFlow(true)
  private var _historyDisposable: Disposable = Disposer.newDisposable(this, "timeline history")

  override val historyDisposable: Disposable
    get() = _historyDisposable

  override val modelError = MutableStateFlow<ModelError?>(null)
  override val activeSessionInfo = MutableStateFlow(ActiveSessionInfo())
  override val modelIssueState: StateFlow<ModelIssue> = MutableStateFlow(ModelIssue.None)
  override val deprecationBannerState: StateFlow<DeprecationBannerState> =
    GeminiApiStatusProvider.getInstance()
      .deprecationPolicyFlow
      .map { policy ->
        if (policy.status == DeprecationPolicy.DeprecationStatus.UNSUPPORTED) {
          DeprecationBannerState.Shown.NonDismissible(policy)
        } else {
          DeprecationBannerState.Hidden
        }
      }
      .stateIn(scope, SharingStarted.Eagerly, DeprecationBannerState.Hidden)
  override val brandingProvider: StateFlow<ChatBrandingProvider> =
    MutableStateFlow(
      ChatBrandingProvider(ProductBrandingProviderFactory.getInstance().forModel(null))
    )
  override val cancellableQueryState =
    MutableStateFlow<CancellableQueryState>(CancellableQueryState.Idle)
  override val currentToolCall = MutableStateFlow<ComposeChunk.ToolCall<*>?>(null)
  override val isPlanExpanded = MutableStateFlow(false)
  override val isAutoScrollEnabled = MutableStateFlow(true)
  override val sessionTopicState = MutableStateFlow<SessionTopicState>(SessionTopicState.Hidden)
  override val contextDrawerController = ContextDrawerController()
  override val agentChangesDrawerState: AgentChangesDrawerState? = null
  override val studioBotFlags: StudioBotFlags = StudioBotFlags.getInstance()
  override val appSettings: StudioBotAppSettings = StudioBotAppSettings.getInstance()
  override val responseMode: ResponseMode = ResponseMode.Agent
  override val queryBoxController: QueryBoxController =
    QueryBoxController.create(
      project,
      scope,
      activeSessionInfo.map { it.sessionId },
      Dispatchers.EDT,
      Dispatchers.Default,
    )

  override val timelineState: StateFlow<TimelineState> =
    combine(
        turns,
        queue,
        Authenticator.current().authenticationState,
        animateAppearance,
        repliesChanged,
      ) { turns, queue, authState, animate, _ ->
        val history =
          if (turns.isEmpty()) {
            TimelineHistoryState.Empty(authState, SECOND_LINE_GREETING, SAMPLE_QUERIES)
          } else {
            TimelineHistoryState.WithMessages(turns.flatMap(::messagesOf), lazyScrollState, queue)
          }
        TimelineState.Content(history, animate)
      }
      .stateIn(scope, SharingStarted.Eagerly, TimelineState.Loading)

  init {
    scope.launch {
      // Each session is followed until the next one is pinned.
      BotToolWindowService.getInstance(project)
        .pinnedSession
        .filterNotNull()
        .collectLatest(::follow)
    }
  }

  override fun setModelError(error: ModelError?) {
    modelError.value = error
  }

  override fun setConversationMode(mode: ConversationMode) {
    if (mode == conversationMode.value) return
    conversationMode.value = mode
    agent = newAgent()
    earlierChat = transcript(turns.value)
    turnsTold = turns.value.size
  }

  override fun dismissDeprecated() {
    (deprecationBannerState.value as? DeprecationBannerState.Shown.Dismissible)?.dismissed?.value =
      true
  }

  override fun submitUserQuery(state: TimelineState.Content, modelProvider: ModelProvider) {
    val text = queryBoxController.queryBoxState.textFieldState.text.toString().trim()
    if (text.isEmpty()) return
    queryBoxController.resetTextField()
    if (cancellableQueryState.value is CancellableQueryState.Running) {
      queue.value += QueuedMessage(UUID.randomUUID().toString(), text)
    } else {
      send(text)
    }
  }

  override fun attachFile(state: TimelineState.Content) {
    FileEditorManager.getInstance(project).selectedFiles.firstOrNull()?.let {
      contextDrawerController.attach(it)
    }
  }

  override fun appearanceAnimationCompleted() {
    animateAppearance.value = false
  }

  override fun setPlanExpanded(expanded: Boolean) {
    isPlanExpanded.value = expanded
  }

  override fun cancelPlan() {
    BotToolWindowService.getInstance(project).pinnedSession.value?.stop()
  }

  override fun setAutoScrollEnabled(enabled: Boolean) {
    isAutoScrollEnabled.value = enabled
  }

  /** Actions run only while their code block is shown. */
  override fun registerChunkActions(actions: List<ChunkAction>) {
    actions.forEach { it.enabled.value = true }
  }

  override fun unregisterChunkActions(actions: List<ChunkAction>) {
    actions.forEach { it.enabled.value = false }
  }

  override fun deleteConversation(conversationId: String) {
    dropFrom(conversationId)
  }

  override fun editAndResendQuery(
    conversationId: String,
    newText: String?,
    modelProvider: ModelProvider,
  ) {
    val turn = turns.value.find { it.session.id == conversationId } ?: return
    dropFrom(conversationId)
    send(newText ?: turn.session.displayText)
  }

  override fun removeFromQueue(message: QueuedMessage) {
    queue.value -= message
  }

  override fun sendFromQueue(message: QueuedMessage) {
    queue.value -= message
    cancelPlan()
    send(message.text)
  }

  override fun compressNow() {
    val transcript = transcript(turns.value) ?: return
    val count = turns.value.size
    scope.launch {
      val model = ModelManagerV1.getInstance().getModel(Feature.Generate).value ?: return@launch
      val prompt =
        buildPrompt(project) {
          userMessage { text("$COMPRESS_REQUEST\n\n$transcript", emptyList()) }
        }
      val summary =
        model.generateContent(prompt).filterIsInstance<Content.TextContent>().fold("") { text, it ->
          text + it.text
        }
      agent = newAgent()
      earlierChat = summary
      turnsTold = count
      updateSessionInfo()
    }
  }

  override fun dispose() {}

  /** Runs the agent on [text], with the attached files, on a new pinned session. */
  private fun send(text: String) {
    val files = contextDrawerController.takeAll()
    val request = buildString {
      earlierChat?.let { append("$EARLIER_CHAT\n$it\n\n") }
      append(text)
      for (file in files) {
        append("\n\n${file.path}:\n```\n${VfsUtilCore.loadText(file)}\n```")
      }
    }
    earlierChat = null
    val service = BotToolWindowService.getInstance(project)
    service.runAgentOnPinnedSession(TimelineAgent(), request, userDisplayOverrideText = text)
    // Running at once, so a query sent before the session is followed waits for it.
    service.pinnedSession.value?.let {
      cancellableQueryState.value = CancellableQueryState.Running(null, it::stop)
    }
  }

  /** Shows [session] as a new turn and follows it until it ends. */
  private suspend fun follow(session: BotToolWindowService.PinnedSession) {
    if (turns.value.any { it.session === session }) return
    val turn = Turn(session)
    turns.value += turn
    activeSessionInfo.value = activeSessionInfo.value.copy(sessionId = session.id)
    // A new tool call handler is shown as it starts, before the call's output comes.
    combine(session.contents, session.isRunning, session.currentToolCall) { contents, running, _ ->
        contents to running
      }
      .collectLatest { (contents, isRunning) ->
        turn.message = ComposeMessage(chunksOf(turn, contents, isRunning))
        repliesChanged.value++
        updateSessionInfo()
        if (isRunning) {
          val toolCall = turn.toolCalls.values.lastOrNull { it.response == null }
          currentToolCall.value = toolCall
          cancellableQueryState.value =
            CancellableQueryState.Running(toolCall?.tool?.name, session::stop)
        } else {
          currentToolCall.value = null
          cancellableQueryState.value = CancellableQueryState.Idle
          session.error?.let { setModelError(ModelError.Other(it.message ?: it.toString())) }
          queue.value.firstOrNull()?.let { next ->
            queue.value -= next
            send(next.text)
          }
        }
      }
  }

  /** The chunks of what the agent of [turn] said and did: [contents]. */
  private fun chunksOf(
    turn: Turn,
    contents: List<Content>,
    isRunning: Boolean,
  ): List<ComposeChunk> {
    val chunks = mutableListOf<ComposeChunk>()
    var handlerIndex = 0
    for ((index, content) in contents.withIndex()) {
      when (content) {
        is Content.TextContent -> {
          val streaming = isRunning && index == contents.lastIndex
          chunks += textChunks(turn, content.text, streaming)
        }
        is Content.FunctionCall -> {
          val tool = tools.find { it.name == content.name } ?: continue
          val handler = turn.handlers.getOrNull(handlerIndex++)
          val toolCall =
            turn.toolCalls[content.id]?.takeIf { it.toolHandler === handler }
              ?: toolCallOf(tool, content, handler).also { turn.toolCalls[content.id] = it }
          chunks += toolCall
          if (conversationMode.value == ConversationMode.PLANNING) {
            planSteps(toolCall.args, isRunning)?.let { steps ->
              chunks.removeAll { it is PlanStepChunk }
              chunks += steps
            }
          }
        }
        is Content.FunctionResponse ->
          turn.toolCalls[content.id]?.let { it.response = it.response ?: responseOf(content) }
        else -> {}
      }
    }
    return chunks
  }

  /**
   * The steps begun of the task list a call with [args] writes, or null when it writes no task
   * list: done, ongoing while [isRunning], else cancelled.
   */
  private fun planSteps(args: Map<String, Any?>, isRunning: Boolean): List<PlanStepChunk>? {
    if (args["absolutePath"]?.toString()?.endsWith(Artifact.TASK.fileName) != true) return null
    return TASK_ITEM.findAll(args["text"]?.toString().orEmpty())
      .filter { it.groupValues[1] != " " }
      .map { item ->
        val state =
          when {
            item.groupValues[1] != "/" -> StepState.Done
            isRunning -> StepState.Ongoing
            else -> StepState.Cancelled
          }
        val thinker = if (state == StepState.Ongoing) ThinkerState.Thinking else ThinkerState.None
        PlanStepChunk(
          item.groupValues[2].trim(),
          mutableStateOf(""),
          mutableStateOf(state),
          mutableStateOf(thinker),
          emptyList(),
          emptyList(),
          emptyList(),
        )
      }
      .toList()
  }

  /** The markdown and fenced code blocks of [text]; an open block at its end may still grow. */
  private fun textChunks(turn: Turn, text: String, streaming: Boolean): List<ComposeChunk> {
    val chunks = mutableListOf<ComposeChunk>()
    var rest = text
    while (rest.isNotEmpty()) {
      val fence = FENCE_START.find(rest)
      if (fence == null) {
        chunks += ComposeChunk.Text(rest)
        break
      }
      rest.substring(0, fence.range.first).takeIf { it.isNotBlank() }?.let {
        chunks += ComposeChunk.Text(it)
      }
      val body = rest.substring(fence.range.last + 1)
      val end = FENCE_END.find(body)
      val code = if (end == null) body else body.substring(0, end.range.first)
      chunks += codeChunk(turn, code, fence.groupValues[1], end != null || !streaming)
      rest = if (end == null) "" else body.substring(end.range.last + 1)
    }
    return chunks
  }

  /** The code block of [code] in [language], the same chunk as before while it is unchanged. */
  private fun codeChunk(
    turn: Turn,
    code: String,
    language: String,
    finished: Boolean,
  ): ComposeChunk {
    val key = "$language\n$code"
    turn.codeChunks[key]?.let { chunk ->
      chunk.isFinished = finished
      return chunk
    }
    val mimeType = JewelMimeType.Known.fromMarkdownLanguageName(language)
    val chunk =
      ComposeChunk.Code(
        ComposeChunk.CodeText(code, mimeType?.let { MimeType(it.toString()) }),
        FencedCodeBlockUtilsCompat.getFencedCodeBlock(code, mimeType),
        listOf(insertIntoNewFile(code, language)),
        finished,
      )
    // Only the block still streaming is unfinished; its earlier, shorter forms are dropped.
    turn.codeChunks.values.removeIf { !it.isFinished }
    turn.codeChunks[key] = chunk
    return chunk
  }

  /** Writes [code] into a new file of the project, named after its [language], and opens it. */
  private fun insertIntoNewFile(code: String, language: String) =
    ChunkAction.InsertIntoNewFile(INSERT_INTO_NEW_FILE, AllIcons.Actions.AddFile) { project ->
      val base = project.baseDir
      val extension = EXTENSIONS[language] ?: language.ifBlank { "txt" }
      val path =
        generateSequence(1) { it + 1 }
          .map { base.resolve(if (it == 1) "snippet.$extension" else "snippet$it.$extension") }
          .first { !Files.exists(it) }
      Files.writeString(path, code)
      LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)?.let {
        FileEditorManager.getInstance(project).openFile(it, true)
      }
    }

  /** Removes the turn [conversationId] and the turns after it; a new agent takes over. */
  private fun dropFrom(conversationId: String) {
    val index = turns.value.indexOfFirst { it.session.id == conversationId }
    if (index < 0) return
    turns.value.last().session.takeIf { it.isRunning.value }?.stop()
    turns.value = turns.value.take(index)
    Disposer.dispose(_historyDisposable)
    _historyDisposable = Disposer.newDisposable(this, "timeline history")
    agent = newAgent()
    earlierChat = transcript(turns.value)
    turnsTold = turns.value.size
    updateSessionInfo()
  }

  /** Estimates the tokens the chat takes in the agent's context: about four characters each. */
  private fun updateSessionInfo() {
    val characters =
      (earlierChat?.length ?: 0) +
        turns.value.drop(turnsTold).sumOf { turn ->
          turn.session.userRequestText.length +
            turn.session.contents.value.sumOf { content ->
              when (content) {
                is Content.TextContent -> content.text.length
                is Content.FunctionCall -> content.args.length
                is Content.FunctionResponse -> content.response.length
                else -> 0
              }
            }
        }
    activeSessionInfo.value =
      activeSessionInfo.value.copy(sessionInfo = ActiveSessionInfo.SessionInfo(characters / 4L))
  }

  /** An agent working as the picked mode says, that keeps the turns of the chat where it can. */
  private fun newAgent(): Agent =
    when (conversationMode.value) {
      ConversationMode.ASK -> LlmAgent(DefaultPromptProvider(), emptySet(), promptHistory = true)
      ConversationMode.FAST -> LlmAgent(DefaultPromptProvider(), tools, promptHistory = true)
      ConversationMode.PLANNING -> PlanningModeAgent(project, scope, UUID.randomUUID().toString())
    }

  /**
   * The current agent as the pinned session runs it: it records the handler of each tool call of
   * the session's turn, in the order the calls run.
   */
  private inner class TimelineAgent : Agent {
    private val agent = this@ComposeTimelineControllerImpl.agent

    override val managesOwnPromptHistory: Boolean
      get() = agent.managesOwnPromptHistory

    override suspend fun run(context: InvocationContext, prompt: Prompt): Flow<Content> =
      agent.run(
        context.copy(
          onToolCall = { handler ->
            turns.value.find { it.session.id == context.sessionId }?.handlers?.add(handler)
            context.onToolCall(handler)
          }
        ),
        prompt,
      )
  }

  companion object {
    private const val SECOND_LINE_GREETING = "How can I help you with this project?"
    private val SAMPLE_QUERIES =
      listOf("Explain the structure of this project", "Find where the app starts")
    private const val INSERT_INTO_NEW_FILE = "Insert into a new file"
    private val EXTENSIONS =
      mapOf("kotlin" to "kt", "python" to "py", "bash" to "sh", "shell" to "sh")
    private const val EARLIER_CHAT = "Earlier in this chat:"
    private const val ERROR = "Error: "
    /** An item of a task list: `- [x] title` (done), `- [/] title` (ongoing) or `- [ ] title`. */
    private val TASK_ITEM = Regex("(?m)^\\s*[-*] \\[([ xX/])] (.+)$")
    private const val COMPRESS_REQUEST =
      "Summarize this chat so that it can go on from the summary alone. Keep every fact, file " +
        "name and decision that matters; leave out greetings and repetitions."
    private val FENCE_START = Regex("(?m)^[ \\t]*```([\\w+#.-]*)[^\\n]*\\n")
    private val FENCE_END = Regex("(?m)^[ \\t]*```[ \\t]*$\\n?")

    /** The chat transcript of [turns], or null when there are none. */
    private fun transcript(turns: List<Turn>): String? =
      turns
        .takeIf { it.isNotEmpty() }
        ?.joinToString("\n\n") { turn ->
          val reply =
            turn.session.contents.value.filterIsInstance<Content.TextContent>().joinToString("") {
              it.text
            }
          "User: ${turn.session.displayText}\nAssistant: $reply"
        }

    /** The timeline messages of [turn]: the query and its reply. */
    private fun messagesOf(turn: Turn): List<TimelineMessage> =
      listOf(
        TimelineMessage.UserQuery(turn.session.id, turn.session.displayText),
        TimelineMessage.BotResponse(turn.session.id, turn.message, turn.session.isRunning.value),
      )

    /** The arguments of a call, from their JSON [args]: strings, numbers, booleans or JSON. */
    private fun argsOf(args: String): Map<String, Any?> =
      runCatching { Json.parseToJsonElement(args.ifBlank { "{}" }) as JsonObject }
        .getOrNull()
        .orEmpty()
        .mapValues { (_, value) ->
          when (value) {
            is JsonNull -> null
            is JsonPrimitive -> if (value.isString) value.content else value.contentOrNull
            else -> value.toString()
          }
        }

    /** The chunk of the [call] of [tool], run by [handler]. */
    private fun <Args : Any> toolCallOf(
      tool: Tool<Args>,
      call: Content.FunctionCall,
      handler: ToolHandler?,
    ) =
      ComposeChunk.ToolCall(
        tool,
        argsOf(call.args),
        runCatching {
            decodeArgs(argsSerializer<Args>(tool.javaClass, Tool::class.java), call.args)
          }
          .getOrNull(),
        handler,
        id = call.id,
      )

    /** The response the model was given for a call; an error's text starts with [ERROR]. */
    private fun responseOf(content: Content.FunctionResponse): Response =
      if (!content.response.startsWith(ERROR)) Response.success(content.response)
      else Response.error(content.response.removePrefix(ERROR))
  }
}
