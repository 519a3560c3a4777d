// Host stand-in: the IDE's mapStateIn, a StateFlow mapped into another StateFlow.
package com.intellij.platform.util.coroutines.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** Maps this state with [transform], kept current in [scope] and starting from the mapped value. */
fun <T, R> StateFlow<T>.mapStateIn(
  scope: CoroutineScope,
  started: SharingStarted = SharingStarted.Eagerly,
  transform: (T) -> R,
): StateFlow<R> = map(transform).stateIn(scope, started, transform(value))
