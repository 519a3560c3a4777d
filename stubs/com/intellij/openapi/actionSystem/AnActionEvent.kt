// Host stand-in: the IDE's AnActionEvent, one performance of an action in a data context.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

/** The context and presentation of one action event. */
class AnActionEvent(
  val dataContext: DataContext,
  val presentation: Presentation = Presentation(),
  val place: String = "",
) {
  val project: Project?
    @JvmName("project") get() = getData(CommonDataKeys.PROJECT)

  /** The same as [project], under the name Java callers use. */
  fun getProject(): Project? = project

  fun <T> getData(key: DataKey<T>): T? = key.getData(dataContext)

  fun <T : Any> getRequiredData(key: DataKey<T>): T = getData(key) ?: error("No ${key.name} in the context")

  companion object {
    /** An event in [dataContext] at [place]; [uiKind] and [inputEvent] are not kept. */
    @JvmStatic
    fun createEvent(
      dataContext: DataContext,
      presentation: Presentation?,
      place: String,
      uiKind: ActionUiKind,
      inputEvent: java.awt.event.InputEvent?,
    ): AnActionEvent = AnActionEvent(dataContext, presentation ?: Presentation(), place)
  }
}
