// Host stand-in: the IDE's `application` shortcut, the running Application.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

/** The running application. */
val application: Application
  get() = ApplicationManager.getApplication()
