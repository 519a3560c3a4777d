package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.android.tools.idea.studiobot.prompts.text
import com.google.aiplugin.agents.logs.AgentLogger
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.studiobot.agentsdk.tools.ToolDescriptionText
import com.google.studiobot.agentsdk.tools.jsonType
import java.lang.reflect.ParameterizedType
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.serializer

/**
 * An agent run by the model of its invocation context. Each run starts from the prompt of
 * [promptProvider], the notes of [memoryProvider] and the user's prompt, then loops: the model
 * answers, the [tools] and [agents] it calls run, their results go back to it, until it answers
 * without calling any. Everything the model and the called agents say is emitted.
 *
 * @param promptHistory whether the agent keeps the turns of its runs and starts the next run
 *   from them.
 * @param debugLog whether [logger] also gets every request sent to the model.
 */
open class LlmAgent(
  private val promptProvider: PromptProvider,
  private val tools: Set<Tool<*>>,
  private val agents: Set<AgentTool<*>> = emptySet(),
  private val memoryProvider: GlobalMemoryProvider? = null,
  private val promptHistory: Boolean = false,
  private val debugLog: Boolean = false,
  private val logger: AgentLogger? = null,
) : Agent {
  private var history: List<Prompt.Message> = emptyList()

  override val managesOwnPromptHistory: Boolean
    get() = promptHistory

  /**
   * Adds the messages meant for the next model request only to [prompt]; what it adds is not kept
   * in the conversation. Content for the user goes to [flowCollector].
   */
  open suspend fun processEphemeralMessages(
    context: InvocationContext,
    prompt: Prompt,
    flowCollector: FlowCollector<Content>,
  ): Prompt = prompt

  override suspend fun run(context: InvocationContext, prompt: Prompt): Flow<Content> = flow {
    val model = context.model ?: error("No model is available")
    val base = promptProvider.prompt(context)
    val memory = memoryProvider?.getMemory(context)
    val functions =
      base.functions + prompt.functions + tools.map { it.toFunction() } +
        agents.map { it.toFunction() }
    var conversation = (if (promptHistory) history else emptyList()) + prompt.messages
    while (true) {
      val request =
        processEphemeralMessages(
          context,
          buildPrompt(context.project) {
            addAll(base)
            memory?.let { systemMessage { text(it, emptyList()) } }
            addAll(messagesPrompt(conversation))
            addAllFunctions(functions)
          },
          this,
        )
      if (debugLog) log("model request", request.messages.joinToString("\n\n") { it.text })
      var text = ""
      val calls = mutableListOf<Content.FunctionCall>()
      model.generateContent(request).collect { content ->
        when (content) {
          is Content.TextContent -> text += content.text
          is Content.FunctionCall -> calls += content
          else -> {}
        }
        emit(content)
      }
      log("model response", text + calls.joinToString("") { "\n${it.name}(${it.args})" })
      val answer =
        buildPrompt(context.project) {
          modelMessage {
            if (text.isNotEmpty()) text(text, emptyList())
            calls.forEach { functionCall(it.id, it.name, it.args) }
          }
        }
      conversation = conversation + answer.messages
      if (calls.isEmpty()) break
      val results = calls.map { call -> call to runCall(context, call) }
      conversation =
        conversation +
          buildPrompt(context.project) {
              userMessage {
                for ((call, response) in results) {
                  functionResponse(call.id, call.name, response.status.orEmpty())
                  response.blob?.let { blob(it.data, it.mimeType, emptyList(), emptyMap()) }
                }
              }
            }
            .messages
    }
    if (promptHistory) history = conversation
  }

  /**
   * Runs [call] and emits its response; a call of an agent also emits what that agent says. A call
   * that fails answers the model with the error.
   */
  private suspend fun FlowCollector<Content>.runCall(
    context: InvocationContext,
    call: Content.FunctionCall,
  ): Response {
    val tool = tools.find { it.name == call.name }
    val agent = agents.find { it.name == call.name }
    val response =
      try {
        when {
          tool != null -> runTool(context, tool, call.args)
          agent != null -> runAgent(context, agent, call.args)
          else ->
            Response.error(
              "There is no tool named ${call.name}",
              Response.ToolExecutionStatus.MALFORMATTED_TOOL_CALL,
            )
        }
      } catch (e: CancellationException) {
        throw e
      } catch (e: SerializationException) {
        Response.error(e.message, Response.ToolExecutionStatus.MALFORMATTED_TOOL_CALL)
      } catch (e: Exception) {
        Response.error(e.message)
      }
    log("tool response", "${call.name}: ${response.status}")
    emit(Content.FunctionResponse(call.id, call.name, response.status.orEmpty()))
    return response
  }

  private suspend fun <Args : Any> runTool(
    context: InvocationContext,
    tool: Tool<Args>,
    args: String,
  ): Response {
    val handler =
      tool.createHandler(
        ToolContext(context, SettableApprovalProvider()),
        decodeArgs(argsSerializer(tool.javaClass, Tool::class.java), args),
      )
    context.onToolCall(handler)
    return handler.handle() ?: Response.success("")
  }

  private suspend fun <Args : Any> FlowCollector<Content>.runAgent(
    context: InvocationContext,
    agent: AgentTool<Args>,
    args: String,
  ): Response {
    val handler =
      agent.createHandler(decodeArgs(argsSerializer(agent.javaClass, AgentTool::class.java), args))
    var text = ""
    handler.run(context).collect { content ->
      if (content is Content.TextContent) text += content.text
      emit(content)
    }
    return Response.success(text)
  }

  private fun log(message: String, details: String) {
    logger?.debug(message, details)
  }

  private fun messagesPrompt(messages: List<Prompt.Message>): Prompt =
    object : Prompt {
      override val messages: List<Prompt.Message> = messages
      override val functions: List<Prompt.Function> = emptyList()
    }
}

private val ARGS_JSON = Json {
  ignoreUnknownKeys = true
  isLenient = true
  coerceInputValues = true
}

internal fun <Args : Any> decodeArgs(serializer: KSerializer<Args>, args: String): Args =
  ARGS_JSON.decodeFromString(serializer, args.ifBlank { "{}" })

/** The serializer of the type argument that [type] or a superclass gives to [toolInterface]. */
@Suppress("UNCHECKED_CAST")
internal fun <Args : Any> argsSerializer(
  type: Class<*>,
  toolInterface: Class<*>,
): KSerializer<Args> {
  var current: Class<*>? = type
  while (current != null) {
    val toolType =
      current.genericInterfaces.filterIsInstance<ParameterizedType>().firstOrNull {
        it.rawType == toolInterface
      }
    if (toolType != null) return serializer(toolType.actualTypeArguments[0]) as KSerializer<Args>
    current = current.superclass
  }
  error("${type.name} does not name its argument type")
}

/** The tool as a function the model may call, described by its annotations. */
private fun Tool<*>.toFunction(): Prompt.Function {
  val description = javaClass.getAnnotation(ToolDescription::class.java)
  val text =
    ToolDescriptionText(
      description?.summary.orEmpty(),
      description?.description.orEmpty(),
      description?.instructions.orEmpty(),
      description?.examples?.toList().orEmpty(),
      javaClass.getAnnotation(ToolResult::class.java)?.description,
    )
  val args = argsSerializer<Any>(javaClass, Tool::class.java).descriptor
  return Prompt.Function(name, text.fullText(), args.toJsonSchema().toString())
}

/** The agent as a function the model may call. */
private fun AgentTool<*>.toFunction(): Prompt.Function {
  val args = argsSerializer<Any>(javaClass, AgentTool::class.java).descriptor
  return Prompt.Function(name, description, args.toJsonSchema().toString())
}

/** The JSON schema of the class this descriptor describes; @ToolArgument gives descriptions. */
@OptIn(ExperimentalSerializationApi::class)
private fun SerialDescriptor.toJsonSchema(argumentDescription: String? = null): JsonObject =
  buildJsonObject {
    put("type", jsonType())
    argumentDescription?.let { put("description", it) }
    when (kind) {
      StructureKind.LIST -> put("items", getElementDescriptor(0).toJsonSchema())
      StructureKind.CLASS, StructureKind.OBJECT ->
        if (elementsCount > 0) {
          putJsonObject("properties") {
            for (i in 0 until elementsCount) {
              val description =
                getElementAnnotations(i).filterIsInstance<ToolArgument>().firstOrNull()
              val schema = getElementDescriptor(i).toJsonSchema(description?.description)
              put(getElementName(i), schema)
            }
          }
          putJsonArray("required") {
            for (i in 0 until elementsCount) if (!isElementOptional(i)) add(getElementName(i))
          }
        }
      else -> {}
    }
  }
