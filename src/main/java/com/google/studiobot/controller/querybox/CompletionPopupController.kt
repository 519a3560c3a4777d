package com.google.studiobot.controller.querybox

import com.google.studiobot.ui.querybox.CompletionPopupUiState
import com.google.studiobot.ui.querybox.QueryReference
import com.intellij.openapi.project.Project
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The "@" completion of the query box: looks up references by the typed prefix. */
class CompletionPopupController(
  private val project: Project,
  private val scope: CoroutineScope,
  private val edtDispatcher: CoroutineContext,
  private val defaultDispatcher: CoroutineDispatcher,
  private val lookupProvider: ReferenceLookupProvider = CombinedReferenceLookupProvider(),
) {
  private val _uiState = MutableStateFlow(CompletionPopupUiState())
  private var lookupJob: Job? = null

  /** The popup's items and highlight; no items hides it. */
  val uiState: StateFlow<CompletionPopupUiState> = _uiState.asStateFlow()

  /** Where the "@" of the completed token starts in the query, or -1 without a popup. */
  var tokenStart: Int = -1
    private set

  /** Looks up the items for the [prefix] typed after the "@" at [start]. */
  fun lookUp(prefix: String, start: Int) {
    tokenStart = start
    lookupJob?.cancel()
    lookupJob =
      scope.launch(defaultDispatcher) {
        val items = lookupProvider.getReferencesByPrefix(prefix, project, { true }, MAX_ITEMS)
        withContext(edtDispatcher) {
          _uiState.value = CompletionPopupUiState(items.take(MAX_ITEMS))
        }
      }
  }

  /** Moves the highlight by [delta], wrapping around. */
  fun moveSelection(delta: Int) {
    val state = _uiState.value
    if (state.items.isEmpty()) return
    val index = Math.floorMod(state.selectedIndex + delta, state.items.size)
    _uiState.value = state.copy(selectedIndex = index)
  }

  /** Highlights the item at [index]. */
  fun select(index: Int) {
    val state = _uiState.value
    if (index in state.items.indices) _uiState.value = state.copy(selectedIndex = index)
  }

  /** The highlighted item, or null without a popup. */
  fun selectedItem(): QueryReference? = _uiState.value.let { it.items.getOrNull(it.selectedIndex) }

  /** Closes the popup. */
  fun reset() {
    lookupJob?.cancel()
    tokenStart = -1
    _uiState.value = CompletionPopupUiState()
  }

  private companion object {
    const val MAX_ITEMS = 20
  }
}
