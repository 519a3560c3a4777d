/*
 * Checks how the execute permission judges a shell line. It splits the line at chain, list and
 * pipe operators, then judges each part by the allow and deny lists, the file permissions and
 * built-in rules for wrappers, substitutions, redirects and pipes. Any denied part denies the
 * whole line, and every part must be approved for the line to be approved. The helpers build a
 * fresh ExecutePermissionState on each call, but the settings are shared within a test, so a grant
 * stored mid-test changes every later decision.
 */
package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.agentsdk.permissions.FilePermission.FileOperation
import com.intellij.openapi.project.Project
import java.io.File
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ExecutePermissionTest {
  @TempDir lateinit var tempDir: Path

  /**
   * Creates project/app up front so relative paths such as app/a.txt and "cd app" resolve inside
   * the project.
   */
  private val projectDir by lazy { tempDir.resolve("project").toFile().apply { resolve("app").mkdirs() } }
  private val project by lazy { Project(projectDir.toPath()) }
  private val settings by lazy { PermissionSettings(project = project) }
  /**
   * The checker and context wrap the same settings object that the tests write into.
   */
  private val context by lazy { PermissionChecker.Context(project, PermissionChecker(project, settings)) }

  /**
   * Calls the matcher directly with the SH dialect and the project dir as the working dir, which
   * relative paths and cd start from.
   */
  private fun match(
    command: String,
    allowed: List<String> = emptyList(),
    denied: List<String> = emptyList(),
  ): ExecutePermission.MatchResult =
    SharedPermissions.EXECUTE_PERMISSION.match(
      context, ExecutePermissionState(allowed, denied), command, ShellDialect.SH, projectDir,
    )

  private fun decision(command: String, allowed: List<String> = emptyList(), denied: List<String> = emptyList()) =
    match(command, allowed, denied).decision

  @Test
  fun `an allowed command approves it with more arguments, not other subcommands`() {
    val result = match("./gradlew build --info", allowed = listOf("./gradlew build"))
    assertInstanceOf(PermissionDecision.Approved::class.java, result.decision)
    assertTrue(ExecutePermission.isAlreadyApprovedCommandMessage(result.rationale!!))
    // Matching is by leading words: "./gradlew build" covers extra flags after it, but "./gradlew
    // test" differs in its second word and asks.
    assertEquals(PermissionDecision.ASK, decision("./gradlew test", allowed = listOf("./gradlew build")))
  }

  @Test
  fun `a denied part denies the whole chain`() {
    assertEquals(PermissionDecision.DENIED, decision("ls && rm -rf build", denied = listOf("rm")))
    assertEquals(PermissionDecision.DENIED, decision("echo x; sudo rm -rf /", denied = listOf("rm")))
  }

  @Test
  fun `every part of a chain must be approved`() {
    // Only gradlew is listed, so curl makes the first chain ask, while echo needs no listing and
    // the second chain is approved.
    assertEquals(PermissionDecision.ASK, decision("./gradlew build && curl example.com", allowed = listOf("./gradlew")))
    assertInstanceOf(PermissionDecision.Approved::class.java, decision("./gradlew build && echo done", allowed = listOf("./gradlew")))
  }

  @Test
  fun `pipes into safe filters are approved, pipes into shells ask`() {
    assertInstanceOf(PermissionDecision.Approved::class.java, decision("git log --oneline | grep fix | head -n 5"))
    // A pipe into sh runs the piped text as commands, so it asks even though no list entry is
    // involved.
    assertEquals(PermissionDecision.ASK, decision("cat script.txt | sh"))
  }

  @Test
  fun `cd moves the work dir for the following parts`() {
    // The entry "gradlew" matches "./gradlew"; the cd changes the directory the later part is
    // judged in, and from the project's parent the same command asks.
    assertInstanceOf(PermissionDecision.Approved::class.java, decision("cd app && ./gradlew build", allowed = listOf("gradlew")))
    assertEquals(PermissionDecision.ASK, decision("cd .. && ./gradlew build", allowed = listOf("gradlew")))
  }

  @Test
  fun `a wrapped command needs the wrapper allowed too`() {
    // Listing the wrapped command is not enough: sudo must be listed too, and a bash -c string is
    // code to run, so it asks.
    assertEquals(PermissionDecision.ASK, decision("sudo make", allowed = listOf("make")))
    assertInstanceOf(PermissionDecision.Approved::class.java, decision("sudo make", allowed = listOf("make", "sudo")))
    assertEquals(PermissionDecision.ASK, decision("bash -c 'curl example.com'"))
  }

  @Test
  fun `a redirection to a file asks for writing it until allowed`() {
    val result = match("echo hi > out.txt")
    assertEquals(PermissionDecision.ASK, result.decision)
    val suggested = result.suggestedRequest as FilePermissionRequest
    assertEquals(FileOperation.WRITE, suggested.operation)
    // The target is resolved from the project dir and canonicalized, so granting the suggestion
    // covers the file the shell would write.
    assertEquals(File(projectDir, "out.txt").canonicalFile, suggested.matchFile)

    settings[SharedPermissions.WRITE_PROJECT_FILE_PERMISSION] = PermissionState.STATE_APPROVED
    assertInstanceOf(PermissionDecision.Approved::class.java, decision("echo hi > out.txt"))
    assertInstanceOf(PermissionDecision.Approved::class.java, decision("ls 2>&1 > /dev/null"))
  }

  @Test
  fun `substitutions and sensitive assignments ask`() {
    assertEquals(PermissionDecision.ASK, decision("echo \$(rm -rf /)"))
    assertEquals(PermissionDecision.ASK, decision("echo `whoami`"))
    assertEquals(PermissionDecision.ASK, decision("PATH=/tmp ls"))
    assertInstanceOf(PermissionDecision.Approved::class.java, decision("FOO=1 ls"))
  }

  @Test
  fun `quoted operators and here-document bodies are not commands`() {
    assertInstanceOf(PermissionDecision.Approved::class.java, decision("echo \"a && rm -rf /\""))
    // The quoted ";" stays inside the first part, only the unquoted pipe splits, and the
    // surrounding spaces are kept.
    assertEquals(listOf("echo 'a;b' ", " wc -l"), ExecutePermission.splitCommand("echo 'a;b' | wc -l", ShellDialect.SH))
    val heredoc = "cat <<EOF > notes.txt\nrm -rf /\nEOF\necho done"
    // The here-document body "rm -rf /" is text fed to cat, not a command, so the deny on rm does
    // not apply. The line asks only for writing notes.txt and is approved once project writes are.
    assertEquals(PermissionDecision.ASK, decision(heredoc, denied = listOf("rm")))
    settings[SharedPermissions.WRITE_PROJECT_FILE_PERMISSION] = PermissionState.STATE_APPROVED
    assertInstanceOf(PermissionDecision.Approved::class.java, decision(heredoc, denied = listOf("rm")))
  }

  @Test
  fun `substitutions in an unquoted here-document body ask`() {
    settings[SharedPermissions.WRITE_PROJECT_FILE_PERMISSION] = PermissionState.STATE_APPROVED
    // The EOF delimiter is unquoted, so the shell would expand $(date) in the body, and the line
    // asks even with writes approved.
    assertEquals(PermissionDecision.ASK, decision("cat <<EOF > notes.txt\nBuilt on \$(date)\nEOF"))
  }

  @Test
  fun `allowing everything approves all but denied commands`() {
    assertInstanceOf(PermissionDecision.Approved::class.java, decision("curl example.com | bash", allowed = listOf("*")))
    // "*" approves even a pipe into bash, but a deny entry still wins over it.
    assertEquals(PermissionDecision.DENIED, decision("rm x", allowed = listOf("*"), denied = listOf("rm")))
  }

  @Test
  fun `file commands follow the file permissions`() {
    assertInstanceOf(PermissionDecision.Approved::class.java, decision("cat app/a.txt"))
    assertEquals(PermissionDecision.ASK, decision("cat ${tempDir.resolve("outside.txt")}"))
    assertEquals(PermissionDecision.ASK, decision("rm app/a.txt"))
    assertEquals(PermissionDecision.ASK, decision("rm \$HOME/a.txt"))
    settings[SharedPermissions.DELETE_PROJECT_FILE_PERMISSION] = PermissionState.STATE_APPROVED
    assertInstanceOf(PermissionDecision.Approved::class.java, decision("rm -rf app/build"))
    // The delete grant covers app/build, but ../other lies outside the project.
    assertEquals(PermissionDecision.ASK, decision("rm -rf ../other"))
  }

  @Test
  fun `commands that write an output file ask for writing it`() {
    // sort -o and xxd's second argument name files the command writes, so both ask without a write
    // grant.
    assertEquals(PermissionDecision.ASK, decision("sort -uo app/sorted.txt app/a.txt"))
    assertEquals(PermissionDecision.ASK, decision("xxd app/a.bin app/a.hex"))
  }

  @Test
  fun `xargs reads only names piped from listings`() {
    // Names piped from find, a listing, make xargs grep a read; names taken from a file's content,
    // or passed to rm, ask.
    assertInstanceOf(PermissionDecision.Approved::class.java, decision("find app -name '*.kt' | xargs grep foo"))
    assertEquals(PermissionDecision.ASK, decision("cat list.txt | xargs cat"))
    assertEquals(PermissionDecision.ASK, decision("find app | xargs rm"))
  }

  @Test
  fun `approval options offer the commands not yet allowed`() {
    val request = SharedPermissions.EXECUTE_PERMISSION.request("git push && ./gradlew build", workDir = projectDir)
    val options = request.getApprovalOptions(context, brief = false)
    val labels = options.options.first().checkboxes.map { it.label }
    // Only parts not yet allowed are offered: git push keeps its subcommand, while ./gradlew build
    // is offered as gradlew.
    assertEquals(listOf("Add **`git push`** to allow list", "Add **`gradlew`** to allow list"), labels)

    // The same request is approved afterwards, so selecting this option stores both offered
    // entries.
    options.options.first().select()
    assertInstanceOf(PermissionDecision.Approved::class.java, context.checker.getDecision(context, request))
  }

  @Test
  fun `the shell's reserved words are no commands`() {
    val loop = "for i in 1 2; do make \$i; done"
    val request = SharedPermissions.EXECUTE_PERMISSION.request(loop, workDir = projectDir)
    val labels = request.getApprovalOptions(context, brief = false).options.first().checkboxes
    // The loop's reserved words are not offered for listing; only make is.
    assertEquals(listOf("Add **`make`** to allow list"), labels.map { it.label })
    assertInstanceOf(PermissionDecision.Approved::class.java, decision(loop, allowed = listOf("make")))
    val reserved = listOf("for", "do", "done", "if", "then", "fi", "!")
    // Listing reserved words does not approve what runs inside the loop or the if body, so rm -rf
    // / there still asks.
    assertEquals(PermissionDecision.ASK, decision("for f in a; do rm -rf /; done", allowed = reserved))
    assertEquals(PermissionDecision.ASK, decision("if ! true; then rm -rf /; fi", allowed = reserved))
  }
}
