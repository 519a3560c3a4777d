package com.android.studio.ml.metrics

/** Tells the edit metrics who makes the edits that follow. */
object AiCodeEditingActionListener {
  /** Who made an edit. */
  enum class CodeEditingAction {
    /** The user. */
    USER_EDIT,
    /** The AI, generating code. */
    AI_CODE_GENERATION,
  }

  /** Who makes the edits that follow. */
  @Volatile
  var codeEditingAction: CodeEditingAction = CodeEditingAction.USER_EDIT
    private set

  /** Attributes the edits that follow to [action]. */
  fun setCodeEditingAction(action: CodeEditingAction) {
    codeEditingAction = action
  }
}
