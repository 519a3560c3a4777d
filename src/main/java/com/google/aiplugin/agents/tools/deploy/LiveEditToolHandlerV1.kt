package com.google.aiplugin.agents.tools.deploy

import com.google.aiplugin.agents.ToolHandlerWithApproval

/** V1 Tool Handler for Live Edit functionality. */
interface LiveEditToolHandlerV1 : ToolHandlerWithApproval
