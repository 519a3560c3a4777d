package com.android.studio.ml

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.StudioBotFlags
import javax.swing.Icon
import org.jetbrains.jewel.ui.component.Text

/** How the assistant is named and shown in the IDE's own features. */
interface ProductBrandingProvider {
  /** The icon of the suggest-commit-message button. */
  val suggestCommitMessageIcon: Icon

  /** The verb phrase of links that ask the assistant, e.g. "Ask the assistant". */
  val askText: String

  /** The assistant's name as shown to the user. */
  val productName: String

  /** True while the assistant is offered as a preview. */
  val isPreview: Boolean

  /** The notice under the chat's query box (markdown): answers may be wrong. */
  fun getExperimentalNoticeMarkdown(): String =
    "$productName can make mistakes, so double-check its answers."

  /**
   * The tier badge text of the chat's footer for [userInfo], or null when no badge is shown: the
   * chat model must support the badge ([supportsTierChip]).
   */
  fun bottomTimelineTierBannerText(
    studioBotFlags: StudioBotFlags,
    userInfo: GeminiUserInfo,
    supportsTierChip: Boolean,
  ): String? = userInfo.tierName.takeIf { supportsTierChip }

  /** The tier badge of the chat's footer, showing [bottomTimelineTierBannerText]. */
  @Composable
  fun TierBadgeUi(
    studioBotFlags: StudioBotFlags,
    userInfo: GeminiUserInfo?,
    supportsTierChip: Boolean,
    modifier: Modifier = Modifier,
  ) {
    val text = userInfo?.let { bottomTimelineTierBannerText(studioBotFlags, it, supportsTierChip) }
    if (text != null) Text(text, modifier = modifier)
  }
}
