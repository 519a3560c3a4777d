// Host stand-in: the IDE's PropertiesComponent, named values of the application or a project kept
// in a properties file (the config folder, or the project's .idea folder).
package com.intellij.ide.util

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

/** Named string values, written through to [file] on every change. */
class PropertiesComponent private constructor(private val file: Path) {
  private val properties =
    Properties().apply { if (Files.exists(file)) Files.newBufferedReader(file).use { load(it) } }

  fun getValue(name: String): String? = properties.getProperty(name)

  fun getValue(name: String, defaultValue: String): String = getValue(name) ?: defaultValue

  fun getBoolean(name: String, defaultValue: Boolean = false): Boolean =
    getValue(name)?.toBoolean() ?: defaultValue

  fun isTrueValue(name: String): Boolean = getBoolean(name)

  fun isValueSet(name: String): Boolean = getValue(name) != null

  fun setValue(name: String, value: String?) {
    if (value == null) unsetValue(name) else update { properties.setProperty(name, value) }
  }

  fun setValue(name: String, value: Boolean) = setValue(name, value.toString())

  fun unsetValue(name: String) = update { properties.remove(name) }

  private fun update(change: () -> Unit) =
    synchronized(properties) {
      change()
      Files.createDirectories(file.parent)
      Files.newBufferedWriter(file).use { properties.store(it, null) }
    }

  companion object {
    private val instances = ConcurrentHashMap<Path, PropertiesComponent>()

    private fun of(file: Path) =
      instances.computeIfAbsent(file.toAbsolutePath()) { PropertiesComponent(it) }

    /** The application's values, in the config folder. */
    @JvmStatic
    fun getInstance(): PropertiesComponent =
      of(PathManager.getConfigDir().resolve("options/properties.properties"))

    /** The values of [project], in its .idea folder. */
    @JvmStatic
    fun getInstance(project: Project): PropertiesComponent =
      of(Path.of(project.basePath ?: ".").resolve(".idea/properties.properties"))
  }
}
