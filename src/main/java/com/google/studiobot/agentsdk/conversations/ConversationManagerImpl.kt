/*
 * Keeps a project's list of conversations. Construction starts a load on an IO coroutine: it
 * creates the storage folder, locks its .lock file, wraps each saved conversation folder in a
 * proxy, merges the proxies into conversationMap, and then tells the extension listeners. The
 * internal status drives conversationsState. A load may start only from Created or Locked, and
 * dispose sets Closed. Detached conversations never enter the map.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.ContextSource
import com.google.studiobot.agentsdk.conversations.importConversationBundle as importBundle
import com.google.studiobot.agentsdk.skills.SkillRegistry
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.streams.toList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock

/**
 * The [ConversationManager] of [project]: reads the saved conversations at start, keeps them in
 * [conversationMap] and tells the registered [ConversationManagerListener]s of changes. The
 * storage folder is locked while the project is open, so a second IDE on it sees Locked.
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal class ConversationManagerImpl(
  internal val project: Project,
  internal val scope: CoroutineScope,
) : ConversationManager, Disposable {
  /**
   * Handed to every proxy and conversation this manager makes.
   */
  internal val clock: Clock = Clock.System

  internal val environment: AgentEnvironment by lazy {
    AgentEnvironmentImpl.getProductionEnvironment(project)
  }

  internal val conversationMap = MutableStateFlow<Map<String, ConversationProxy>>(emptyMap())

  /** Listeners given to every conversation of the list. */
  internal val globalListeners = CopyOnWriteArrayList<ConversationListener>()

  /** Given to every conversation: logs the queries that end in an error. */
  internal val proxyListener =
    object : ConversationListener {
      override fun onUserQueryFinished(event: ConversationEvent.UserQueryFinished) {
        event.error?.let { LOG.warn("A query of conversation ${event.conversationId} failed", it) }
      }
    }

  private val status = MutableStateFlow(InternalStatus.Created)
  private var storageLock: FileLock? = null

  /**
   * Each status change switches to the flow that emitStatusState returns for it and cancels the
   * previous one. Eagerly starts collecting in scope at once, so value stays current even with no
   * subscriber.
   */
  override val conversationsState: StateFlow<ConversationsState> =
    status
      .flatMapLatest { emitStatusState(it) }
      .stateIn(scope, SharingStarted.Eagerly, ConversationsState.Created)

  /** The states of the manager; Loaded lists the conversations. */
  enum class InternalStatus {
    Created,
    Loading,
    Loaded,
    Closed,
    Locked,
  }

  init {
    retryLoad()
  }

  private val storage: Path
    get() = getConversationStorage(project, environment.conversationStoragePathProvider)

  override fun retryLoad() {
    // A call during Loading does not start a second load. Once the status is Loaded or Closed, a
    // load never runs again.
    if (status.value != InternalStatus.Created && status.value != InternalStatus.Locked) return
    status.value = InternalStatus.Loading
    scope.launch(Dispatchers.IO) {
      status.value =
        try {
          load()
        } catch (e: Exception) {
          LOG.warn("Failed to load the conversations of ${project.name}", e)
          // Any load failure, not only a lock held elsewhere, ends in Locked, so a later retryLoad
          // can try again.
          InternalStatus.Locked
        }
    }
  }

  private suspend fun load(): InternalStatus {
    Files.createDirectories(storage)
    // Without the lock nothing is read.
    if (!lockStorage()) return InternalStatus.Locked
    // Only subfolders holding a regular metadata.json file count as conversations.
    val directories =
      Files.list(storage).use { dirs ->
        dirs.filter { Files.isRegularFile(it.resolve("metadata.json")) }.toList()
      }
    // Folders for which ConversationProxy.load returns null are skipped, and the rest are sorted
    // newest modification first.
    val proxies =
      directories
        .mapNotNull { dir ->
          ConversationProxy.load(dir, project, environment, scope, clock, proxyListener)
        }
        .sortedByDescending { it.metadata.value.timestamps.lastModificationTime }
    proxies.forEach { proxy -> globalListeners.forEach(proxy::addListener) }
    // Conversations created while the saved ones were read stay in the list.
    conversationMap.update { proxies.associateBy { it.id } + it }
    proxies.forEach { dispatch(ConversationManagerEvent.Loaded(it)) }
    return InternalStatus.Loaded
  }

  private fun lockStorage(): Boolean {
    if (storageLock?.isValid == true) return true
    val lockFile = storage.resolve(".lock")
    val channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
    storageLock =
      try {
        // tryLock gives null when another process holds the lock. It throws
        // OverlappingFileLockException when this JVM already holds it, and both cases count as
        // failure.
        channel.tryLock()
      } catch (e: OverlappingFileLockException) {
        null
      }
    // The channel stays open only while it backs the lock, because closing it releases the lock.
    if (storageLock == null) channel.close()
    return storageLock != null
  }

  override fun createConversation(agentConfiguration: AgentConfiguration): Conversation {
    val conversation =
      TopLevelConversation(
        agentConfiguration,
        null,
        project,
        environmentOf(agentConfiguration),
        scope,
        clock = clock,
      )
    val proxy = ConversationProxy.create(conversation, scope, clock, proxyListener)
    globalListeners.forEach(proxy::addListener)
    // The proxy gets the global listeners and joins the map before Created is dispatched, so a
    // listener can look it up by id.
    conversationMap.update { it + (proxy.id to proxy) }
    dispatch(ConversationManagerEvent.Created(proxy))
    return proxy
  }

  /**
   * A detached conversation gets no proxy, no listeners, no map entry and no event, and it lives
   * in the caller's scope.
   */
  override fun createDetachedConversation(
    agentConfig: AgentConfiguration,
    parentCoroutineScope: CoroutineScope,
  ): DetachedConversation =
    TopLevelConversation(
      agentConfig,
      null,
      project,
      environmentOf(agentConfig),
      parentCoroutineScope,
      detached = true,
      clock = clock,
    )

  /** The environment of an agent of [configuration]: its skills and the context it may get. */
  private fun environmentOf(configuration: AgentConfiguration): AgentEnvironment {
    // An environment of another type is returned unchanged, so the configuration's skills and
    // context sources are not applied.
    val impl = environment as? AgentEnvironmentImpl ?: return environment
    val sources = configuration.contextSources
    if (configuration.skills == null && sources == null) return environment
    // Non-null skills replace the registry with one that returns exactly that list. Each provider
    // list survives only if its source is listed. For example, [AGENTS_MD] empties
    // projectStructureContextProviders and keeps agentsMdFileProviders, and an empty list empties
    // both.
    return impl.copy(
      skillRegistry =
        configuration.skills?.let { skills ->
          object : SkillRegistry {
            override suspend fun getSkills() = skills
          }
        } ?: impl.skillRegistry,
      projectStructureContextProviders =
        impl.projectStructureContextProviders.takeIf {
          sources == null || ContextSource.PROJECT_STRUCTURE in sources
        }.orEmpty(),
      agentsMdFileProviders =
        impl.agentsMdFileProviders.takeIf { sources == null || ContextSource.AGENTS_MD in sources }
          .orEmpty(),
    )
  }

  override suspend fun getConversation(id: String): Conversation? =
    conversationMap.value[id]?.hydrate()

  @OptIn(ExperimentalPathApi::class)
  override suspend fun deleteConversation(id: String) {
    // An unknown id returns with no event.
    val proxy = conversationMap.value[id] ?: return
    // The proxy leaves the map first, so getConversation stops finding it. It is then shut down
    // without saving, because its folder is deleted next, and Deleted is dispatched last.
    conversationMap.update { it - id }
    proxy.shutdown(save = false)
    withContext(Dispatchers.IO) { storage.resolve(id).deleteRecursively() }
    dispatch(ConversationManagerEvent.Deleted(proxy))
  }

  override suspend fun saveConversationBundle(conversation: Conversation): String {
    // A proxy is hydrated to reach the conversation it wraps, and any other conversation is used
    // as given. Only a TopLevelConversation can be exported.
    val loaded = (conversation as? ConversationProxy)?.hydrate()?.conversation ?: conversation
    val topLevel =
      loaded as? TopLevelConversation
        ?: throw IllegalArgumentException("The conversation ${conversation.id} cannot be saved")
    val (metadataJson, stepsJson) = topLevel.exportMetadataAndSteps
    return withContext(Dispatchers.IO) {
      // Blob locations in the steps become bare file names, and the blob files go into blobs in
      // Base64.
      val (steps, blobs) = encodeBlobs(JsonParser.parseString(stepsJson))
      JsonObject()
        .apply {
          addProperty("formatVersion", TopLevelConversation.CURRENT_PERSISTENCE_VERSION)
          add("metadata", JsonParser.parseString(metadataJson))
          add("steps", steps)
          add("blobs", blobs)
          // When storage/<id>/session does not exist, this array is empty.
          add("session", encodeDirectory(storage.resolve(conversation.id).resolve("session")))
        }
        .toString()
    }
  }

  /**
   * The alias calls the top-level function, because an unqualified name here would resolve to this
   * member and call itself.
   */
  override suspend fun importConversationBundle(json: String): Conversation? = importBundle(json)

  /** Tells the registered listeners of [event]. */
  internal fun dispatch(event: ConversationManagerEvent) {
    for (listener in ConversationManagerListener.EP_NAME.extensionList) {
      when (event) {
        is ConversationManagerEvent.Created -> listener.onConversationCreated(event.conversation)
        is ConversationManagerEvent.Loaded -> listener.onConversationLoaded(event.conversation)
        is ConversationManagerEvent.Deleted -> listener.onConversationDeleted(event.conversation)
      }
    }
  }

  /** Saves and stops every loaded conversation, then releases the storage. */
  override fun dispose() {
    // Closed is set first, so retryLoad can no longer start a load.
    status.value = InternalStatus.Closed
    // Blocks the disposing thread until every conversation in the map is saved and shut down.
    runBlocking { conversationMap.value.values.forEach { it.shutdown(save = true) } }
    // Closing the channel releases the file lock, so another IDE can then load the folder.
    storageLock?.channel()?.close()
  }

  private companion object {
    val LOG: Logger = Logger.getInstance(ConversationManagerImpl::class.java)
  }
}
