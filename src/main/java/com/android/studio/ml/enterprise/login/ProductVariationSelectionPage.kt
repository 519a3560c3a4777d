/*
 * Shows an onboarding page where the user chooses between an individual (free) tier and a business
 * tier before going on. One remembered, nullable selection drives both radio rows and decides
 * which callback the Next button gets. A greeting, a rounded box holding the two options and their
 * markdown descriptions, optional model-provider links and the navigation row are stacked in a
 * width-limited column inside a scroll container. The Back and Cancel callbacks pass straight
 * through to the button row, and link clicks in both descriptions go to onUrlClick.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.customHeader
import com.android.studio.ml.bot.ui.compose.modifiers.verticalScrollScrim
import com.android.studio.ml.bot.ui.compose.onboarding.ModelProvidersLinks
import com.android.studio.ml.bot.ui.compose.onboarding.OnboardingBox
import com.android.studio.ml.bot.ui.compose.onboarding.gemini.OnboardingButtonsRow
import com.android.studio.ml.bot.ui.compose.timeline.emptystate.Greeting
import com.android.tools.adtui.compose.InfoMarkdown
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.RadioButtonRow
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.theme.radioButtonStyle
import org.jetbrains.jewel.ui.typography

/**
 * The Next action depends only on the tier chosen here, so it calls onSelectFree or
 * onSelectBusiness. The model-provider callbacks and studioBotFlags are used only when the
 * provider links are shown.
 */
@Composable
internal fun ProductVariationSelectionPage(
    userName: String?,
    applicationName: String,
    onBackClick: (() -> Unit)?,
    onSelectFree: () -> Unit,
    onSelectBusiness: () -> Unit,
    onCancelClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    onUrlClick: ((String) -> Unit)? = { },
    onLocalModelClick: (() -> Unit)? = null,
    onRemoteModelClick: (() -> Unit)? = null,
    onAIStudioModelClick: (() -> Unit)? = null,
    isOnboardingV2: Boolean = false,
    studioBotFlags: StudioBotFlags
) {
  // Starts as null, so no tier is preselected and Next has no action until the user clicks a row.
  // The remember call keeps the choice across recompositions while the page stays in composition.
  var selectedVariant by remember { mutableStateOf<ProductVariant?>(null) }
  // The same scroll state goes to both the scrim modifier and the container, so the scrim follows
  // the real scroll position of the content.
  val contentScrollState = rememberScrollState()
  VerticallyScrollableContainer(
      modifier =
          modifier
              .verticalScrollScrim(
                  contentScrollState,
                  JewelTheme.globalColors.toolwindowBackground,
              )
              .testTag("chat.login.tierSelectionPage"),
      scrollState = contentScrollState,
  ) {
    Box(modifier = Modifier.fillMaxWidth().padding(40.dp)) {
      // Width is held between 300 and 500 dp and centred at the top, so the content does not
      // stretch across wide tool windows.
      Column(
          modifier = Modifier.widthIn(min = 300.dp, max = 500.dp).align(Alignment.TopCenter),
      ) {
        // The current and target state are both true from the start, and it is remembered so
        // recomposition does not reset it.
        val introState = remember { MutableTransitionState(true) }
        Greeting(
            userName = userName,
            greetingStyle = JewelTheme.typography.customHeader(36.sp),
            secondLineText =
                SmlBundle.message(
                    "sml.studiobot.onboarding.product.variant.selection.secondLine"
                ),
            secondLineStyle = JewelTheme.typography.customHeader(24.sp),
            isVisible = introState,
        )

        Spacer(modifier = Modifier.height(45.dp))

        OnboardingBox(
            modifier = Modifier.align(Alignment.CenterHorizontally).widthIn(min = 300.dp, max = 500.dp),
            cornerSize = CornerSize(8.dp),
        ) {
          Column {
            // TODO: Cap width of this header
            Text(
                text = SmlBundle.message("sml.studiobot.onboarding.product.variant.selection.heading"),
                style = JewelTheme.typography.h3TextStyle,
            )
            Spacer(modifier = Modifier.height(20.dp))
            // The application name is filled into the bundle message as its single argument.
            Text(
                text = SmlBundle.message("sml.studiobot.onboarding.product.variant.selection.intro.text", applicationName),
                style = JewelTheme.typography.h3TextStyle,
            )
            // Each radio row is marked selected by comparing it with selectedVariant, and clicking
            // it only updates that state. The two rows are therefore mutually exclusive, and once
            // a tier is picked there is no way to clear it back to null.
            Spacer(modifier = Modifier.height(24.dp))

            // Individuals option
            RadioButtonRow(
                text =
                    SmlBundle.message(
                        "sml.studiobot.onboarding.product.variant.selection.individuals.heading"
                    ),
                selected = selectedVariant == ProductVariant.Free,
                onClick = { selectedVariant = ProductVariant.Free },
                modifier = Modifier.testTag("chat.onboarding.dasher.free"),
            )
            // The offset equals the radio icon width plus the gap to its label, so each markdown
            // block lines up with its row's label text and not with the icon.
            Spacer(modifier = Modifier.height(8.dp))
            // TODO: These styles are a little messy and may need taming.
            val radioButtonHorizontalOffset =
                JewelTheme.radioButtonStyle.metrics.radioButtonSize.width +
                    JewelTheme.radioButtonStyle.metrics.iconContentGap
            // TODO: Explore this horizontal indending more.  Experiment with JewelTheme.
            InfoMarkdown(
                text =
                    SmlBundle.message(
                        "sml.studiobot.onboarding.product.variant.selection.individuals.markdown"
                    ),
                modifier = Modifier.padding(start = radioButtonHorizontalOffset),
                onUrlClick = onUrlClick
            )

            Spacer(modifier = Modifier.height(24.dp))

            // Business option
            RadioButtonRow(
                text =
                    SmlBundle.message(
                        "sml.studiobot.onboarding.product.variant.selection.businesses.heading"
                    ),
                selected = selectedVariant == ProductVariant.Business,
                onClick = { selectedVariant = ProductVariant.Business },
                modifier = Modifier.testTag("chat.onboarding.dasher.business"),
            )
            Spacer(modifier = Modifier.height(8.dp))
            // TODO: Explore this horizontal indending more.  Experiment with JewelTheme.
            InfoMarkdown(
                text =
                    SmlBundle.message(
                        "sml.studiobot.onboarding.product.variant.selection.businesses.markdown"
                    ),
                modifier = Modifier.padding(start = radioButtonHorizontalOffset),
                onUrlClick = onUrlClick
            )
          }
        }
        // Provider links appear only in the V2 flow and only when no cancel callback is given.
        // Passing onCancelClick therefore hides them even when isOnboardingV2 is true.
        if (isOnboardingV2 && onCancelClick == null) {
          ModelProvidersLinks(
            studioBotFlags = studioBotFlags,
            onAiStudioRequested = onAIStudioModelClick,
            onLocalRequested = onLocalModelClick,
            onRemoteRequested = onRemoteModelClick,
            modifier = Modifier.padding(top = 24.dp)
          )
        }

        Spacer(modifier = Modifier.height(20.dp))

        // The tier choice is mapped straight to the callback handed to the button row. For
        // example, after the business row is clicked, onNextClick is onSelectBusiness.
        OnboardingButtonsRow(
            onNextClick =
                when (selectedVariant) {
                  ProductVariant.Free -> onSelectFree
                  ProductVariant.Business -> onSelectBusiness
                  // Before any row is clicked the selection is null, so null is passed as the Next
                  // action.
                  null -> null
                },
            onBackClick = onBackClick,
            onCancelClick = onCancelClick,
            modifier = Modifier.padding(horizontal = 10.dp).align(Alignment.End),
        )
      }
    }
  }
}
