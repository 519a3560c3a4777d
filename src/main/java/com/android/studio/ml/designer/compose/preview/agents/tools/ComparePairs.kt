/*
 * Compares every aligned pair concurrently, with one async child per pair, while the shared
 * semaphore limits how many of them run at the same time.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

internal suspend fun VerifyBatchVisualParityTool.Handler.comparePairs(
  alignedPairs: List<VerifyBatchVisualParityTool.AlignedPair>,
  semaphore: Semaphore,
  model: ModelApi,
  generationConfig: GenerationConfig,
) = coroutineScope {
  // Results come back in the order of alignedPairs; if any comparison fails, coroutineScope
  // cancels the others and rethrows.
  alignedPairs
    .map { pair -> async { comparePairWithPermit(semaphore, pair, model, generationConfig) } }
    .awaitAll()
}
