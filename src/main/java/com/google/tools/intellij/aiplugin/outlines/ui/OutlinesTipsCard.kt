/*
 * Renders a TipsCardInformation's markdown inside a Jewel inline banner at one of three
 * severities: information, warning or error. Each variant lays the markdown out in a start-aligned
 * column with 8dp spacing and forwards link clicks to the callback carried by the card
 * information. The information card adds a dismiss icon action and the error card adds a retry
 * link action, both built from the caller's callbacks.
 */
package com.google.tools.intellij.aiplugin.outlines.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.TipsCardInformation
import com.google.tools.intellij.aiplugin.SmlIjBundle
import icons.SmlIconsCompose
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.InlineErrorBanner
import org.jetbrains.jewel.ui.component.InlineInformationBanner
import org.jetbrains.jewel.ui.component.InlineWarningBanner
import org.jetbrains.jewel.ui.component.banner.BannerIconActionScope
import org.jetbrains.jewel.ui.component.banner.BannerLinkActionScope

/** Tips card for the outlines feature. */
@Composable
fun OutlinesInformationTipsCard(tipsCardInformation: TipsCardInformation, onDismiss: () -> Unit) {
  // The action lambda is remembered with onDismiss as its key, so the banner gets the same
  // instance on every recomposition and a new one only when a different onDismiss arrives.
  val action = remember(onDismiss) {
    { scope: BannerIconActionScope ->
      scope.iconAction(
        SmlIconsCompose.Dismiss,
        SmlBundle.message("sml.studiobot.banner.error.dismiss.action.title"),
        onClick = onDismiss,
      )
    }
  }
  InlineInformationBanner(icon = null, iconActions = action) {
    Column(
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      Markdown(markdown = tipsCardInformation.markdown, onUrlClick = tipsCardInformation.onUrlClick)
    }
  }
}

/**
 * The warning variant passes no icon or link actions to its banner.
 */
@Composable
fun OutlinesWarningTipsCard(tipsCardInformation: TipsCardInformation) {
  InlineWarningBanner(icon = null) {
    Column(
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      Markdown(markdown = tipsCardInformation.markdown, onUrlClick = tipsCardInformation.onUrlClick)
    }
  }
}

@Composable
fun OutlinesErrorTipsCard(tipsCardInformation: TipsCardInformation, onRetry: () -> Unit) {
  // Retry is offered as a link action rather than an icon action, and is remembered on onRetry in
  // the same way as the dismiss action.
  val additionalAction = remember(onRetry) {
    { scope: BannerLinkActionScope ->
      scope.action(SmlIjBundle.message("aiplugin.outlines.error.retry.message"), onRetry)
    }
  }
  InlineErrorBanner(icon = null, linkActions = additionalAction) {
    Column(
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      Markdown(markdown = tipsCardInformation.markdown, onUrlClick = tipsCardInformation.onUrlClick)
    }
  }
}
