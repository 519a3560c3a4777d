/*
 * Lays out the chat timeline's start screen as one vertically scrolling, padded column spaced 12dp
 * apart. It holds the animated greeting, the release channel note, the markdown cards, the empty
 * state message and the suggested prompts. The greeting keeps its own remembered transition state,
 * fed from visibilityState, so it animates apart from the column. A click on a prompt passes that
 * prompt's text to onSendSuggestedPrompt.
 */
package com.android.studio.ml.bot.ui.compose.timeline.emptystate

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.TransitionState
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.TipsCardInformation
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.typography

/**
 * The timeline before the first message: a greeting of [userName], the cards of
 * [welcomeInformation], [tipsInformation] and [announcementInformation], and the
 * [suggestedPrompts], sent with [onSendSuggestedPrompt] (none while it is null or while
 * [deprecationNoticeEnabled] is false, when the service no longer answers).
 */
@Composable
fun EmptyTimeline(
  userName: String?,
  secondLineGreeting: String,
  suggestedPrompts: List<String>,
  deprecationNoticeEnabled: Boolean,
  welcomeInformation: TipsCardInformation?,
  tipsInformation: TipsCardInformation?,
  announcementInformation: TipsCardInformation?,
  visibilityState: TransitionState<Boolean>,
  onSendSuggestedPrompt: ((String) -> Unit)?,
  responseMode: ResponseMode,
  projectProvider: ProjectProvider,
  emptyStateMessage: String?,
  releaseChannel: String?,
  studioBotFlags: StudioBotFlags,
  appSettings: StudioBotAppSettings,
  modifier: Modifier = Modifier,
) {
  // The greeting fades in once the timeline is shown.
  val greetingVisible = remember { MutableTransitionState(false) }
  // This runs on every recomposition, so the greeting follows each change of the caller's target.
  // The remembered state keeps the fade's progress across recompositions, whereas a new state each
  // time would start hidden again.
  greetingVisible.targetState = visibilityState.targetState
  Column(
    modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Greeting(
      userName,
      JewelTheme.typography.h1TextStyle,
      secondLineGreeting,
      JewelTheme.typography.h2TextStyle,
      greetingVisible,
    )
    releaseChannel?.let { InfoText(it) }
    // Cards come in the order welcome, announcement, tips, not the parameter order. listOfNotNull
    // drops the missing ones, so with all three null no card is drawn.
    for (card in listOfNotNull(welcomeInformation, announcementInformation, tipsInformation)) {
      Markdown(card.markdown, onUrlClick = card.onUrlClick)
    }
    emptyStateMessage?.let { Markdown(it) }
    // A null callback or a false flag hides every prompt, even when suggestedPrompts has entries.
    if (onSendSuggestedPrompt != null && deprecationNoticeEnabled) {
      // Null outside agent mode. Each use below then falls back with ?:, so there a prompt gets
      // CornerSize(4.dp), a 1.dp border and PaddingValues(8.dp).
      val style =
        StudioBotComposeUi.Timeline.EmptyState.SampleAgentQuery.takeIf {
          responseMode == ResponseMode.Agent
        }
      Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (prompt in suggestedPrompts) {
          val shape = RoundedCornerShape(style?.cornerSize ?: CornerSize(4.dp))
          // The border and click target cover the whole box, and the padding comes after them, so
          // the text sits inset inside the bordered, clickable area. Every prompt shares one test
          // tag.
          Text(
            prompt,
            Modifier.border(
                style?.borderWidth ?: 1.dp,
                JewelTheme.globalColors.borders.normal,
                shape,
              )
              .clickable { onSendSuggestedPrompt(prompt) }
              .padding(style?.padding ?: PaddingValues(8.dp))
              .testTag("chat.timeline.content.emptyState.sample"),
          )
        }
      }
    }
  }
}
