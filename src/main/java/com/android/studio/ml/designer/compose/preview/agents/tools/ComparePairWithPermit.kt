/*
 * Runs one aligned-pair comparison only while it holds a permit from the shared semaphore, so the
 * semaphore's permit count caps how many comparisons run at once.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun VerifyBatchVisualParityTool.Handler.comparePairWithPermit(
  semaphore: Semaphore,
  pair: VerifyBatchVisualParityTool.AlignedPair,
  model: ModelApi,
  generationConfig: GenerationConfig,
) = semaphore.withPermit { comparePair(pair, model, generationConfig) }
