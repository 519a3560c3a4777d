package com.android.studio.ml.bot.history

import java.io.DataInputStream
import java.io.InputStream

/** A conversation of the first chat's history. */
data class StoredConversation(val id: String, val title: String, val messages: List<StoredMessage>)

/** A message of a [StoredConversation], the user's if [fromUser], else the assistant's. */
data class StoredMessage(val fromUser: Boolean, val text: String)

/**
 * Reads the conversations of the first chat's history from its binary form: a count, then per
 * conversation its id, title and message count, then per message whether the user wrote it and
 * its text. Only the conversation with [sessionId] is kept when one is given.
 */
fun deserializeConversations(input: InputStream, sessionId: String?): List<StoredConversation> {
  val data = DataInputStream(input)
  return List(data.readInt()) {
      StoredConversation(
        data.readUTF(),
        data.readUTF(),
        List(data.readInt()) { StoredMessage(data.readBoolean(), data.readUTF()) },
      )
    }
    .filter { sessionId == null || it.id == sessionId }
}
