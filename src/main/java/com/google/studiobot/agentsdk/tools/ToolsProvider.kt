package com.google.studiobot.agentsdk.tools

import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import kotlin.reflect.KClass

/** A named group of tools. */
interface ToolSet {
  /** What the set is. */
  val id: ToolSetId

  /** The tools of the set for [project]. */
  fun getTools(project: Project): List<Tool<*>>
}

/** Extension point: offers tool sets to agents. */
interface ToolsProvider {
  /** The set [toolSetId] for [project], or null if this provider does not offer it there. */
  fun getInstance(project: Project, toolSetId: ToolSetId): ToolSet?

  companion object {
    /** The registered providers. */
    val EP_NAME: ExtensionPointName<ToolsProvider> =
      ExtensionPointName.create("com.google.studiobot.agentsdk.toolsProvider")
  }
}

/** The first set [toolSetId] that one of [providers] offers for [project]. */
fun getToolSet(providers: List<ToolsProvider>, project: Project, toolSetId: ToolSetId): ToolSet? =
  providers.firstNotNullOfOrNull { it.getInstance(project, toolSetId) }

/** The tools of all sets that [providers] offer for [project]. */
fun getAllToolSets(providers: List<ToolsProvider>, project: Project): List<Tool<*>> =
  ToolSetId.entries.flatMap { getToolSet(providers, project, it)?.getTools(project).orEmpty() }

/**
 * A [ToolsProvider] whose sets are registered as tool classes (created through their no-argument
 * constructors), each offered where its predicate holds for the project.
 */
abstract class AbstractToolsProvider : ToolsProvider {
  private val registrations = mutableMapOf<ToolSetId, MutableList<Registration>>()

  /** Offers [tools] as the set [id] wherever [predicate] holds. */
  protected fun register(
    id: ToolSetId,
    vararg tools: KClass<out Tool<*>>,
    predicate: (Project) -> Boolean = { true },
  ): Registration =
    Registration(id, tools.toList(), predicate).also {
      registrations.getOrPut(id) { mutableListOf() }.add(it)
    }

  override fun getInstance(project: Project, toolSetId: ToolSetId): ToolSet? =
    registrations[toolSetId]?.firstOrNull { it.predicate(project) }

  /** One registration of a set. */
  inner class Registration(
    override val id: ToolSetId,
    private val toolClasses: List<KClass<out Tool<*>>>,
    internal val predicate: (Project) -> Boolean,
  ) : ToolSet {
    override fun getTools(project: Project): List<Tool<*>> =
      toolClasses.map { it.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance() }

    /** Offers [tools] as the same set where this registration's predicate does not hold. */
    fun `else`(
      vararg tools: KClass<out Tool<*>>,
      predicate: (Project) -> Boolean = { true },
    ): Registration = register(id, *tools, predicate = predicate)
  }
}
