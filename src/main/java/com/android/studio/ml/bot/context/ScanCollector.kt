package com.android.studio.ml.bot.context

/**
 * Where a scan of the local history puts what it finds from [threshold] (epoch milliseconds) on:
 * the user's changes as timed lines in [events], each path once in [processedPaths], and the
 * paths changed outside the IDE in [externalChanges]. Changes to [trackedPaths], when given, or
 * to files open in the editor are the user's; others are external.
 */
class ScanCollector(
  val threshold: Long,
  val events: MutableList<Pair<Long, String>>,
  val processedPaths: MutableSet<String>,
  val service: IdeHistoryService,
  val trackedPaths: Set<String>?,
  val externalChanges: MutableList<Pair<Long, String>>,
)
