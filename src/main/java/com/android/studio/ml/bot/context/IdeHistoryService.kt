/*
 * Keeps a rolling log of IDE events and builds a text history of recent user changes for a chat
 * session. Events come from run processes starting and ending, from chat messages emitted by the
 * session manager, and from direct addEvent calls. getHistory merges change sets found by
 * LocalHistoryScanner with queued events, filters both by per-session checkpoints, and sorts them
 * by timestamp. It returns the text along with new checkpoint values, which callers pass to
 * updateCheckpoint so the next call reports only newer items. The queue and the event counter are
 * guarded together by a lock on the queue.
 */
package com.android.studio.ml.bot.context

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.bot.history.SessionManager
import com.android.studio.ml.bot.history.StoredSessionsInfoStore
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.intellij.execution.ExecutionListener
import com.intellij.execution.ExecutionManager
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.ArrayDeque
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

@Service(Service.Level.PROJECT)
@StabilityInferred(parameters = 0)
class IdeHistoryService(private val project: Project, scope: CoroutineScope) {
    // The queue stores only the last N events. The index of an event is total events added.
    private val transientEvents = ArrayDeque<IdeEvent>()

    /**
     * Holds the value of totalEventsAdded for each session at its last checkpoint;
     * getTransientEventsSince uses it to skip events that were already reported.
     */
    private val lastKnownSessionTotalEvents = ConcurrentHashMap<String, Long>() // session ID -> total events
    /**
     * Counts every queued event since the last clear, so it is the index of the next event; since
     * the queue keeps only the newest entries, events below total minus queue size have been
     * dropped.
     */
    private val totalEventsAdded = AtomicLong(0)

    init {
        // The subscription is bound to the given scope's lifetime.
        project.messageBus.connect(scope).subscribe(ExecutionManager.EXECUTION_TOPIC, object : ExecutionListener {
            override fun processStarted(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
                addEvent(IdeEvent.BuildStarted(env.runProfile.name))
            }

            override fun processTerminated(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler, exitCode: Int) {
                // An exit code of 0 counts as success and any other code as failure.
                addEvent(IdeEvent.BuildFinished(env.runProfile.name, exitCode == 0))
            }
        })

        pruneNow()

        scope.launch {
            // Runs for as long as the scope lives, turning each emitted session event into a
            // ChatMessageSent entry.
            SessionManager.getInstance(project).eventFlow.collect { event ->
                addEvent(IdeEvent.ChatMessageSent(event))
            }
        }
    }

    /**
     * Keeps only checkpoints whose session ID is still among the stored sessions; stored sessions
     * with a null ID match nothing.
     */
    private fun pruneNow() {
        val storedSessions = StoredSessionsInfoStore.getInstance(project).state.sessions
        val activeSessionIds = storedSessions.mapNotNull { it.id }.toSet()

        // Prune ConcurrentHashMap for session checkpoints
        lastKnownSessionTotalEvents.keys.retainAll(activeSessionIds)
    }

    /**
     * The queue and the counter are reset under one lock; checkpoints are dropped because their
     * indices refer to the old counter and would hide newly added events.
     */
    fun clear() {
        synchronized(transientEvents) {
            transientEvents.clear()
            totalEventsAdded.set(0)
        }
        lastKnownSessionTotalEvents.clear()
    }

    /**
     * File events for excluded paths are discarded before queueing and do not advance the counter;
     * file events with a null path are kept.
     */
    fun addEvent(event: IdeEvent) {
        if (event is FileEvent) {
            event.path?.let { path ->
                if (AiExcludeService.getInstance(project).isFileExcluded(java.nio.file.Path.of(path))) {
                    return
                }
            }
        }

        synchronized(transientEvents) {
            // A ChangesResolved event is skipped only when the event directly before it has the
            // same summary; if any other event comes between them, a repeat is queued.
            if (event is IdeEvent.ChangesResolved) {
                val last = transientEvents.peekLast()
                if (last is IdeEvent.ChangesResolved && last.summary == event.summary) {
                    return
                }
            }
            transientEvents.add(event)
            // Caps the queue at MAX_TRANSIENT_EVENTS: the 101st add evicts the oldest entry,
            // leaving 100 queued against a total of 101.
            if (transientEvents.size > MAX_TRANSIENT_EVENTS) {
                transientEvents.removeFirst()
            }
            totalEventsAdded.incrementAndGet()
        }
    }

    fun getHistory(sessionId: String?, trackedPaths: Set<String>? = null, overrideLastChangeSetId: Long? = null, overrideLastTransientIndex: Long? = null): IdeHistoryResponse = runReadAction {
        val activeFiles = FileEditorManager.getInstance(project).selectedFiles.toList()
        val scanner = LocalHistoryScanner.getInstance(project)

        // Uses the override if given, otherwise the stored session's lastChangeSetId; -1 means
        // there is no session, no matching session, or no stored ID.
        val lastProcessedChangeSetId = overrideLastChangeSetId ?: sessionId?.let { sid ->
            StoredSessionsInfoStore.getInstance(project).state.sessions.find { it.id == sid }?.lastChangeSetId ?: -1L
        } ?: -1L

        // If it's a brand new thread (sessionId == null or no history processed), limit historical scan to the last MAX_NEW_THREAD_HISTORY_MS
        val isNewThread = sessionId == null || lastProcessedChangeSetId == -1L
        // A new thread sees only the last five minutes, while 0 places no time limit on a
        // continuing thread.
        val sinceTimestamp = if (isNewThread) {
            System.currentTimeMillis() - MAX_NEW_THREAD_HISTORY_MS
        } else {
            0L
        }

        val historyEvents = mutableListOf<Pair<Long, String>>()
        val processedPaths = linkedSetOf<String>()
        val externalEvents = mutableListOf<Pair<Long, String>>()

        // The collector fills historyEvents and externalEvents while scanning; the returned ID
        // becomes the next change set checkpoint.
        val latestProcessedChangeSetId = scanner.scanHistory(
            project = project,
            sinceId = lastProcessedChangeSetId,
            collector = ScanCollector(
                threshold = sinceTimestamp,
                events = historyEvents,
                processedPaths = processedPaths,
                service = this,
                trackedPaths = trackedPaths,
                externalChanges = externalEvents
            )
        )

        // Collate any accumulated external changes into a single event if a previous change set was processed
        if (lastProcessedChangeSetId != -1L && externalEvents.isNotEmpty()) {
            // External changes are reported only when a prior checkpoint exists; on a first scan
            // they are discarded.
            val collatedText = collateExternalChanges(externalEvents)
            if (collatedText != null) {
                // Use the timestamp of the latest external change for placement
                val collatedTimestamp = externalEvents.maxOf { it.first }
                historyEvents.add(collatedTimestamp to collatedText)
            }
        }

        // Collect new transient events since last check for this session
        val (transientHistory, transientTotal) = synchronized(transientEvents) {
            // The counter is read inside the same lock as the queue so that the returned total
            // matches the events read; the nested lock inside getTransientEventsSince is
            // reentrant.
            getTransientEventsSince(sessionId, sinceTimestamp, overrideLastTransientIndex) to totalEventsAdded.get()
        }
        historyEvents.addAll(transientHistory)

        val finalContent = buildString {
            if (historyEvents.isNotEmpty()) {
                appendLine("The following code changes were recently made by the USER. Note that diff snippets only show modified lines and surrounding context; actual files may have more lines.")
                // sortBy is stable, so for equal timestamps the history entries stay ahead of the
                // transient ones.
                historyEvents.sortBy { it.first }
                appendLine(historyEvents.joinToString("\n") { it.second })
            }
        }

        // The content is empty when no events were found.
        IdeHistoryResponse(finalContent.trim(), activeFiles, latestProcessedChangeSetId, transientTotal)
    }

    /**
     * Children sit in a TreeMap, so siblings are printed in alphabetical order.
     */
    private class DirectoryNode(val name: String) {
        val children = TreeMap<String, DirectoryNode>()

        fun format(sb: StringBuilder, level: Int) {
            if (children.isEmpty()) return
            for (child in children.values) {
                var current = child
                val nodeNames = mutableListOf(child.name)

                // Collapses chains of single-child nodes into one line: a -> b -> C.kt prints as
                // "- a/b/C.kt".
                while (current.children.size == 1) {
                    val next = current.children.values.first()
                    nodeNames.add(next.name)
                    current = next
                }

                val prefix = "-".repeat(level)
                sb.append(prefix).append(" ")
                
                // A leaf prints bare, while a directory gets a trailing slash and its children are
                // printed one dash deeper.
                if (current.children.isEmpty()) {
                    sb.appendLine(nodeNames.joinToString("/"))
                } else {
                    sb.appendLine(nodeNames.joinToString("/") + "/")
                    current.format(sb, level + 1)
                }
            }
        }
    }

    private fun collateExternalChanges(externalChanges: List<Pair<Long, String>>): String? {
        if (externalChanges.isEmpty()) return null

        // Above 40 files only a count is reported, with no tree.
        if (externalChanges.size > 40) {
            return "Important: ${externalChanges.size} files were refreshed in the IDE because of an external change (such as a VCS operation). Any previous document contents listed above may be stale!"
        }

        val sortedPaths = externalChanges.map { it.second }.sorted()
        
        // Find common path prefix to shorten the message
        var commonPrefix = ""
        // The paths are sorted, so segments shared by the first and last path are shared by all of
        // them. For example, "src/a/X.kt" and "src/b/Y.kt" give i = 1 and the prefix "src/". A
        // single path gets no prefix.
        if (sortedPaths.size > 1) {
            val first = sortedPaths.first().split('/')
            val last = sortedPaths.last().split('/')
            var i = 0
            // Only compare directory parts, ignore the filename
            while (i < first.size - 1 && i < last.size - 1 && first[i] == last[i]) {
                i++
            }
            if (i > 0) {
                commonPrefix = first.take(i).joinToString("/") + "/"
            }
        }

        val root = DirectoryNode("")
        for (path in sortedPaths) {
            val relativePath = if (commonPrefix.isNotEmpty()) path.substring(commonPrefix.length) else path
            if (relativePath.isEmpty()) continue
            
            val parts = relativePath.split('/')
            var current = root
            for (part in parts) {
                // getOrPut merges paths that share directories into one branch of the tree.
                current = current.children.getOrPut(part) { DirectoryNode(part) }
            }
        }

        return buildString {
            appendLine("The following files were modified outside of the IDE by an external change (such as a VCS operation):")
            if (commonPrefix.isNotEmpty()) {
                appendLine("Root: $commonPrefix")
            }
            // The unnamed root itself is not printed; top-level entries start with a single dash.
            root.format(this, 1)
        }.trim()
    }

    private fun getTransientEventsSince(sessionId: String?, threshold: Long, overrideLastIndex: Long? = null): List<Pair<Long, String>> {
        // Without an override or a stored checkpoint, 0 returns everything still queued.
        val lastKnownEventIndex = overrideLastIndex ?: sessionId?.let { lastKnownSessionTotalEvents[it] } ?: 0L
        
        val eventsList = synchronized(transientEvents) {
            val currentTotal = totalEventsAdded.get()
            val droppedCount = currentTotal - transientEvents.size
            
            // Example: with a total of 150 and 100 queued, 50 were dropped; checkpoint 120 gives
            // start 70, which yields the last 30 events. A checkpoint below 50 clamps to 0.
            val startIndexInQueue = (lastKnownEventIndex - droppedCount).toInt().coerceAtLeast(0)
            
            // Take all queued events after the checkpoint, then filter by timestamp
            transientEvents.drop(startIndexInQueue)
        }

        if (eventsList.isEmpty()) return emptyList()

        return eventsList
            .filter { it.timestamp >= threshold }
            .filter { event ->
                if (event is FileEvent && event.path != null) {
                    // Exclusion is checked again at read time, so a path excluded after its event
                    // was queued is still left out.
                    !AiExcludeService.getInstance(project).isFileExcluded(java.nio.file.Path.of(event.path!!))
                } else {
                    true
                }
            }
            .map { it.timestamp to "- $it" }
    }

    /**
     * The transient checkpoint is the counter's value at the time of this call, not the total
     * returned by getHistory.
     */
    fun updateCheckpoint(sessionId: String, latestChangeSetId: Long) {
        // Use total events added as checkpoint for transient events
        lastKnownSessionTotalEvents[sessionId] = totalEventsAdded.get()
        
        // latestChangeSetId == -1 leaves the stored change set checkpoint untouched.
        if (latestChangeSetId != -1L) {
            // If no stored session has this ID, the change set checkpoint is not recorded.
            StoredSessionsInfoStore.getInstance(project).state.sessions.find { it.id == sessionId }?.let {
                it.lastChangeSetId = latestChangeSetId
            }
        }
    }

    companion object {
        /**
         * Five minutes, which is 300000 ms.
         */
        private const val MAX_NEW_THREAD_HISTORY_MS = 5 * 60 * 1000L
        private const val MAX_TRANSIENT_EVENTS = 100
        private const val MAX_DIFF_LINES = 50

        fun getInstance(project: Project): IdeHistoryService = project.service()
    }
}
