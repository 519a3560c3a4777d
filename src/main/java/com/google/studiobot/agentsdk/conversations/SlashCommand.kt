package com.google.studiobot.agentsdk.conversations

/** A command the user types as `/name arguments`, run by the IDE instead of the model. */
interface SlashCommand {
  val name: String
  val description: String

  /** The usage shown after the name, e.g. `[path.json]`. */
  val baseMessage: String

  /** True if the command works on the current conversation. */
  val provideCurrentContextFlag: Boolean

  /** True if the command is left out of the command list. */
  val hidden: Boolean

  /** Runs the command typed as [query], split into [arguments] after the name. */
  suspend fun perform(environment: Environment, query: String, arguments: List<String>)
}

/** A [SlashCommand] described by its constructor. */
abstract class AbstractSlashCommand(
  override val name: String,
  override val description: String,
  override val baseMessage: String = "",
  override val provideCurrentContextFlag: Boolean = false,
  override val hidden: Boolean = false,
) : SlashCommand
