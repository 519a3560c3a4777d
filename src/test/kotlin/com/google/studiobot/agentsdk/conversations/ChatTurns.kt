package com.google.studiobot.agentsdk.conversations

import com.google.aiplugin.backends.runtime.llamacpp.LlamaServerManager
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState.Available
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.UserLogStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Chat turns in a project under [dir] against the model stand-in (stubs/llama-server), whose
 * replies are the script given to [turn]. The server is restarted for each turn so that it serves
 * that turn's script and port.
 */
class ChatTurns(private val dir: Path) : AutoCloseable {
  val root: Path = Files.createDirectories(dir.resolve("project"))
  val project: Project
  private val configPath: String? = System.getProperty("idea.config.path")

  init {
    System.setProperty("idea.system.path", dir.resolve("system").toString())
    System.setProperty("idea.config.path", dir.resolve("config").toString())
    val server = Path.of("stubs/llama-server").toAbsolutePath()
    System.setProperty("llama.server.path", server.toString())
    project = ProjectManager.getInstance().open(root)
  }

  /** Writes [text] to [path] under the project and gives its absolute path. */
  fun file(path: String, text: String): String =
    root.resolve(path).also { Files.createDirectories(it.parent) }
      .let { Files.writeString(it, text) }.toString()

  /**
   * Sends [queries] one by one to an agent with [tools], the model answering with [replies]; each
   * user request (question, permission) is answered once by [answer]. Returns the state once the
   * last turn has ended.
   */
  fun turn(
    tools: Set<ToolSetId>,
    vararg replies: String,
    queries: List<String> = listOf("Go"),
    config: AgentConfiguration = AgentConfiguration(toolIds = tools),
    runConfig: RunConfig = RunConfig(),
    answer: (UserRequest<*>) -> Unit = {},
  ): ConversationState = runBlocking {
    LlamaServerManager.getInstance().stopServer()
    System.setProperty("llama.server.port", ServerSocket(0).use { it.localPort }.toString())
    val script = Files.write(dir.resolve("replies.txt"), replies.toList())
    System.setProperty("llama.model.path", script.toString())
    // The local model's state follows the server's status: once the server runs on this script,
    // the model offered is this script's.
    val models = ModelApiProvider.EP_NAME.extensionList.single().state
    val before = models.value
    LlamaServerManager.getInstance().ensureRunning(listOf(script), 30.minutes)
    val model = withTimeout(10_000) { models.first { it != before && it is Available } }
    val conversation = ConversationManager.getInstance(project).createConversation(config)
    conversation.configureWith((model as Available).models.single(), runConfig, GenerationConfig())
    val answered = mutableSetOf<UserRequest<*>>()
    var state = conversation.state.value
    for (query in queries) {
      val stepsBefore = state.trajectory.steps.size
      conversation.submitUserQuery(query, emptyList(), emptyList())
      state = withTimeout(60_000) {
        while (true) {
          val s = conversation.state.value
          s.userRequests.values.filter(answered::add).forEach(answer)
          val last = s.trajectory.steps.lastOrNull()
          val ended = last is ModelResponseStep || last is UserLogStep
          if (s.metadata.status == ConversationStatus.READY && ended &&
            s.trajectory.steps.size > stepsBefore + 1) return@withTimeout s
          delay(50)
        }
        @Suppress("UNREACHABLE_CODE") error("unreachable")
      }
    }
    state
  }

  /** The single tool call of a [turn] that calls one tool and then answers "Done". */
  fun call(
    tool: ToolSetId,
    name: String,
    args: String,
    answer: (UserRequest<*>) -> Unit = {},
  ): ToolCallStep =
    turn(setOf(tool), "TOOL $name $args", "Done", answer = answer).trajectory.steps
      .filterIsInstance<ToolCallStep>().single()

  /** The ids of the project's conversations, once they are loaded. */
  fun conversationIds(): List<String> =
    (ConversationManager.getInstance(project).conversationsState.value as ConversationsState.Loaded)
      .conversations.map { it.id }

  override fun close() {
    LlamaServerManager.getInstance().stopServer()
    Disposer.dispose(project)
    listOf("idea.system.path", "llama.server.path", "llama.server.port", "llama.model.path")
      .forEach(System::clearProperty)
    configPath?.let { System.setProperty("idea.config.path", it) }
      ?: System.clearProperty("idea.config.path")
  }
}
