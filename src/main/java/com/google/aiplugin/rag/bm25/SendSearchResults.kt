/*
 * Sends each BM25 result into the channel paired with its list position, preserving rank for
 * consumers.
 */
package com.google.aiplugin.rag.bm25

import com.google.aiplugin.rag.processing.Bm25SearchResult
import kotlinx.coroutines.channels.Channel

private suspend fun sendSearchResults(
  results: List<Bm25SearchResult>,
  rawChannel: Channel<Pair<Int, Bm25SearchResult>>
) {
  // Send suspends while the channel is full, and the channel is left open for the caller to close.
  results.forEachIndexed { index, result -> rawChannel.send(index to result) }
}
