package com.android.studio.ml.bot.ui.compose.timeline.querybox

import com.google.studiobot.controller.querybox.QueryBoxControllerImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresEdt
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/** The query box of the first chat UI and of quick edit. */
interface QueryBoxController : com.google.studiobot.controller.querybox.QueryBoxController {
  /**
   * Hands the current query over to a run started by [owner]: the completion popup closes. With
   * [blockingThisQueryExecution] the text field is reset too, as the query then belongs to the run;
   * otherwise the text stays for [owner] to clear.
   */
  @RequiresEdt fun submitQueryOnEdt(owner: Disposable, blockingThisQueryExecution: Boolean)

  companion object {
    /** A query box of [project] for the conversation [conversationUUID] names. */
    fun create(
      project: Project,
      scope: CoroutineScope,
      conversationUUID: Flow<String?>,
      edtDispatcher: CoroutineContext,
      defaultDispatcher: CoroutineDispatcher,
    ): QueryBoxController =
      QueryBoxControllerImpl(project, scope, conversationUUID, edtDispatcher, defaultDispatcher)
  }
}
