/*
 * Exposes the deploy tool to V1 agents by delegating every Tool member to a V2ToolAsV1 that wraps
 * a new DeployTool.
 */
package com.android.studio.ml.deploy

import com.android.studio.ml.npa.tools.V2ToolAsV1
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolDescription

/** deploy for V1 agents. */
@ToolDescription(
  summary = "Builds the debug app of a subproject and installs it on the running device."
)
class DeployToolV1 : Tool<DeployArgs> by V2ToolAsV1(DeployTool())
