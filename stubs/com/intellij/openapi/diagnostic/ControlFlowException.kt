// Host stand-in: the IDE's ControlFlowException marker, for exceptions that are not errors.
package com.intellij.openapi.diagnostic

/** Marks exceptions used for control flow; they are rethrown, never logged. */
interface ControlFlowException
