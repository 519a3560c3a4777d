package com.android.studio.ml.ui.buildsystem

import com.android.studio.ml.bot.agents.tools.build.Status

/** What the build card shows of one build: its [status] and the lines of its console output. */
data class BuildOutputState(val status: Status, val consoleState: List<String>)
