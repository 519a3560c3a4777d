package com.google.aiplugin.rag.doc

import com.google.aiplugin.agents.Response

/** The error to answer a docs tool call with when [indexerService] cannot search; else null. */
fun checkIndexerStatusIssueV1(indexerService: KbIndexerService): Response? =
  indexerService.statusIssue?.let {
    Response.error(it, Response.ToolExecutionStatus.ERROR_OCCURRED)
  }
