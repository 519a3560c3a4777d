/*
 * Merges reference lookups from every provider registered on the model-agnostic lookup extension
 * point into one list. Each call runs all providers concurrently inside a coroutineScope, waits
 * for every result, and concatenates the lists in provider order.
 */
package com.google.studiobot.controller.querybox

import com.google.studiobot.ui.querybox.QueryReference
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Combines multiple [ModelAgnosticReferenceLookupProvider] instances into a single
 * [ReferenceLookupProvider], running them in parallel and merging the results.
 */
class CombinedReferenceLookupProvider : ReferenceLookupProvider {
  companion object {
    val EP_NAME: ExtensionPointName<ModelAgnosticReferenceLookupProvider> =
      ExtensionPointName.create("com.android.sml.modelAgnosticReferenceLookupProvider")
  }

  /**
   * Read once when the instance is constructed, then reused by every lookup.
   */
  val modelAgnosticLookupProviders = EP_NAME.extensionList

  override suspend fun getReferencesByPrefix(
    prefix: String,
    project: Project,
    filter: (QueryReference) -> Boolean,
    maxReferences: Int,
  ): List<QueryReference> =
    coroutineScope {
      // Each provider gets the full maxReferences limit, so the merged list can exceed it. For
      // example, three providers each returning 10 results with a limit of 10 yield 30. If any
      // provider throws, coroutineScope cancels the other lookups and rethrows.
      modelAgnosticLookupProviders.map { provider ->
          async { provider.getReferencesByPrefix(prefix, project, filter, maxReferences) }
        }
        .awaitAll()
        .flatten()
    }
}
