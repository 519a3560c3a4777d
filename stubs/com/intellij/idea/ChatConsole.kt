// Host stand-in: the launcher's console for a chat query (and for actions without a window). The IDE
// shows a conversation in the plug-in's tool window; this console follows the conversation a query
// started, asks the conversation's questions (permissions, ask_user) on standard input, and prints
// the conversation when it ends.
package com.intellij.idea

import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationState
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.agentsdk.conversations.ConversationsState
import com.google.studiobot.agentsdk.impl.tools.AskUserRequest
import com.google.studiobot.agentsdk.tools.PermissionRequestPayload
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.TextBaseStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.intellij.openapi.project.Project
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Follows the conversations of [project] that a chat query starts. */
internal class ChatConsole(private val project: Project) {
  private val manager = ConversationManager.getInstance(project)
  private val known: Set<String> = runBlocking { ids() }
  private val answered = mutableSetOf<UserRequest<*>>()

  private suspend fun ids(): Set<String> =
    (manager.conversationsState.first { it !is ConversationsState.Created && it !is ConversationsState.Loading }
        as? ConversationsState.Loaded)?.conversations.orEmpty().map { it.id }.toSet()

  /** Waits for the query's conversation to end, answering its questions, and prints it. */
  fun awaitAndPrint(timeoutMs: Long): Int = runBlocking {
    val conversation = withTimeout(timeoutMs) { newConversation() }
    var started = false
    val end = withTimeout(timeoutMs) {
      while (true) {
        val state = conversation.state.value
        answer(state)
        started = started || state.metadata.status.isRunning()
        val answeredLast = state.trajectory.timelineSteps.lastOrNull() !is UserQueryStep
        if (state.metadata.hasUserQuery() && state.metadata.status == ConversationStatus.READY && (started || answeredLast)) break
        delay(100)
      }
      conversation.state.value
    }
    print(end)
    0
  }

  private suspend fun newConversation(): Conversation {
    while (true) {
      // The tool window makes an empty conversation of its own: follow the one the query went to.
      newConversations().firstOrNull()?.let { return it }
      delay(100)
    }
  }

  /** The conversations made since this console was, that hold a query. */
  private suspend fun newConversations(): List<Conversation> =
    (ids() - known).mapNotNull { manager.getConversation(it) }.filter { it.state.value.metadata.hasUserQuery() }

  /** Asks the open questions of the conversations made since this console was. */
  suspend fun answerNew() = newConversations().forEach { answer(it.state.value) }

  /** Prints the conversations made since this console was. */
  fun printNew() = runBlocking { newConversations().forEach { print(it.state.value) } }

  private fun answer(state: ConversationState) =
    state.userRequests.values.filter { it !in answered }.forEach {
      answered += it
      ask(it)
    }

  private fun ask(request: UserRequest<*>) {
    when (request) {
      is PermissionRequestPayload -> {
        val options = request.approvalOptions.first().options
        println(request.approvalOptions.joinToString("\n") { it.question })
        options.forEachIndexed { i, option -> println("  ${i + 1}. ${option.optionName}: ${option.description}") }
        val index = choose(options.size)
        request.sendUserRequestResult(request.select(index))
      }
      is AskUserRequest -> {
        println(request.question)
        request.options.forEachIndexed { i, option -> println("  ${i + 1}. $option") }
        request.sendUserRequestResult(listOf(request.options[choose(request.options.size)]))
      }
      else -> println("The conversation asks something this console cannot answer: ${request::class.simpleName}")
    }
  }

  /** Reads a 1-based choice from standard input; at its end the last option is taken. */
  private fun choose(count: Int): Int {
    print("Choose 1-$count: ")
    val line = readlnOrNull()
    if (line == null) println("(no input: option $count)")
    return (line?.trim()?.toIntOrNull() ?: count).coerceIn(1, count) - 1
  }

  private fun print(state: ConversationState) {
    println("=== Conversation ${state.metadata.title?.takeIf { it.isNotBlank() } ?: state.metadata.id} (${state.metadata.status})")
    for (step in state.trajectory.timelineSteps) {
      when (step) {
        is UserQueryStep -> println("\n[user] ${step.text}")
        is ModelResponseStep -> {
          step.text?.takeIf { it.isNotBlank() }?.let { println("\n[model] $it") }
          step.toolCalls.forEach { println("[model calls] ${it.name} ${it.args}") }
        }
        is ToolCallStep -> println("[tool ${step.toolName}] ${step.response.executionStatus}: ${step.response.message}")
        is TextBaseStep -> println("[${step.type}] ${step.text}")
      }
    }
  }
}
