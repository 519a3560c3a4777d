/*
 * Stands in for a saved conversation so that the list can show its metadata without reading the
 * whole conversation. The metadata flow follows the initial metadata until a conversation is
 * attached, and then follows that conversation's own flow. Every action method first calls
 * hydrate, which under a mutex loads the conversation from its directory once, or builds a
 * load-failure conversation if loading throws. Listeners added before loading are remembered and
 * attached to the conversation when it arrives, together with proxyListener. A proxy comes from
 * create, for a conversation that is already loaded, or from load, which reads only the metadata.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock

/**
 * A conversation of the list. Its metadata is known from the start; the conversation itself is
 * read from [directory] on first use ([hydrate]), or shows the load failure if that fails.
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal class ConversationProxy private constructor(
  initialMetadata: ConversationMetadata,
  private val directory: Path,
  private val persistedMetadata: PersistedMetadata?,
  private val project: Project,
  private val environment: AgentEnvironment,
  private val scope: CoroutineScope,
  private val clock: Clock,
  private val proxyListener: ConversationListener,
  conversation: Conversation?,
) : Conversation {
  /**
   * Serializes hydrate, so two concurrent callers read the directory once; the second one finds
   * loaded set and skips the load.
   */
  private val loadLock = Mutex()
  /**
   * Remembered so they can be added to a conversation attached later; a copy-on-write list lets
   * attach iterate while another thread adds.
   */
  private val listeners = CopyOnWriteArrayList<ConversationListener>()
  /**
   * Null until attach runs; metadata and state both read it.
   */
  private val loaded = MutableStateFlow<Conversation?>(null)

  override val id: String = initialMetadata.id

  /**
   * Before a conversation is attached this emits initialMetadata, and afterwards it switches to
   * the attached conversation's flow. Eager sharing in scope keeps value current with no
   * collectors, and the first value comes from the conversation when create passes one.
   */
  override val metadata: StateFlow<ConversationMetadata> =
    loaded
      .flatMapLatest { it?.metadata ?: flowOf(initialMetadata) }
      .stateIn(scope, SharingStarted.Eagerly, conversation?.metadata?.value ?: initialMetadata)

  /**
   * Throws IllegalStateException before hydrate, whereas the action methods below load on demand.
   */
  override val state: StateFlow<ConversationState>
    get() = checkNotNull(loaded.value) { "Conversation $id is not loaded" }.state

  /** The loaded conversation, or null before [hydrate]. */
  val conversation: Conversation?
    get() = loaded.value

  init {
    // A conversation passed by create is attached at once, so hydrate never reads it again from
    // its directory.
    conversation?.let(::attach)
  }

  /** Reads the conversation if it is not loaded yet, and returns this proxy. */
  suspend fun hydrate(): ConversationProxy {
    loadLock.withLock {
      // The check sits inside the lock so the load happens only once. A failed load still attaches
      // a ConversationWithLoadFailure, so later calls do not retry it.
      if (loaded.value == null) attach(loadConversation())
    }
    return this
  }

  private suspend fun loadConversation(): Conversation =
    try {
      TopLevelConversation.load(directory, project, environment, scope, clock, persistedMetadata)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Logger.getInstance(ConversationProxy::class.java).warn("Failed to load $directory", e)
      // The create path passes no persisted metadata, so it is read again here; an exception from
      // this read is not caught.
      val metadata = persistedMetadata ?: TopLevelConversation.readMetadata(directory)
      ConversationWithLoadFailure.create(metadata, directory, e.message)
    }

  private fun attach(conversation: Conversation) {
    // Earlier listeners are added before loaded is set, so the conversation reports to them from
    // the moment it becomes visible.
    listeners.forEach(conversation::addListener)
    conversation.addListener(proxyListener)
    loaded.value = conversation
  }

  /**
   * hydrate returns only after something is attached, so the check cannot fail.
   */
  private suspend fun loadedConversation(): Conversation = checkNotNull(hydrate().loaded.value)

  override fun addListener(listener: ConversationListener) {
    listeners.add(listener)
    // Kept in the list as well, so the listener is also attached to a conversation loaded later.
    loaded.value?.addListener(listener)
  }

  override fun removeListener(listener: ConversationListener) {
    listeners.remove(listener)
    loaded.value?.removeListener(listener)
  }

  override suspend fun configureWith(
    model: ModelApi,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
  ) = loadedConversation().configureWith(model, runConfig, generationConfig)

  override suspend fun submitUserQuery(
    text: String,
    blobs: List<Blob>,
    payloads: List<UserQueryStep.UserQueryPayload>,
  ) = loadedConversation().submitUserQuery(text, blobs, payloads)

  override suspend fun stop() = loadedConversation().stop()

  override suspend fun rollback(removeLastUserQuery: Boolean) =
    loadedConversation().rollback(removeLastUserQuery)

  override suspend fun processLastUserQuery(query: String, stepIndex: Int?) =
    loadedConversation().processLastUserQuery(query, stepIndex)

  override suspend fun clear() = loadedConversation().clear()

  override suspend fun getBlobFactory(): BlobFactory? = loadedConversation().getBlobFactory()

  /** Stops the loaded conversation; it is saved unless [save] is false. */
  suspend fun shutdown(save: Boolean) {
    (loaded.value as? TopLevelConversation)?.shutdown(save)
  }

  companion object {
    /** A proxy over the new, loaded [conversation]. */
    fun create(
      conversation: TopLevelConversation,
      scope: CoroutineScope,
      clock: Clock,
      proxyListener: ConversationListener,
    ): ConversationProxy {
      val project = conversation.project
      val environment = conversation.environment
      // The directory is storage/id, the same layout that load reads from.
      val storage = getConversationStorage(project, environment.conversationStoragePathProvider)
      return ConversationProxy(
        conversation.metadata.value,
        storage.resolve(conversation.id),
        null,
        project,
        environment,
        scope,
        clock,
        proxyListener,
        conversation,
      )
    }

    /** A proxy over the conversation saved in [directory]; null if its metadata is unreadable. */
    suspend fun load(
      directory: Path,
      project: Project,
      environment: AgentEnvironment,
      scope: CoroutineScope,
      clock: Clock,
      proxyListener: ConversationListener,
    ): ConversationProxy? {
      // Unreadable metadata makes load return null, which leaves this conversation out of the list
      // instead of throwing.
      val persisted =
        try {
          TopLevelConversation.readMetadata(directory)
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          Logger.getInstance(ConversationProxy::class.java).warn("Unreadable $directory", e)
          return null
        }
      // A conversation that is saved but not loaded is always shown as READY.
      val metadata =
        ConversationMetadata(
          id = persisted.id,
          title = persisted.title,
          status = ConversationStatus.READY,
          timestamps =
            ConversationTimestamps(
              creationTime = persisted.creationTime,
              lastUserQueryTime = persisted.lastUserQueryTime,
              lastModificationTime = persisted.lastModificationTime,
            ),
          modelId = persisted.modelId?.toModelId(),
        )
      // With no conversation passed in, the directory is read on the first hydrate; persisted is
      // handed on so the load and the failure path reuse it.
      return ConversationProxy(
        metadata, directory, persisted, project, environment, scope, clock, proxyListener, null
      )
    }
  }
}
