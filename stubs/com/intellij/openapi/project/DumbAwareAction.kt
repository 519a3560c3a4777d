// Host stand-in: the IDE's DumbAwareAction, an action that runs at any time.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import java.util.function.Supplier
import javax.swing.Icon

/** An [AnAction] that is [DumbAware]. */
abstract class DumbAwareAction(text: String? = null, description: String? = null, icon: Icon? = null) :
  AnAction(text, description, icon), DumbAware {
  /** An action named by [text], read once. */
  constructor(text: Supplier<String>) : this(text.get())
}
