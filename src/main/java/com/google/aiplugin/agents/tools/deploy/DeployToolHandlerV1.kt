package com.google.aiplugin.agents.tools.deploy

import com.google.aiplugin.agents.ToolHandlerWithApproval

/** V1 Deploy Tool Handler. */
interface DeployToolHandlerV1 : ToolHandlerWithApproval
