package com.android.studio.ml.enterprise

import androidx.compose.ui.Modifier
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.tools.adtui.compose.StudioComposePanel
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.awt.BorderLayout
import java.awt.GraphicsEnvironment
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JRadioButton

/**
 * The assistant's settings page: the account section holds the sign-in and onboarding flow of
 * [project], the consent section sets how project context is shared.
 */
internal class StudioBotSettingsConfigurable(private val project: Project? = null) :
  SearchableConfigurable {
  private val buttons = mutableMapOf<ContextSharingMode, JRadioButton>()

  /** The section where the user consents to context sharing. */
  object ConsentSection {
    const val ID = "studiobot.settings.consent"
  }

  override fun createComponent(): JComponent {
    val group = ButtonGroup()
    val consent = JPanel().apply {
      layout = BoxLayout(this, BoxLayout.Y_AXIS)
      val title = GiasEnterpriseBundle.message("sml.studiobot.settings.consent.title")
      border = BorderFactory.createTitledBorder(title)
      ContextSharingMode.entries.forEach { mode ->
        val button =
          JRadioButton(GiasEnterpriseBundle.message("sml.studiobot.settings.consent.$mode"))
        buttons[mode] = button
        group.add(button)
        add(button)
      }
      reset()
    }
    val account =
      (project ?: ProjectManager.getInstance().openProjects.firstOrNull())?.let {
        StudioComposePanel { GeminiUserInfoProvider.current().LoginPage(it, Modifier) }
      }
    return JPanel(BorderLayout()).apply {
      account?.let { add(it, BorderLayout.CENTER) }
      add(consent, BorderLayout.SOUTH)
    }
  }

  private val selectedMode: ContextSharingMode?
    get() = buttons.entries.firstOrNull { it.value.isSelected }?.key

  override fun isModified() =
    selectedMode.let {
      it != null && it != StudioBotAppSettings.getInstance().storedContextSharingMode
    }

  override fun apply() {
    selectedMode?.let { StudioBotAppSettings.getInstance().storedContextSharingMode = it }
  }

  override fun reset() {
    buttons[StudioBotAppSettings.getInstance().storedContextSharingMode]?.isSelected = true
  }

  override fun getId() = "studiobot.settings"

  override fun getDisplayName() = GiasEnterpriseBundle.message("sml.studiobot.settings.title")
}

/** The settings dialog, or null without a display to show it on. */
internal fun settings(): ShowSettingsUtil? =
  ShowSettingsUtil.getInstance().takeUnless { GraphicsEnvironment.isHeadless() }

/**
 * Opens the assistant's settings page with the section [sectionId] open; the page has the one
 * section, [StudioBotSettingsConfigurable.ConsentSection], always open.
 */
internal fun ShowSettingsUtil.showSettingsAndExpandGroupWithStudioBotRoot(
  @Suppress("UNUSED_PARAMETER") sectionId: String
) = showSettingsDialog(null, StudioBotSettingsConfigurable::class.java)
