// Host stand-in: the IDE's plugin loader. Reads META-INF/plugin.xml from the classpath and makes the
// services, extensions, actions and tool windows it registers.
package com.intellij.host

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** What plugin.xml registers, and the reflection that makes it. */
object PluginRegistry {
  /** One registered extension: its tag's attributes. */
  class Extension(val attributes: Map<String, String>) {
    val implementation: String?
      get() =
        attributes["implementation"] ?: attributes["implementationClass"] ?: attributes["instance"]
          ?: attributes["factoryClass"] ?: attributes["provider"] ?: attributes["class"]
  }

  private val appServices = mutableMapOf<String, String>()
  private val projectServices = mutableMapOf<String, String>()
  private val extensionPoints = mutableSetOf<String>()
  private val registered = mutableMapOf<String, MutableList<Extension>>()
  private val made = ConcurrentHashMap<String, List<Any>>()

  /** Actions by id: implementation class names. */
  val actions = linkedMapOf<String, String>()

  /** The first keystroke of each action's first keyboard shortcut, by action id. */
  val shortcuts = linkedMapOf<String, String>()

  init {
    PluginRegistry::class.java.classLoader.getResources("META-INF/plugin.xml").toList().forEach { url ->
      url.openStream().use { read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement) }
    }
  }

  private fun Element.children(): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()

  private fun Element.attrs(): Map<String, String> =
    (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue }

  private fun read(root: Element) {
    val pluginId = root.children().firstOrNull { it.tagName == "id" }?.textContent?.trim().orEmpty()
    for (section in root.children()) {
      when (section.tagName) {
        "extensionPoints" ->
          section.children().forEach {
            extensionPoints += it.getAttribute("qualifiedName").ifEmpty { "$pluginId.${it.getAttribute("name")}" }
          }
        "extensions" -> {
          val ns = section.getAttribute("defaultExtensionNs").ifEmpty { "com.intellij" }
          for (ext in section.children()) {
            val a = ext.attrs()
            when ("$ns.${ext.tagName}") {
              "com.intellij.applicationService" ->
                appServices[a["serviceInterface"] ?: a.getValue("serviceImplementation")] =
                  a.getValue("serviceImplementation")
              "com.intellij.projectService" ->
                projectServices[a["serviceInterface"] ?: a.getValue("serviceImplementation")] =
                  a.getValue("serviceImplementation")
              else -> registered.getOrPut("$ns.${ext.tagName}") { mutableListOf() } += Extension(a)
            }
          }
        }
        "actions" -> readActions(section)
      }
    }
  }

  private fun readActions(element: Element) {
    for (child in element.children()) {
      if (child.tagName == "action") {
        actions[child.getAttribute("id")] = child.getAttribute("class")
        child.children().firstOrNull { it.tagName == "keyboard-shortcut" }?.let {
          shortcuts[child.getAttribute("id")] = it.getAttribute("first-keystroke")
        }
      }
      if (child.tagName == "group") readActions(child)
    }
  }

  /** The implementation registered for the service [name] at [level]. */
  fun serviceImplementation(level: Service.Level, name: String): String? =
    (if (level == Service.Level.APP) appServices else projectServices)[name]

  fun hasExtensionPoint(name: String): Boolean = name in extensionPoints || name in registered

  /** The registered extensions of [epName] as declared (attributes). */
  fun registrations(epName: String): List<Extension> = registered[epName].orEmpty()

  /** The extensions of [epName], made once each; one that fails to load is logged and skipped. */
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> extensions(epName: String): List<T> =
    made.computeIfAbsent(epName) {
      registrations(epName).mapNotNull { it.implementation }.mapNotNull { name ->
        loadClass(name)?.let { instantiate(it, emptyList()) }
      }
    } as List<T>

  /** The class [name], or null (logged) when it is not on the classpath. */
  fun loadClass(name: String): Class<*>? =
    try {
      Class.forName(name)
    } catch (e: ClassNotFoundException) {
      Logger.getInstance(PluginRegistry::class.java).warn("plugin.xml names $name, which is not in the build")
      null
    }

  /**
   * Makes [cls]: a Kotlin object gives its instance; otherwise the first constructor whose
   * parameters can all be taken from [args] (by type) is called.
   */
  fun instantiate(cls: Class<*>, args: List<Any>): Any {
    runCatching { cls.getField("INSTANCE").get(null) }.getOrNull()?.let { return it }
    val constructors = cls.declaredConstructors.sortedByDescending { it.parameterCount }
    for (c in constructors) {
      val values = c.parameterTypes.map { type -> args.firstOrNull { type.isInstance(it) } ?: continue }
      if (values.size != c.parameterCount) continue
      c.isAccessible = true
      return c.newInstance(*values.toTypedArray())
    }
    error("No constructor of ${cls.name} takes ${args.map { it::class.simpleName }}")
  }
}
