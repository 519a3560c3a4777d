// Host stand-in: the IDE's ProcessCanceledException, thrown when an operation is cancelled.
package com.intellij.openapi.progress

import java.util.concurrent.CancellationException

/** The operation was cancelled. */
class ProcessCanceledException : CancellationException()
