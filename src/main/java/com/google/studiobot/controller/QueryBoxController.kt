package com.google.studiobot.controller

import com.google.studiobot.controller.querybox.QueryBoxControllerImpl
import com.google.studiobot.ui.querybox.QueryBoxUiState
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresEdt
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** The query box of the trajectory UI: what it shows, and code references added from editors. */
interface QueryBoxController : com.google.studiobot.controller.querybox.QueryBoxController {
  /** What the query box shows. */
  val queryBoxUiState: StateFlow<QueryBoxUiState>

  /** Adds a reference to the code [reference] selects in an editor. */
  @RequiresEdt fun addCodeReference(reference: CodeEditorReference)

  companion object {
    /** A query box of [project] for the conversation [activeConversationID] names. */
    fun create(
      project: Project,
      coroutineScope: CoroutineScope,
      activeConversationID: Flow<String?>,
      edtDispatcher: CoroutineContext,
      defaultDispatcher: CoroutineDispatcher,
    ): QueryBoxController =
      QueryBoxControllerImpl(
        project,
        coroutineScope,
        activeConversationID,
        edtDispatcher,
        defaultDispatcher,
      )
  }
}
