package com.google.studiobot.ui

/** A question a waiting tool call puts to the user. */
sealed interface UserRequestUiState {
  /** The call asks for permission; [history] says whether it is the one pending approval. */
  data class PermissionRequestUiState(val history: PermissionsApprovalUiState) : UserRequestUiState

  /** The agent asks [question]; the answer, the picked [options], goes to [submitRequest]. */
  data class AskUserUiState(
    val question: String,
    val questionType: UiStateQuestionType,
    val options: List<String>,
    val submitRequest: (List<String>) -> Unit,
  ) : UserRequestUiState {
    /** How many options may be picked. */
    enum class UiStateQuestionType {
      SINGLE_CHOICE,
      MULTIPLE_CHOICE,
    }
  }
}
