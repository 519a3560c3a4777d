/*
 * Checks that the state-read console filter links the last line of a console text to the
 * recomposition agent. It builds an editor over a three-line console that ends with
 * RecompositionFilter.linkText and attaches the inspected composable to it. Then it takes the
 * single registered filter and applies it line by line, passing each line's end offset in the
 * document. A line without the link gives null. The link line gives one item whose highlight
 * starts at the link's document offset. Navigating that item starts a pinned session, whose
 * request names the composable and whose reply is the scripted text.
 */
package com.android.studio.ml.layoutinspector

import com.android.studio.ml.bot.BotToolWindowService
import com.android.tools.idea.layoutinspector.recompositions.ComposableDefinition
import com.android.tools.idea.layoutinspector.recompositions.LAYOUT_INSPECTOR_COMPOSABLE_INSPECTED_KEY
import com.android.tools.idea.layoutinspector.recompositions.StateReadConsoleFilterProvider
import com.android.tools.idea.studiobot.Content
import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.agentsdk.conversations.awaitValue
import com.google.studiobot.agentsdk.conversations.script
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.EditorEx
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RecompositionFilterTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `a click on the console's link has the recomposition agent explain the state read`() =
    ChatTurns(dir).use { chat ->
      val link = RecompositionFilter.linkText
      val console = "State read: count\n    at Counter(Counter.kt:5)\n$link\n"
      val editor = EditorEx(Document(console), chat.project)
      // The attached definition supplies "Counter", the name that appears in the request checked
      // below.
      editor.putUserData(LAYOUT_INSPECTOR_COMPOSABLE_INSPECTED_KEY,
        ComposableDefinition("Counter", "Counter.kt"))
      val filter = StateReadConsoleFilterProvider.EP_NAME.extensionList.single().createFilter(editor)
      // 18 is the end offset of the first line: "State read: count" is 17 characters plus the
      // newline.
      assertNull(filter.applyFilter("State read: count\n", 18))
      // The link line is last, so it ends at console.length. The item's start equals the link's
      // offset in the whole document, not in the line alone.
      val item = filter.applyFilter("$link\n", console.length)!!.resultItems.single()
      assertEquals(console.indexOf(link), item.highlightStartOffset)

      // Scripted before navigating, so the reply is in place when the agent's request reaches the
      // model.
      chat.script("Counter recomposes because it reads count.")
      item.hyperlinkInfo!!.navigate(chat.project)
      val session = awaitValue { BotToolWindowService.getInstance(chat.project).pinnedSession.value }
      // Waits until the session has stopped running before its text is read.
      awaitValue { session.isRunning.value.takeIf { !it } }
      assertEquals("Explain State Read for Counter", session.userRequestText)
      // The text parts are joined, so the check holds whether the reply arrives in one part or
      // several.
      assertEquals("Counter recomposes because it reads count.",
        session.contents.value.filterIsInstance<Content.TextContent>().joinToString("") { it.text })
    }
}
