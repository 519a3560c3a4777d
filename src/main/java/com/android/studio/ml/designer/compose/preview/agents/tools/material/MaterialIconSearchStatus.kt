package com.android.studio.ml.designer.compose.preview.agents.tools.material

/** Where a Material icon search stands. */
enum class MaterialIconSearchStatus {
  SEARCHING,
  FOUND,
  NOT_FOUND,
}
