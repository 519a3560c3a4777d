/*
 * Checks shouldRetryGenerateContent against a retry table in which UNAVAILABLE allows two retries
 * starting at 1 ms. The listed status is retried below its limit, and each wait it reports
 * doubles. Unlisted statuses and exceptions that carry no status are refused.
 */
package com.google.studiobot.datamodel.agents

import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RetryTest {
  @Test
  fun `transient failures are retried with doubling backoff up to their limit, others never`() {
    val config =
      RunConfig(retryConfig = mapOf(Status.UNAVAILABLE to RetryConfig(2, 1.milliseconds)))
    val waits = mutableListOf<Duration>()
    fun retry(cause: Throwable, attempt: Long) =
      runBlocking { shouldRetryGenerateContent(config, cause, attempt) { waits += it } }
    val unavailable = StatusRuntimeException(Status.UNAVAILABLE)

    // Attempts 0 and 1 are below the limit of 2 and are retried. Attempt 2 reaches the limit and
    // is refused.
    assertEquals(listOf(true, true, false), (0L..2L).map { retry(unavailable, it) })
    // Only the two retried attempts waited: 1 ms, then doubled to 2 ms.
    assertEquals(listOf(1.milliseconds, 2.milliseconds), waits)
    assertEquals(false, retry(StatusRuntimeException(Status.INVALID_ARGUMENT), 0))
    assertEquals(false, retry(IllegalStateException("boom"), 0))
  }
}
