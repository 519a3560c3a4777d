/*
 * Checks file permission requests. Inside the project, reads are approved and writes or deletes
 * ask until the user stores a choice; outside it, a grant covers only the chosen folder.
 * Sensitive, executable, git-ignored and aiexcluded files get their own rules. Choices are made by
 * selecting approval options by their display name, which writes into the shared settings, so
 * later decisions and rationale texts reflect them.
 */
package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.agentsdk.permissions.FilePermission.FileOperation
import com.intellij.openapi.project.Project
import java.io.File
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FilePermissionRequestTest {
  @TempDir lateinit var tempDir: Path

  private val projectDir by lazy { tempDir.resolve("project").toFile().apply { resolve("src").mkdirs() } }
  private val outsideDir by lazy { tempDir.resolve("outside").toFile().apply { mkdirs() } }
  private val project by lazy { Project(projectDir.toPath()) }
  private val settings by lazy { PermissionSettings(project = project) }
  private val context by lazy { PermissionChecker.Context(project, PermissionChecker(project, settings)) }

  /**
   * Creates the file and its parents first, writing "x" only when the file is absent, so each
   * request names an existing file.
   */
  private fun request(file: File, operation: FileOperation) =
    FilePermissionRequest.request(context, file.apply { parentFile.mkdirs(); if (!exists()) writeText("x") }, operation)

  private fun decide(request: FilePermissionRequest) = context.checker.getDecision(context, request)

  /**
   * The option is found by its exact display name, and single fails the test if that name is
   * missing or appears twice.
   */
  private fun select(request: FilePermissionRequest, option: String): PermissionDecision =
    request.getApprovalOptions(context).options.single { it.optionName == option }.select()

  @Test
  fun `inside the project reading is allowed and writing asks until always allowed`() {
    val file = File(projectDir, "src/A.kt")
    assertEquals(PermissionDecision.APPROVED, decide(request(file, FileOperation.READ)))
    val write = request(file, FileOperation.WRITE)
    assertEquals(PermissionDecision.ASK, decide(write))
    assertEquals(
      listOf("Allow", "Cancel and do not allow", "Always allow", "Never allow"),
      write.getApprovalOptions(context).options.map { it.optionName },
    )
    select(write, "Always allow")
    // "Always allow" stores a project-wide write grant, so a different file at the project root is
    // approved too.
    assertEquals(PermissionDecision.APPROVED, decide(request(File(projectDir, "B.kt"), FileOperation.WRITE)))
  }

  @Test
  fun `inside the project never allow denies and is explained`() {
    val delete = request(File(projectDir, "src/A.kt"), FileOperation.DELETE)
    assertEquals(PermissionDecision.DENIED, select(delete, "Never allow"))
    assertEquals(PermissionDecision.DENIED, decide(delete))
    // The rationale reports the stored denial instead of asking again.
    assertEquals("You have already denied deleting files in the project", delete.createRequestRationale(context))
  }

  @Test
  fun `outside the project allowing the parent folder covers only that folder`() {
    val read = request(File(outsideDir, "notes/a.txt"), FileOperation.READ)
    assertEquals(PermissionDecision.ASK, decide(read))
    val options = read.getApprovalOptions(context)
    assertTrue(options.question.contains("outside of this project"))
    select(read, "Allow reading files in the parent folder")

    assertEquals(PermissionDecision.APPROVED, decide(request(File(outsideDir, "notes/b.txt"), FileOperation.READ)))
    // c.txt sits directly in outsideDir, the parent of the allowed notes folder, so the grant does
    // not reach it, and it does not cover writing either.
    assertEquals(PermissionDecision.ASK, decide(request(File(outsideDir, "c.txt"), FileOperation.READ)))
    assertEquals(PermissionDecision.ASK, decide(request(File(outsideDir, "notes/b.txt"), FileOperation.WRITE)))
  }

  @Test
  fun `outside the project a folder allowed elsewhere is explained`() {
    select(request(File(outsideDir, "notes/a.txt"), FileOperation.READ), "Allow reading files in the parent folder")
    assertEquals(
      "You have already allowed reading for normal files, but not in this folder",
      request(File(outsideDir, "c.txt"), FileOperation.READ).createRequestRationale(context),
    )
  }

  @Test
  fun `outside the project an allowed project permission is explained`() {
    settings[SharedPermissions.WRITE_PROJECT_FILE_PERMISSION] = PermissionState.STATE_APPROVED
    val write = request(File(outsideDir, "a.txt"), FileOperation.WRITE)
    // A project write grant does not reach outside the project, and the rationale names the
    // missing part.
    assertEquals(PermissionDecision.ASK, decide(write))
    assertEquals(
      "You have already allowed writing in the project, but not **outside** the project",
      write.createRequestRationale(context),
    )
  }

  @Test
  fun `sensitive and executable files need their own permission`() {
    settings[SharedPermissions.WRITE_PROJECT_FILE_PERMISSION] = PermissionState.STATE_APPROVED
    assertEquals(PermissionDecision.APPROVED, decide(request(File(projectDir, "src/A.kt"), FileOperation.WRITE)))
    // .env counts as sensitive and run.sh as executable, so the general project write grant covers
    // neither.
    assertEquals(PermissionDecision.ASK, decide(request(File(projectDir, ".env"), FileOperation.WRITE)))
    val script = request(File(projectDir, "run.sh"), FileOperation.WRITE)
    assertEquals(PermissionDecision.ASK, decide(script))
    assertEquals(
      "You have already allowed writing files in the project, but not **executable** files",
      script.createRequestRationale(context),
    )
  }

  @Test
  fun `git-ignored files ask until their access is allowed, aiexcluded files are denied`() {
    File(projectDir, ".gitignore").writeText("build/\n")
    File(projectDir, "secret").mkdirs()
    File(projectDir, "secret/.aiexclude").writeText("")
    val ignored = request(File(projectDir, "build/out.txt"), FileOperation.READ)
    assertEquals(PermissionDecision.ASK, decide(ignored))
    // This option approves the request and stores access to every git-ignored file at once.
    select(ignored, "Allow, and allow accessing all git-ignored files")
    assertEquals(PermissionDecision.APPROVED, decide(ignored))

    val excluded = request(File(projectDir, "secret/key.txt"), FileOperation.READ)
    // An .aiexclude file in the secret folder makes reading key.txt denied, not asked.
    assertTrue(decide(excluded) is PermissionDecision.Denied)
  }

  @Test
  fun `the agent's own storage is always accessible`() {
    val storage = tempDir.resolve("storage")
    // This builds its own checker rather than using the shared context, with the storage folder as
    // an allowlisted root, so a write there is approved without any stored grant.
    val checker = PermissionChecker(project, settings, allowlistedRoots = listOf(storage))
    val write = request(storage.resolve("plan.md").toFile(), FileOperation.WRITE)
    assertTrue(checker.getDecision(PermissionChecker.Context(project, checker), write) is PermissionDecision.Approved)
  }
}
