// Host stand-in: the IDE's ChatService, how other IDE features put a query into the assistant's chat.
package com.android.tools.idea.studiobot

import com.android.studio.ml.ChatBotEvent
import com.android.tools.idea.studiobot.prompts.Prompt

/** The assistant's chat of one project. */
interface ChatService {
  /** Sends [prompt] to the chat, showing [displayText] (or the prompt) as the user's message. */
  fun sendChatQuery(prompt: Prompt, requestSource: ChatBotEvent.EntryPoint, displayText: String? = null)

  /** Puts [prompt] into the query box without sending it. */
  fun stageChatQuery(prompt: String, requestSource: ChatBotEvent.EntryPoint)
}
