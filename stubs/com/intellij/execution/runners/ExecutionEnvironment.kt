// Host stand-in: the IDE's ExecutionEnvironment, what one run runs.
package com.intellij.execution.runners

import com.intellij.execution.configurations.RunProfile

/** One run of [runProfile]. */
class ExecutionEnvironment(val runProfile: RunProfile)
