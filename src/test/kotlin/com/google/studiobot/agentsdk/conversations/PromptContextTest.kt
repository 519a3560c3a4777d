/*
 * Checks which project files reach the system prompt: a bundled skill, skills under .agents/skills
 * with front matter, and AGENTS.md with the files it imports by @ path. One turn is run, and the
 * text of its single SystemStep is searched, along with a user log step that names a skill found
 * in an old folder.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.trajectory.SystemStep
import com.google.studiobot.agentsdk.trajectory.UserLogStep
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** What the project's SKILL.md and AGENTS.md files put into the system prompt. */
class PromptContextTest {
  @TempDir lateinit var dir: Path
  private val chat by lazy { ChatTurns(dir) }

  @AfterEach fun tearDown() = chat.close()

  @Test
  fun `bundled and valid project skills and AGENTS md with its md imports reach the system prompt`() {
    chat.file(".agents/skills/notes/SKILL.md", "---\nname: release-notes\ndescription: Writes release notes\n---\nSteps\n")
    // Without front-matter delimiters this skill is invalid and must stay out of the prompt.
    chat.file(".agents/skills/broken/SKILL.md", "name: broken-skill\n")
    // A skill under .skills is not put in the prompt; it is only named in the user log step.
    chat.file(".skills/old/SKILL.md", "---\nname: old-skill\ndescription: In the old folder\n---\n")
    // @docs/style.md is imported, while @notes.txt is not markdown and must not be imported.
    chat.file("AGENTS.md", "Indent with tabs. See @docs/style.md and @notes.txt\n")
    // style.md imports AGENTS.md back, and the count check expects that text only once, so the
    // cycle must not be followed again.
    val style = chat.file("docs/style.md", "Prefer vals. Back to @../AGENTS.md\n")
    chat.file("notes.txt", "Not markdown")

    val steps = chat.turn(emptySet(), "Ok").trajectory.steps
    val prompt = steps.filterIsInstance<SystemStep>().single().text

    assertTrue(prompt.contains("release-notes") && prompt.contains("Writes release notes"), prompt)
    // fix-build-errors comes with the plugin, although no project file names it.
    assertTrue(prompt.contains("fix-build-errors"), prompt)
    assertFalse(prompt.contains("broken-skill"), prompt)
    // An imported file appears under a "## Location:" header that gives its absolute path.
    assertTrue(prompt.contains("Indent with tabs") && prompt.contains("## Location: $style\nPrefer vals."), prompt)
    assertFalse(prompt.contains("Not markdown"), prompt)
    assertEquals(1, Regex("Indent with tabs").findAll(prompt).count())
    assertTrue(steps.filterIsInstance<UserLogStep>().single().text.contains("old-skill"))
  }
}
