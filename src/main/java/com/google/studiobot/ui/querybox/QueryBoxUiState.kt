package com.google.studiobot.ui.querybox

/**
 * What the query box shows: the editable [queryBoxState], the [completionPopupState], and the
 * [transferableTarget] that takes drops and pastes.
 */
data class QueryBoxUiState(
  val queryBoxState: QueryBoxState,
  val completionPopupState: CompletionPopupUiState = CompletionPopupUiState(),
  val transferableTarget: QueryBoxTransferableTarget? = null,
)
