package com.google.studiobot.datamodel.agents

import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay

/**
 * Limits of one agent run: at most [maxLlmCalls] model calls, at most [maxTotalRetries] retried
 * model calls over the whole run (null: no total limit), and per failure status the retries
 * allowed for one call ([retryConfig]).
 */
data class RunConfig(
  val maxLlmCalls: Int = 100,
  val maxTotalRetries: Int? = 10,
  val retryConfig: Map<Status, RetryConfig> = defaultRetryConfig,
)

/** Up to [maxRetries] retries of one call, waiting [initialBackoff] doubled on each retry. */
data class RetryConfig(val maxRetries: Int, val initialBackoff: Duration = 2.seconds)

/** Retries for the transient failures of a model call. */
val defaultRetryConfig: Map<Status, RetryConfig> =
  mapOf(
    Status.RESOURCE_EXHAUSTED to RetryConfig(3),
    Status.UNAVAILABLE to RetryConfig(3),
    Status.DEADLINE_EXCEEDED to RetryConfig(2),
  )

/**
 * Decides whether a model call that failed with [cause] on retry [attempt] (0 for the first
 * failure) is retried. If so, [onWait] is told the backoff, which is then waited out.
 */
suspend fun shouldRetryGenerateContent(
  runConfig: RunConfig,
  cause: Throwable,
  attempt: Long,
  onWait: (Duration) -> Unit,
): Boolean {
  val status = (cause as? StatusRuntimeException)?.status ?: return false
  val retry = runConfig.retryConfig[status] ?: return false
  if (attempt >= retry.maxRetries) return false
  val timeout = retry.initialBackoff * (1 shl attempt.toInt().coerceAtMost(10))
  onWait(timeout)
  delay(timeout)
  return true
}
