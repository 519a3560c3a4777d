// Host stand-in: the IDE's ShowSettingsUtil, showing a settings page in a modal dialog with the
// pages plugin.xml registers under it (parentId, at any depth) as tabs.
package com.intellij.openapi.options

import com.intellij.host.PluginRegistry
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.GraphicsEnvironment
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.JTabbedPane

/** Opens settings pages. */
class ShowSettingsUtil private constructor() {
  /**
   * Makes the page [configurableClass], lets [additionalConfiguration] prepare it and shows it in a
   * modal dialog; OK and Apply apply the edits of every page shown. Without a display nothing is
   * shown.
   */
  fun <T : Configurable> showSettingsDialog(
    project: Project?,
    configurableClass: Class<T>,
    additionalConfiguration: (T) -> Unit = {},
  ) {
    if (GraphicsEnvironment.isHeadless()) {
      Logger.getInstance(ShowSettingsUtil::class.java).info("No display: ${configurableClass.name}")
      return
    }
    val args = listOfNotNull<Any>(project)
    val page = configurableClass.cast(PluginRegistry.instantiate(configurableClass, args))
    additionalConfiguration(page)
    val registrations = CONFIGURABLE_EPS.flatMap { PluginRegistry.registrations(it) }
    // The pages under the page [id], and the pages under those.
    fun under(id: String): List<String> =
      registrations.filter { it.attributes["parentId"] == id }
        .flatMap { listOfNotNull(it.implementation) + it.attributes["id"]?.let(::under).orEmpty() }
    val children =
      (page as? SearchableConfigurable)?.getId()?.let(::under).orEmpty()
        .map { PluginRegistry.instantiate(Class.forName(it), args) as Configurable }
    val pages = listOf(page) + children
    val components = pages.map { it.createComponent() }
    val content =
      components.singleOrNull()
        ?: JTabbedPane().apply {
          pages.zip(components).forEach { (p, c) -> addTab(p.getDisplayName(), c) }
        }
    val dialog = JDialog(null as java.awt.Frame?, page.getDisplayName(), true)
    fun applyAll() = pages.filter { it.isModified() }.forEach { it.apply() }
    val buttons =
      JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
        add(JButton("OK").apply { addActionListener { applyAll(); dialog.dispose() } })
        add(JButton("Cancel").apply { addActionListener { dialog.dispose() } })
        add(JButton("Apply").apply { addActionListener { applyAll() } })
      }
    dialog.contentPane.add(content, BorderLayout.CENTER)
    dialog.contentPane.add(buttons, BorderLayout.SOUTH)
    dialog.setSize(800, 600)
    dialog.setLocationRelativeTo(null)
    dialog.isVisible = true
    pages.forEach { it.disposeUIResources() }
  }

  /** Shows the registered page whose displayName or id is [nameToSelect]; none, nothing. */
  fun showSettingsDialog(project: Project?, nameToSelect: String) {
    val registration =
      CONFIGURABLE_EPS.flatMap { PluginRegistry.registrations(it) }
        .firstOrNull { nameToSelect in listOf(it.attributes["displayName"], it.attributes["id"]) }
        ?: return Logger.getInstance(ShowSettingsUtil::class.java).info("No page $nameToSelect")
    @Suppress("UNCHECKED_CAST")
    showSettingsDialog(project, Class.forName(registration.implementation!!) as Class<Configurable>)
  }

  companion object {
    private val CONFIGURABLE_EPS =
      listOf("com.intellij.applicationConfigurable", "com.intellij.projectConfigurable")
    private val instance = ShowSettingsUtil()

    @JvmStatic fun getInstance(): ShowSettingsUtil = instance
  }
}
