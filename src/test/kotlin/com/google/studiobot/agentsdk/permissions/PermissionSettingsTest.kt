/*
 * Checks how PermissionSettings decides requests. A stored state decides, and a missing state
 * asks. A layer made by withPermissions overrides its parent but saves into it, and a policy is
 * consulted before stored states. All-of and any-of requests combine their parts. The tests also
 * show that an MCP grant covers one tool, that a full chat turn runs an MCP server's tool once the
 * user picks an option, and that PermissionPersistence stores and reloads an execute allow list.
 */
package com.google.studiobot.agentsdk.permissions

import com.android.studio.ml.useTestIde
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.conversations.ChatTurns
import com.google.studiobot.agentsdk.tools.PermissionRequestPayload
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PermissionSettingsTest {
  @TempDir lateinit var tempDir: Path

  private val project by lazy { Project(tempDir) }
  /**
   * Built once per test instance; the policy and getMissing compare against these values by
   * equality.
   */
  private val webSearch = SharedPermissions.WEB_SEARCH_PERMISSION.request()
  private val device = SharedPermissions.DEVICE_ACCESS.request()

  private fun contextOf(settings: PermissionSettings) =
    PermissionChecker.Context(project, PermissionChecker(project, settings))

  /**
   * Wraps the receiver in a fresh checker context each time, so every decision sees its current
   * state.
   */
  private fun PermissionSettings.decide(request: AbstractPermissionRequest) = getDecision(contextOf(this), request)

  @Test
  fun `stored states decide and the default asks`() {
    val settings = PermissionSettings(project = project)
    assertEquals(PermissionDecision.ASK, settings.decide(webSearch))
    settings[SharedPermissions.WEB_SEARCH_PERMISSION] = PermissionState.STATE_DENIED
    assertEquals(PermissionDecision.DENIED, settings.decide(webSearch))
  }

  @Test
  fun `a layer's grants and denials override its parent`() {
    val parent = PermissionSettings(project = project)
    parent[SharedPermissions.WEB_SEARCH_PERMISSION] = PermissionState.STATE_APPROVED
    val layered = parent.withPermissions(granted = listOf(SharedPermissions.DEVICE_ACCESS), denied = listOf(SharedPermissions.WEB_SEARCH_PERMISSION))
    assertEquals(PermissionDecision.DENIED, layered.decide(webSearch))
    assertEquals(PermissionDecision.APPROVED, layered.decide(device))
    assertEquals(PermissionDecision.ASK, parent.decide(device))
    // The layer's saveTarget is the parent, so choices saved from the layer land in the parent.
    assertSame(parent, layered.saveTarget)
  }

  @Test
  fun `all-of requests need every part, any-of requests one`() {
    val settings = PermissionSettings(project = project)
    settings[SharedPermissions.WEB_SEARCH_PERMISSION] = PermissionState.STATE_APPROVED
    assertEquals(PermissionDecision.ASK, settings.decide(requestAllOf(webSearch, device)))
    // getMissing returns the part of the all-of request that is not yet approved.
    assertEquals(device, settings.getMissing(contextOf(settings), requestAllOf(webSearch, device)))
    assertEquals(PermissionDecision.APPROVED, settings.decide(requestAnyOf(device, webSearch)))

    settings[SharedPermissions.DEVICE_ACCESS] = PermissionState.STATE_DENIED
    // One part is approved and one denied, and the any-of request comes out denied, so here a
    // denial outweighs an approval.
    assertEquals(PermissionDecision.DENIED, settings.decide(requestAnyOf(webSearch, device)))
  }

  @Test
  fun `a policy decides before the stored states`() {
    val locked = PermissionDecision.LockedByAdministrator("Disabled by your organization")
    val policy =
      object : PermissionPolicy {
        // This policy gives no decision per permission and locks only the web search request, so
        // device access falls through to the default ask.
        override fun getDecision(context: PermissionChecker.Context, permission: Permission) = null

        override fun getDecision(context: PermissionChecker.Context, request: PermissionRequest) =
          locked.takeIf { request == webSearch }
      }
    val parent = PermissionSettings(project = project)
    parent[SharedPermissions.WEB_SEARCH_PERMISSION] = PermissionState.STATE_APPROVED
    val settings = PermissionSettings(parent = parent, policy = policy, project = project)
    // The parent's stored approval of web search loses to the policy's lock.
    assertEquals(locked, settings.decide(webSearch))
    assertEquals(PermissionDecision.ASK, settings.decide(device))
  }

  @Test
  fun `choosing always allow for an MCP tool approves only that tool`() {
    val settings = PermissionSettings(project = project)
    val context = contextOf(settings)
    val request = McpPermission.McpPermissionRequest.request("files", listOf("read"))
    val options = context.checker.getMissingApprovals(context, request)!!.single()
    options.options.single { it.optionName == "Always allow" }.select()

    assertEquals(PermissionDecision.APPROVED, settings.decide(request))
    // Only the server and tool pair is stored, so another tool on the same server, or the same
    // tool on another server, still asks.
    assertEquals(PermissionDecision.ASK, settings.decide(McpPermission.McpPermissionRequest.request("files", listOf("write"))))
    assertEquals(PermissionDecision.ASK, settings.decide(McpPermission.McpPermissionRequest.request("other", listOf("read"))))
  }

  @Test
  fun `a configured MCP server's tool runs in the chat once the user allows it`() {
    useTestIde()
    val server = Path.of("stubs/mcp-server").toAbsolutePath()
    // The MCP host is enabled by a system-property flag, which is cleared in finally so later
    // tests run without it.
    System.setProperty("studio.flag.STUDIOBOT_MCP_HOST_ENABLED", "true")
    val questions = mutableListOf<String>()
    try {
      ChatTurns(tempDir).use { chat ->
        // The chat's own config folder.
        val config = PathManager.getConfigDir().resolve("mcp.json")
        Files.createDirectories(config.parent)
        // Declares a server named calc whose command is the program under stubs/mcp-server; the
        // scripted reply then calls its add tool.
        Files.writeString(config, """{"mcpServers": {"calc": {"command": "$server"}}}""")
        val steps = chat.turn(emptySet(), """TOOL add {"numbers": [2, 3]}""", "Done",
          config = AgentConfiguration(toolIds = emptySet(), includeMcpTools = true)) {
          val request = it as PermissionRequestPayload
          questions += request.approvalOptions.single().question
          request.sendUserRequestResult(request.select(0))
        }.trajectory.steps
        // The response 5, the sum of 2 and 3, shows the server's tool ran after approval.
        assertEquals("5", steps.filterIsInstance<ToolCallStep>().single().response.message)
      }
    } finally {
      System.clearProperty("studio.flag.STUDIOBOT_MCP_HOST_ENABLED")
    }
    assertTrue(questions.single().contains("`add` from the MCP server `calc`"), questions.toString())
  }

  @Test
  fun `stored settings are read back for the project`() {
    val persistence = PermissionPersistence()
    val settings = persistence.loadPermissionSettings(project)
    settings[SharedPermissions.EXECUTE_PERMISSION] = ExecutePermissionState(listOf("git push"))
    persistence.storePermissionSettings(settings)

    // A new persistence instance does the reload, so the value is read back rather than kept from
    // the first instance.
    val reloaded = PermissionPersistence().loadPermissionSettings(project)
    assertEquals(ExecutePermissionState(listOf("git push")), reloaded[SharedPermissions.EXECUTE_PERMISSION])
    val context = contextOf(reloaded)
    assertInstanceOf(
      PermissionDecision.Approved::class.java,
      reloaded.decide(SharedPermissions.EXECUTE_PERMISSION.request("git push origin main", workDir = tempDir.toFile())),
    )
    // The stored "git push" entry approves git push with extra arguments, but not another git
    // subcommand.
    assertEquals(PermissionDecision.ASK, context.checker.getDecision(context, SharedPermissions.EXECUTE_PERMISSION.request("git reset --hard", workDir = tempDir.toFile())))
  }
}
