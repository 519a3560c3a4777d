package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import kotlinx.coroutines.CoroutineScope

/** Coroutine body that opens the inline diff session of the selected [change]. */
internal fun showDiffsForSelectedFilesTask(
  change: AgentChangesDrawerState.AgentChange,
): suspend CoroutineScope.() -> Unit = { change.createInlineDiffSession() }
