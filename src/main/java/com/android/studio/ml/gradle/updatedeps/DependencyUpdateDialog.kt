package com.android.studio.ml.gradle.updatedeps

import com.intellij.openapi.project.Project
import java.awt.GraphicsEnvironment
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel

/** Lets the user pick the dependency upgrades to apply. */
object DependencyUpdateDialog {
  /**
   * Shows the upgrades of [libraryManager] with a check box each; returns true when the user
   * applies the picked ones. Without a display it answers as if cancelled.
   */
  fun show(project: Project, libraryManager: UpdateDependenciesProcessor.LibraryManager): Boolean {
    if (GraphicsEnvironment.isHeadless()) return false
    val boxes =
      libraryManager.libraries.associateWith { upgrade ->
        JCheckBox(
          "${upgrade.artifact}: ${upgrade.fromVersion} -> ${upgrade.toVersion}",
          upgrade.included,
        )
      }
    val panel =
      JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(JLabel("Pick the dependencies to update in ${project.name}:"))
        boxes.values.forEach(::add)
      }
    val answer =
      JOptionPane.showConfirmDialog(
        null,
        panel,
        "Update Dependencies",
        JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.PLAIN_MESSAGE,
      )
    if (answer != JOptionPane.OK_OPTION) return false
    boxes.forEach { (upgrade, box) -> upgrade.included = box.isSelected }
    return true
  }
}
