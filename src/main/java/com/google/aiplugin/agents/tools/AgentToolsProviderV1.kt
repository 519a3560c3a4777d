/*
 * Hands V1 agents their tools as instances rather than classes. getToolSets returns two sets: the
 * first covers file reading, search, editing, shell and web, and the second covers the Android
 * docs search and article lookup.
 */
package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.execute.v1.RunShellCommandToolV1
import com.google.aiplugin.agents.tools.read.ReadFileOutlineToolV1
import com.google.aiplugin.agents.tools.read.ReadFileToolV1
import com.google.aiplugin.agents.tools.read.ReadUrlToolV1
import com.google.aiplugin.agents.tools.search.FindDeclarationToolV1
import com.google.aiplugin.agents.tools.search.FindUsagesToolV1
import com.google.aiplugin.agents.tools.search.GrepToolV1
import com.google.aiplugin.agents.tools.search.ListFilesToolV1
import com.google.aiplugin.agents.tools.websearch.WebSearchToolV1
import com.google.aiplugin.agents.tools.write.DeleteFileToolV1
import com.google.aiplugin.agents.tools.write.ReplaceFileContentToolV1
import com.google.aiplugin.agents.tools.write.WriteFileToolV1
import com.google.aiplugin.rag.bm25.Bm25FindFilesToolV1
import com.google.aiplugin.rag.bm25.Bm25SearchToolV1
import com.google.aiplugin.rag.doc.KbArticleLookupToolV1
import com.google.aiplugin.rag.doc.KbSearchToolV1
import com.intellij.openapi.project.Project

/** Offers the file, search, shell, web and docs tools to the agents of the V1 generation. */
class AgentToolsProviderV1 : ToolsProvider {
  /**
   * The project is not read here. The tools are created inside the ToolSet lambdas, so new
   * instances are built each time a lambda runs.
   */
  override fun getToolSets(project: Project): List<ToolsProvider.ToolSet> =
    listOf(
      ToolsProvider.ToolSet {
        // Unlike AgentToolsProvider, this set includes ReplaceFileContentToolV1 and leaves out the
        // file-analysis tool.
        listOf(
          ReadFileToolV1(),
          ReadFileOutlineToolV1(),
          ListFilesToolV1(),
          Bm25FindFilesToolV1(),
          GrepToolV1(),
          Bm25SearchToolV1(),
          FindDeclarationToolV1(),
          FindUsagesToolV1(),
          WriteFileToolV1(),
          ReplaceFileContentToolV1(),
          DeleteFileToolV1(),
          RunShellCommandToolV1(),
          ReadUrlToolV1(),
          WebSearchToolV1(),
        )
      },
      ToolsProvider.ToolSet { listOf(KbSearchToolV1(), KbArticleLookupToolV1()) },
    )
}
