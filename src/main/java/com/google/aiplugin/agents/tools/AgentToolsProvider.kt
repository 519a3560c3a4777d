package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.tools.analyze.AnalyzeFileTool
import com.google.aiplugin.agents.tools.execute.RunShellCommandTool
import com.google.aiplugin.agents.tools.read.ReadFileTool
import com.google.aiplugin.agents.tools.read.ReadUrlTool
import com.google.aiplugin.agents.tools.search.FindDeclarationTool
import com.google.aiplugin.agents.tools.search.FindUsagesTool
import com.google.aiplugin.agents.tools.search.GrepTool
import com.google.aiplugin.agents.tools.search.ListFilesTool
import com.google.aiplugin.agents.tools.websearch.WebSearchTool
import com.google.aiplugin.agents.tools.write.DeleteFileTool
import com.google.aiplugin.agents.tools.write.WriteFileTool
import com.google.aiplugin.rag.bm25.Bm25FindFilesTool
import com.google.aiplugin.rag.bm25.Bm25SearchTool
import com.google.studiobot.agentsdk.tools.AbstractToolsProvider
import com.google.studiobot.datamodel.tools.ToolSetId

/** Offers the agent's file, search, shell and web tools. */
class AgentToolsProvider : AbstractToolsProvider() {
  init {
    register(ToolSetId.READ_FILE, ReadFileTool::class)
    register(ToolSetId.WRITE_FILE, WriteFileTool::class)
    register(ToolSetId.DELETE_FILE, DeleteFileTool::class)
    register(ToolSetId.LIST_FILES, ListFilesTool::class)
    register(ToolSetId.FIND_FILES, Bm25FindFilesTool::class)
    register(ToolSetId.GREP, GrepTool::class)
    register(ToolSetId.CODE_SEARCH, Bm25SearchTool::class)
    register(ToolSetId.FIND_DECLARATION, FindDeclarationTool::class)
    register(ToolSetId.FIND_USAGE, FindUsagesTool::class)
    register(ToolSetId.ANALYZE_FILE, AnalyzeFileTool::class)
    register(ToolSetId.RUN_SHELL_COMMAND, RunShellCommandTool::class)
    register(ToolSetId.READ_URL, ReadUrlTool::class)
    register(ToolSetId.WEB_SEARCH, WebSearchTool::class)
  }
}
