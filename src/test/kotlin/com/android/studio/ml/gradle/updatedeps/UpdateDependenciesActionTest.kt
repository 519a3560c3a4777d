/*
 * Runs the Update Dependencies action on a Gradle build file and checks both outcomes. With no
 * dependencies, the action prints a line to standard output and pins no session. With an outdated
 * okhttp and the V2 UI turned off, it pins a session that runs the scripted reply and leaves the
 * file without the old version. System.out and the global V2 flag are each swapped around the code
 * that needs them and restored in finally blocks. A second test reads a version catalog directly
 * through UpdateDependenciesProcessor.analyze.
 */
package com.android.studio.ml.gradle.updatedeps

import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.Content
import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.agentsdk.conversations.awaitValue
import com.google.studiobot.agentsdk.conversations.perform
import com.google.studiobot.agentsdk.conversations.script
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class UpdateDependenciesActionTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `nothing to update is reported, and an outdated library starts the upgrade agent`() =
    ChatTurns(dir).use { chat ->
      chat.script("Updated; the build passes.")
      chat.file("settings.gradle.kts", "include(\":app\")\n")
      val build = chat.file("app/build.gradle.kts", "plugins { kotlin(\"jvm\") }\n")
      val out = ByteArrayOutputStream()
      val stdout = System.out
      // The PrintStream flushes automatically, so printed lines reach the buffer at once. The
      // finally block restores the real stream even if the action throws.
      System.setOut(PrintStream(out, true))
      try {
        chat.perform("StudioBot.UpdateDependencies", "app/build.gradle.kts")
        // An empty invokeAndWait returns only after every event queued before it on the EDT has
        // run. Output queued by the action there is printed before System.out is restored.
        SwingUtilities.invokeAndWait {}
      } finally {
        System.setOut(stdout)
      }
      assertTrue("Update Dependencies: Dependencies are up to date." in out.toString(), "$out")
      // Nothing to update, so no session is pinned.
      assertNull(BotToolWindowService.getInstance(chat.project).pinnedSession.value)

      // Looks the library's versions up in Maven Central; the V1 agent needs no dialog.
      Files.writeString(Path.of(build), "dependencies { implementation(\"com.squareup.okhttp3:okhttp:4.9.0\") }\n")
      // The flag is global, so it is reset to true in finally; otherwise later tests would see the
      // V1 agent.
      StudioBotFlags.getInstance().isV2UiEnabled = false
      try {
        chat.perform("StudioBot.UpdateDependencies", "app/build.gradle.kts")
        // awaitValue waits until the pinned session is non-null.
        val session = awaitValue { BotToolWindowService.getInstance(chat.project).pinnedSession.value }
        // takeIf gives null while the session runs, so this waits until isRunning is false.
        awaitValue { session.isRunning.value.takeIf { !it } }
        assertEquals("Update dependencies", session.userRequestText)
        assertEquals("Updated; the build passes.",
          session.contents.value.filterIsInstance<Content.TextContent>().single().text)
        // After the run, the build file no longer holds okhttp 4.9.0.
        assertTrue("okhttp:4.9.0" !in Files.readString(Path.of(build)))
      } finally {
        StudioBotFlags.getInstance().isV2UiEnabled = true
      }
    }

  @Test
  fun `the version catalog's libraries are offered, also with a version by reference`() =
    ChatTurns(dir).use { chat ->
      chat.file("gradle/libs.versions.toml", "[versions]\nokhttp = \"4.9.0\"\n\n[libraries]\n" +
        "okhttp = { module = \"com.squareup.okhttp3:okhttp\", version.ref = \"okhttp\" }\n" +
        "gson = { group = \"com.google.code.gson\", name = \"gson\", version = \"2.8.0\" }\n")
      // Reads the catalog without running the action.
      val libraries = UpdateDependenciesProcessor.analyze(chat.project).libraryManager.libraries
      // Expected in catalog order. okhttp's version comes from [versions] through version.ref;
      // gson's is written inline, with group and name joined by a colon.
      assertEquals(listOf("com.squareup.okhttp3:okhttp 4.9.0", "com.google.code.gson:gson 2.8.0"),
        libraries.map { "${it.artifact} ${it.fromVersion}" })
    }
}
