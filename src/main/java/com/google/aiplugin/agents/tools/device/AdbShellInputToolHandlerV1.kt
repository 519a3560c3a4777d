package com.google.aiplugin.agents.tools.device

import com.google.aiplugin.agents.ToolHandlerWithApproval

/** Interface for ADB Shell Input Tool Handler V1. */
interface AdbShellInputToolHandlerV1 : ToolHandlerWithApproval
