/*
 * Renders the onboarding page where the user picks a cloud project for the enterprise login flow.
 * It shows a greeting, introductory markdown and a button that asks the controller to open project
 * selection. It then shows an optional validation error, the chosen project name, a note with
 * clickable links and the navigation buttons. The controller's selectedProjectName state drives
 * both the displayed name and whether a Next action is passed on. Back and Cancel callbacks go
 * straight to the buttons row.
 */
package com.android.studio.ml.enterprise.login

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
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

import com.android.studio.ml.bot.ui.compose.customHeader
import com.android.studio.ml.bot.ui.compose.modifiers.verticalScrollScrim
import com.android.studio.ml.bot.ui.compose.onboarding.OnboardingBox
import com.android.studio.ml.bot.ui.compose.onboarding.gemini.OnboardingButtonsRow
import com.android.studio.ml.bot.ui.compose.timeline.emptystate.Greeting
import com.android.studio.ml.enterprise.GiasEnterpriseBundle
import com.google.tools.intellij.aiplugin.onboarding.controller.GcpProjectSelectionController
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.InlineErrorBanner
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.typography

/**
 * A Jewel/Compose wrapper for the project selection sub-page in the GCP flow.
 */
@Composable
fun GcpSelectionPage(
    project: Project,
    userName: String?,
    onBackClick: () -> Unit,
    onNextClick: () -> Unit,
    onCancelClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    gcpProjectSelectionController: GcpProjectSelectionController = GcpProjectSelectionController(
        project,
        true,
    ),
    projectValidationError: String? = null,
) {
    // The default argument builds a new controller on every call when none is supplied, but
    // remember without keys keeps the first instance for the life of this composition. Later
    // controllers passed in are ignored.
    val controller = remember { gcpProjectSelectionController }
    // collectAsState subscribes to the controller's state and recomposes the page whenever it
    // emits. A null value means no project has been chosen yet.
    val selectedProjectName by controller.selectedProjectName.collectAsState()

    // The container and the scrim share one scroll state, so the scrim follows the real scroll
    // position of the content.
    val contentScrollState = rememberScrollState()
    VerticallyScrollableContainer(
        modifier = modifier
            .verticalScrollScrim(
                contentScrollState,
                JewelTheme.globalColors.toolwindowBackground,
            )
            .testTag("chat.login.projectSelectionPage"),
        scrollState = contentScrollState,
    ) {
        Box(modifier = Modifier.fillMaxWidth().padding(40.dp)) {
            // The content column is clamped to between 300 and 500 dp wide and pinned top-centre
            // inside the 40 dp padded box.
            Column(Modifier.widthIn(min = 300.dp, max = 500.dp).align(Alignment.TopCenter)) {
                // The visibility state is remembered so recomposition does not recreate it.
                // Nothing on this page sets it to false.
                val isVisible = remember { MutableTransitionState(true) }
                Greeting(
                    userName = userName,
                    greetingStyle = JewelTheme.typography.customHeader(fontSize = 36.sp),
                    secondLineText = GiasEnterpriseBundle.message("sml.studiobot.onboarding.gcp.project.selection.secondLine"),
                    secondLineStyle = JewelTheme.typography.customHeader(fontSize = 24.sp),
                    isVisible = isVisible,
                )
                Spacer(Modifier.height(45.dp))
                OnboardingBox(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    CornerSize(8.dp),
                ) {
                    Column {
                        Markdown(GiasEnterpriseBundle.message("sml.studiobot.onboarding.gcp.project.selection.intro.markdown"))
                        Spacer(Modifier.height(24.dp))
                        // The click only delegates to the controller. Any chosen project comes
                        // back through selectedProjectName, not through a return value.
                        OutlinedButton(
                            onClick = { controller.onSelectProject() },
                        ) {
                            Text("Select Project")
                        }
                        // The banner appears only when the caller passes a non-null message. A
                        // message of "quota" is shown as "Error: quota".
                        projectValidationError?.let {
                            Spacer(Modifier.height(8.dp))
                            InlineErrorBanner(
                                "Error: $it",
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                        // This line appears as soon as the collected state becomes non-null and
                        // disappears again if it returns to null.
                        selectedProjectName?.let {
                            Spacer(Modifier.height(8.dp))
                            Text("Selected Project: $it")
                        }
                        Spacer(Modifier.height(24.dp))
                        // Links in the note are opened through BrowserUtil.browse instead of being
                        // handled inside the page.
                        Markdown(
                            GiasEnterpriseBundle.message("sml.studiobot.onboarding.gcp.project.selection.note.markdown"),
                            onUrlClick = BrowserUtil::browse,
                        )
                    }
                }
                Spacer(Modifier.height(20.dp))
                // The next button is only offered once a project has been selected.
                OnboardingButtonsRow(
                    if (selectedProjectName != null) onNextClick else null,
                    onBackClick,
                    onCancelClick,
                    modifier = Modifier
                        .padding(horizontal = 10.dp)
                        .align(Alignment.End),
                )
            }
        }
    }
}
