package com.google.tools.aiplugin.editor.changereview.session

import com.android.tools.idea.studiobot.FileChange
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** One review of [fileChanges]: the review as generated so far and the state of its fixes. */
class ChangeReviewState(val fileChanges: List<FileChange>) {
  private val _changeReviewData = MutableStateFlow<ChangeReviewData?>(null)
  private val _fixStates = MutableStateFlow<Map<String, FixState>>(emptyMap())

  /** The review; null until the first part of it is generated. */
  var changeReviewData: ChangeReviewData?
    get() = _changeReviewData.value
    set(value) {
      _changeReviewData.value = value
    }

  /** The review, to observe. */
  val changeReviewDataFlow: StateFlow<ChangeReviewData?> = _changeReviewData.asStateFlow()

  /** The titles of the themes whose details are still being generated. */
  @Volatile var inProgressThemes: Set<String> = emptySet()

  @Volatile var generationProgress: ReviewGenerationProgress = ReviewGenerationProgress.NOT_STARTED

  /** The state of each fix suggestion, by suggestion id. */
  val fixStates: StateFlow<Map<String, FixState>> = _fixStates.asStateFlow()

  /** Sets the state of the fix suggestion [id]. */
  fun updateFixState(id: String, state: FixState) = _fixStates.update { it + (id to state) }
}
