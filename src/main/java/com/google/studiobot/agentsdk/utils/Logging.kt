package com.google.studiobot.agentsdk.utils

import com.intellij.openapi.diagnostic.Logger
import kotlin.coroutines.cancellation.CancellationException

/** Runs [block]; a failure is logged and goes no further, except a cancellation. */
inline fun catchAndLog(block: () -> Unit) {
  try {
    block()
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    Logger.getInstance("#com.google.studiobot.agentsdk").warn(e)
  }
}
