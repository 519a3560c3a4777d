/*
 * Imports an exported conversation bundle from JSON as a new conversation with a fresh id. It
 * checks the format version, then writes blobs, session files, metadata and steps under a new
 * storage directory. It then loads a proxy from that directory, attaches the global listeners,
 * adds it to the conversation map, dispatches Loaded and returns the hydrated proxy. The directory
 * is deleted on every null return and whenever writing throws.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.google.studiobot.agentsdk.agents.AgentConfigurationData
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.tools.getAllToolSets
import java.util.UUID
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively
import kotlinx.coroutines.flow.update

@OptIn(ExperimentalPathApi::class)
internal suspend fun ConversationManagerImpl.importConversationBundle(jsonPayload: String): ConversationProxy? {
  // Any parse failure, or a top level that is not an object, becomes an IllegalArgumentException
  // with a user-facing message.
  val exportData = try {
    JsonParser.parseString(jsonPayload).asJsonObject
  } catch (e: Exception) {
    throw IllegalArgumentException("The provided file is not a valid JSON export.")
  }

  // A missing formatVersion becomes 0, which falls outside 1..2 and is rejected.
  val formatVersion = exportData.get("formatVersion")?.asJsonPrimitive?.asInt ?: 0
  if (formatVersion !in 1..2) {
    throw IllegalArgumentException("This conversation was saved in a version not compatible with the current one.")
  }

  val metadataElement = exportData.get("metadata")
  val stepsElement = exportData.get("steps")
  val blobsElement = exportData.get("blobs")

  val newId = UUID.randomUUID().toString()
  // The directory is created before the try block so that the catch block can delete it.
  val persistenceDir = getConversationStorage(project, environment.conversationStoragePathProvider).resolve(newId)
  persistenceDir.createDirectories()
  try {

  if (metadataElement == null || metadataElement.isJsonNull || stepsElement == null || stepsElement.isJsonNull) {
    persistenceDir.deleteRecursively()
    return null
  }

  // The imported conversation gets a fresh id so it cannot clash with an existing one.
  val metadataJson = metadataElement.asJsonObject
  metadataJson.addProperty("id", newId)

  val extractedBlobsDir = persistenceDir.resolve("blobs")
  // decodeBlobs produces the steps JSON using the blobs directory, also when no blobs are present.
  val finalStepsJson = if (blobsElement != null && !blobsElement.isJsonNull) {
    decodeBlobs(extractedBlobsDir, stepsElement, blobsElement.asJsonArray)
  } else {
    decodeBlobs(extractedBlobsDir, stepsElement, JsonArray())
  }

  val sessionElement = exportData.get("session")
  if (sessionElement != null && !sessionElement.isJsonNull) {
    val sessionDir = persistenceDir.resolve("session")
    // This must be a JSON array; otherwise asJsonArray throws and the catch block removes the
    // partial import.
    decodeDirectory(sessionDir, sessionElement.asJsonArray)
  }

  val agentConfiguration = AgentConfigurations.fromData(
    TopLevelConversation.json.decodeFromString(
      AgentConfigurationData.serializer(),
      metadataJson.get("agentConfiguration").toString()
    )
  )

  val allTools = getAllToolSets(environment.toolsProviders, project)
  
  TopLevelConversation.persistImportedConversation(
    persistenceDir,
    metadataJson.toString(),
    finalStepsJson,
    allTools,
    agentConfiguration
  )
  } catch (e: Exception) {
    // Partially written files are removed before the original exception is rethrown.
    persistenceDir.deleteRecursively()
    throw e
  }

  // Loading runs outside the try block, so a null result is cleaned up here instead.
  val proxy = ConversationProxy.load(
    persistenceDir,
    project,
    environment,
    scope,
    clock,
    proxyListener
  )

  if (proxy == null) {
    persistenceDir.deleteRecursively()
    return null
  }

  // The proxy gets its listeners before it is published in the map and before the Loaded event is
  // dispatched.
  globalListeners.forEach(proxy::addListener)
  conversationMap.update { map -> map + (proxy.id to proxy) }

  dispatch(ConversationManagerEvent.Loaded(proxy))
  return proxy.hydrate()
}
