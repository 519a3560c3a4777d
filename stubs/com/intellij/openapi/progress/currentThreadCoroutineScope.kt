// Host stand-in: the IDE's currentThreadCoroutineScope, the scope an action's work may launch in.
package com.intellij.openapi.progress

import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.CoroutineScope

/** The scope of the current action; here the application's scope. */
fun currentThreadCoroutineScope(): CoroutineScope = ApplicationManager.getApplication().coroutineScope
