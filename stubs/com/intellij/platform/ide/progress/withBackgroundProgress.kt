// Host stand-in: the IDE's withBackgroundProgress; this host shows the title on standard error.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** Runs [action] while a background progress titled [title] shows. */
suspend fun <T> withBackgroundProgress(
  project: Project,
  title: String,
  cancellable: Boolean,
  action: suspend CoroutineScope.() -> T,
): T {
  System.err.println("[progress] $title")
  return coroutineScope(action)
}
