/*
 * Renders an onboarding page where the user picks a GCP project before continuing. The page
 * observes the manager's selected project id as state and shows a greeting and intro text. A
 * button opens a project selection dialog, and only a non-null result from that dialog calls
 * onNextClick. Links to other model providers appear only when neither a back nor a cancel
 * callback is given, and the bottom button row never offers its own next action.
 */
package com.android.studio.ml.enterprise.login

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.customHeader
import com.android.studio.ml.bot.ui.compose.modifiers.verticalScrollScrim
import com.android.studio.ml.bot.ui.compose.onboarding.ModelProvidersLinks
import com.android.studio.ml.bot.ui.compose.onboarding.OnboardingBox
import com.android.studio.ml.bot.ui.compose.onboarding.gemini.OnboardingButtonsRow
import com.android.studio.ml.bot.ui.compose.timeline.emptystate.Greeting
import com.android.studio.ml.enterprise.GiasEnterpriseBundle
import com.android.studio.ml.onboarding.common.cloud.GcpProjectSelectionDialog
import com.android.studio.ml.onboarding.common.cloud.GcpSelectionManager
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.typography

@Composable
fun GcpSelectionPageV2(
  project: Project,
  userName: String?,
  studioBotFlags: StudioBotFlags,
  onBackClick: (() -> Unit)?,
  onNextClick: () -> Unit,
  onCancelClick: (() -> Unit)?,
  onLocalModelClick: () -> Unit,
  onRemoteModelClick: () -> Unit,
  onAIStudioModelClick: () -> Unit,
  modifier: Modifier = Modifier,
  manager: GcpSelectionManager = GcpSelectionManager.getInstance(),
) {
  // collectAsState recomposes the page each time selectedProjectId emits, so the "Selected
  // Project" line follows the manager rather than the dialog's return value.
  val selectedProjectId by manager.selectedProjectId.collectAsState()
  // One scroll state feeds both the container and the scrim modifier, so the scrim tracks the real
  // scroll position.
  val contentScrollState = rememberScrollState()
  VerticallyScrollableContainer(
    modifier = modifier
      .verticalScrollScrim(contentScrollState, JewelTheme.globalColors.toolwindowBackground)
      .testTag("chat.login.projectSelectionPage"),
    scrollState = contentScrollState,
  ) {
    Box(modifier = Modifier.fillMaxWidth().padding(40.dp)) {
      Column(modifier = Modifier.widthIn(min = 300.dp, max = 500.dp).align(Alignment.TopCenter)) {
        // The transition state is created already at true and kept across recompositions by
        // remember, so a recomposition does not reset what Greeting is given.
        val visible = remember { MutableTransitionState(true) }
        Greeting(
          userName,
          JewelTheme.typography.customHeader(36.sp),
          GiasEnterpriseBundle.message("sml.studiobot.onboarding.gcp.project.selection.secondLine"),
          JewelTheme.typography.customHeader(24.sp),
          visible,
        )

        Spacer(Modifier.height(45.dp))

        OnboardingBox(
          modifier = Modifier.align(Alignment.CenterHorizontally),
          cornerSize = CornerSize(8.dp),
        ) {
          Column {
            Markdown(
              GiasEnterpriseBundle.message("sml.studiobot.onboarding.gcp.project.selection.intro.markdown"),
            )
            Spacer(modifier = Modifier.height(24.dp))

            // GCP Project Selection
            val onShowProjectSelectionDialog =
              remember(project, onNextClick) {
                fun() {
                  // This local value shadows the collected state of the same name. It holds only
                  // the dialog's return, and a null result leaves the page where it is.
                  val selectedProjectId = GcpProjectSelectionDialog.showAndGetSelection(project, true)
                  // If the user selected a project, proceed to the next page.
                  if (selectedProjectId != null) {
                    onNextClick()
                  }
                }
              }

            OutlinedButton(
              onClick = onShowProjectSelectionDialog,
            ) {
              Text(GiasEnterpriseBundle.message("sml.studiobot.onboarding.gcp.project.selection.button"))
            }
            // Shown only while the manager holds a non-null id. This label is a fixed string, not
            // a bundle message like the rest of the page.
            selectedProjectId?.let {
              Spacer(modifier = Modifier.height(8.dp))
              Text("Selected Project: $it")
            }
            Spacer(modifier = Modifier.height(24.dp))

            // Note
            val notemd = GiasEnterpriseBundle.message("sml.studiobot.onboarding.gcp.project.selection.note.markdown")
            // Remembered so the same handler instance is passed on every recomposition. Links in
            // the note open through BrowserUtil.browse.
            val linkHandler = remember<(String) -> Unit> { BrowserUtil::browse }
            Markdown(notemd, onUrlClick = linkHandler)
          }
        }

        // model providers links
        if (onCancelClick == null && onBackClick == null) {
          ModelProvidersLinks(
            studioBotFlags = studioBotFlags,
            modifier = Modifier.padding(top = 24.dp),
            onAiStudioRequested = onAIStudioModelClick,
            onLocalRequested = onLocalModelClick,
            onRemoteRequested = onRemoteModelClick,
          )
        }

        // back and next buttons
        Spacer(modifier = Modifier.height(20.dp))
        // Next is null and disabled, so the only way forward from this page is a non-null pick in
        // the project dialog above.
        OnboardingButtonsRow(
          onNextClick = null,
          onBackClick = onBackClick,
          onCancelClick = onCancelClick,
          modifier = Modifier.padding(horizontal = 10.dp).align(Alignment.End),
          nextEnabled = false,
        )
      }
    }
  }
}
