package com.android.studio.ml.aqi

import com.android.tools.idea.insights.ai.AiInsightContributor
import com.android.tools.idea.insights.ai.codecontext.CodeContextResolver
import com.android.tools.idea.insights.model.connection.Connection
import com.android.tools.idea.insights.model.event.Event
import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.agentsdk.conversations.script
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AiInsightContributorImplTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `an insight explains a crash with the files the model asks for`() =
    ChatTurns(dir).use { chat ->
      // The model first names the files it wants to see, then explains; neither request offers
      // tools, so each takes the next PLAIN line of the script.
      chat.script("PLAIN Greeter.kt, Main.kt", "PLAIN Greeter.kt, Main.kt")
      chat.file("app/src/main/kotlin/Greeter.kt", "class Greeter { fun greet(): String = TODO() }\n")
      val crash = Event(Event.StacktraceGroup(listOf(Event.ExceptionStack(
        "kotlin.NotImplementedError: An operation is not implemented.",
        listOf("com.example.Greeter.greet(Greeter.kt:1)")))))
      val contributor = AiInsightContributor.EP_NAME.extensionList.single()
      val insight = runBlocking {
        contributor.fetchInsight(
          Connection("com.example.app", isMatchingProject = true), crash, chat.project,
          CodeContextResolver(chat.project))
      }!!

      // The model streams its reply word by word: the insight reads as it was sent.
      assertEquals("Greeter.kt, Main.kt", insight.rawInsight)
      assertEquals(listOf("app/src/main/kotlin/Greeter.kt"),
        insight.codeContextData.codeContext.map { it.filePath })
    }
}
