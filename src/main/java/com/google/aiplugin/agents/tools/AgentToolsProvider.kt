/*
 * Gathers the agent's tools by tool set: when the provider is constructed, each ToolSetId is
 * registered with the tool classes that serve it. Most tools are native, but three wrap V1 tools
 * in V1ToolAdapter. Each of those subclasses, declared at the bottom, fixes the V1 tool and its
 * argument serializer. That leaves a class with no constructor arguments, which is registered by
 * class like the others.
 */
package com.google.aiplugin.agents.tools

import com.android.studio.ml.designer.compose.preview.agents.tools.V1ToolAdapter
import com.google.aiplugin.agents.tools.analyze.AnalyzeFileTool
import com.google.aiplugin.agents.tools.execute.RunShellCommandTool
import com.google.aiplugin.agents.tools.read.ReadFileOutlineArgsV1
import com.google.aiplugin.agents.tools.read.ReadFileOutlineToolV1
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
import com.google.aiplugin.rag.doc.KbArticleLookupToolV1
import com.google.aiplugin.rag.doc.KbSearchToolV1
import com.google.studiobot.agentsdk.tools.AbstractToolsProvider
import com.google.studiobot.datamodel.tools.ToolSetId

/** Offers the agent's file, search, shell, web and Android docs tools. */
class AgentToolsProvider : AbstractToolsProvider() {
  /**
   * Registration runs once per instance, in the constructor, so the sets are in place before the
   * provider is used.
   */
  init {
    register(ToolSetId.READ_FILE, ReadFileTool::class)
    // This is the adapter declared below, not the imported ReadFileOutlineToolV1, which it wraps.
    register(ToolSetId.READ_FILE_OUTLINE, ReadFileOutlineTool::class)
    register(ToolSetId.WRITE_FILE, WriteFileTool::class)
    register(ToolSetId.DELETE_FILE, DeleteFileTool::class)
    register(ToolSetId.LIST_FILES, ListFilesTool::class)
    // Finding files and code search are served by the BM25 tools from the rag package, while
    // listing and grep come from the search package.
    register(ToolSetId.FIND_FILES, Bm25FindFilesTool::class)
    register(ToolSetId.GREP, GrepTool::class)
    register(ToolSetId.CODE_SEARCH, Bm25SearchTool::class)
    register(ToolSetId.FIND_DECLARATION, FindDeclarationTool::class)
    register(ToolSetId.FIND_USAGE, FindUsagesTool::class)
    // The V1 provider has no file-analysis tool; here, analyze_file lets the agent check its
    // edits.
    register(ToolSetId.ANALYZE_FILE, AnalyzeFileTool::class)
    register(ToolSetId.RUN_SHELL_COMMAND, RunShellCommandTool::class)
    register(ToolSetId.READ_URL, ReadUrlTool::class)
    register(ToolSetId.WEB_SEARCH, WebSearchTool::class)
    // This is the only set here that holds two classes, and both are V1 docs tools behind
    // adapters.
    register(ToolSetId.KNOWLEDGE_BASE, KbSearchTool::class, KbArticleLookupTool::class)
  }
}

/** read_file_outline for agents of the agent runtime. */
class ReadFileOutlineTool :
  V1ToolAdapter<ReadFileOutlineArgsV1>(ReadFileOutlineToolV1(), ReadFileOutlineArgsV1.serializer())

/** search_android_docs for agents of the agent runtime. */
class KbSearchTool :
  V1ToolAdapter<KbSearchToolV1.Args>(KbSearchToolV1(), KbSearchToolV1.Args.serializer())

/** fetch_android_docs for agents of the agent runtime. */
class KbArticleLookupTool :
  V1ToolAdapter<KbArticleLookupToolV1.Args>(
    KbArticleLookupToolV1(),
    KbArticleLookupToolV1.Args.serializer(),
  )
