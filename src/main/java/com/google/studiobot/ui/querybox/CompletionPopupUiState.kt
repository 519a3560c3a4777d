package com.google.studiobot.ui.querybox

/** The "@" completion popup: the [items] matching what was typed, [selectedIndex] highlighted. */
data class CompletionPopupUiState(
  val items: List<QueryReference> = emptyList(),
  val selectedIndex: Int = 0,
) {
  /** True when the popup is shown. */
  val isVisible: Boolean
    get() = items.isNotEmpty()
}
