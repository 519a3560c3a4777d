package com.google.studiobot.controller.querybox

import com.google.studiobot.ui.querybox.QueryReference
import com.intellij.openapi.project.Project

/** Finds the items the user can reference with "@" in the query box. */
interface ReferenceLookupProvider {
  /** Up to [maxReferences] items of [project] whose name starts with [prefix] and pass [filter]. */
  suspend fun getReferencesByPrefix(
    prefix: String,
    project: Project,
    filter: (QueryReference) -> Boolean,
    maxReferences: Int,
  ): List<QueryReference>
}
