package com.android.studio.ml.modelsets

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.useTestIde
import com.android.tools.adtui.compose.StudioComposePanel
import com.google.studiobot.controller.settings.StudioBotSettings
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelSet
import com.google.studiobot.agentsdk.models.ModelSetId
import com.google.studiobot.agentsdk.models.ModelSlot
import java.nio.file.Files
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The Model Assignment settings page (J11) on the model stand-in's model. */
class ModelAssignmentConfigurableTest {
  @Test
  fun `the page lists the models and keeps the choice made on it`() {
    useTestIde()
    val model = ModelApiProvider.getModels().first().config.let { it.displayName ?: it.id }

    // A named set besides the default one, which the page edits, is kept.
    val settings = StudioBotSettings.getInstance()
    val named = ModelSet(ModelSetId("named"), "Named")
    settings.updateModelSets(settings.modelSets.value.add(named))
    val page = ModelAssignmentConfigurable()
    val agentModel = SmlBundle.message("sml.studiobot.modelsets.slot.agent.model")
    // The first slot's choice flips between the model and the agent's model.
    val (slots, wasChosen) = withPage(page) { scene ->
      val rows = rowsOf(scene, model)
      val wasChosen = rows.first().isSelected
      val choice = if (wasChosen) rowsOf(scene, agentModel).first() else rows.first()
      choice.config[SemanticsActions.OnClick].action!!()
      rows.size to wasChosen
    }
    assertEquals(ModelSlot.entries.size, slots)
    assertTrue(page.isModified())
    page.apply()

    assertTrue(named in settings.modelSets.value)
    val reopened = ModelAssignmentConfigurable()
    assertFalse(reopened.isModified())
    assertEquals(!wasChosen, withPage(reopened) { rowsOf(it, model).first().isSelected })
  }

  /** Shows the content of [page] in a scene and hands the scene to [block]. */
  private fun <T> withPage(page: ModelAssignmentConfigurable, block: (ImageComposeScene) -> T): T {
    // The page's Swing panel is made on the EDT, as the settings dialog does.
    lateinit var panel: StudioComposePanel
    SwingUtilities.invokeAndWait { panel = page.createComponent() as StudioComposePanel }
    val scene = ImageComposeScene(600, 600, content = panel.content)
    try {
      scene.render()
      return block(scene).also { scene.render() }
    } finally {
      scene.close()
      page.disposeUIResources()
    }
  }

  private val SemanticsNode.isSelected: Boolean
    get() = config.getOrNull(SemanticsProperties.Selected) == true

  /** The rows of the page whose text is [text]. */
  private fun rowsOf(scene: ImageComposeScene, text: String): List<SemanticsNode> =
    scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }.filter {
      it.config.getOrNull(SemanticsProperties.Text)?.joinToString { t -> t.text } == text
    }
}
