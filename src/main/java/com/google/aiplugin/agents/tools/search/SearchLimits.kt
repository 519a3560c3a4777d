package com.google.aiplugin.agents.tools.search

// Maximum number of lines to send back as context for a search catch.
const val MAX_CONTEXT_LINES: Int = 20

// Maximum total characters to send back from the tool
const val MAX_TOTAL_CHARS = 30_000

// Maximum length of a line to send back.
const val MAX_LINE_LENGTH = 100

// Maximum number of distinct search catches to return from a tool invocation.
const val MAX_SEARCH_RESULTS_IN_RESPONSE = 160

// Ratio of search results per response, but also files.
private const val RESPONSE_FILE_RATIO = 10

// Maximum number of search results in the search tool.
const val MAX_SEARCH_TOOL_RESULTS = MAX_SEARCH_RESULTS_IN_RESPONSE * RESPONSE_FILE_RATIO

// Maximum number of searches that can run concurrently.
const val MAX_CONCURRENT_SEARCHES: Int = 16

// Interval, in seconds, at which the search monitor wakes up.
const val SEARCH_MONITOR_WAKEUP_SECONDS: Int = 30
