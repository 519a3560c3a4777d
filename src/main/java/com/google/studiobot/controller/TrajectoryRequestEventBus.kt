package com.google.studiobot.controller

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filter

/** Carries [TrajectoryRequestEvent]s of a project to the UI controllers they name. */
@Service(Service.Level.PROJECT)
class TrajectoryRequestEventBus {
  // Buffered, so actions can emit from any thread without waiting for the UI.
  private val _requests = MutableSharedFlow<TrajectoryRequestEvent>(extraBufferCapacity = 64)

  /** Every request; a collector gets those emitted after it subscribed. */
  val requests: SharedFlow<TrajectoryRequestEvent> = _requests

  /** The requests to the controller [controllerId]. */
  fun requestsFor(controllerId: String): Flow<TrajectoryRequestEvent> =
    requests.filter { it.controllerId == controllerId }

  /** Sends [request], waiting while the buffer is full. */
  suspend fun emitRequest(request: TrajectoryRequestEvent) {
    _requests.emit(request)
  }

  /** Sends [request] without waiting; false if the buffer is full. */
  fun tryEmitRequest(request: TrajectoryRequestEvent): Boolean = _requests.tryEmit(request)

  companion object {
    /** The bus of [project]. */
    fun getInstance(project: Project): TrajectoryRequestEventBus =
      project.getService(TrajectoryRequestEventBus::class.java)
  }
}
