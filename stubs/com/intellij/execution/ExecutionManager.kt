// Host stand-in: the IDE's ExecutionManager; only its topic of run starts and ends.
package com.intellij.execution

import com.intellij.util.messages.Topic

/** Runs run configurations. */
class ExecutionManager private constructor() {
  companion object {
    /** Published to on a project's message bus when a run starts or ends. */
    @JvmField
    val EXECUTION_TOPIC: Topic<ExecutionListener> = Topic("execution", ExecutionListener::class.java)
  }
}
