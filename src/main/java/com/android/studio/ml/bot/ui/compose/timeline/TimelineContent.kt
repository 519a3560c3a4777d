/*
 * Builds the chat timeline screen in Compose as a vertical stack: status banners, the scrolling
 * history, an optional thinking indicator, the query box area and a footer. TimelineContent owns
 * one appearance transition. Its MutableTransitionState is shared with TimelineHistory and also
 * slides and fades the query area, and the caller is told when the animation has settled. Each
 * provider in TimelineBannerProviderV1.providers goes through TimelineBanner, which renders the
 * banner and passes its visibility to TrackBannerAnalytics. TrackBannerAnalytics logs SHOWN and
 * DISMISSED events to MetricsReporter. TimelineFooter chooses one of four layouts from the tier
 * text and token usage, and every layout includes LegalDisclaimer.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.animation.core.ExperimentalTransitionApi
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.DpOffset

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.ChatBrandingProvider
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelIssue
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.ChatDeprecationBanner
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.studio.ml.deprecation.DeprecationPolicy
import com.android.tools.adtui.compose.InfoMarkdown
import com.android.tools.adtui.compose.computeLineHeightScaledForSize
import com.android.tools.idea.studiobot.Model
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project

import icons.SmlIconsCompose

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

import org.intellij.lang.annotations.Language
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.banner.BannerIconActionScope
import org.jetbrains.jewel.ui.component.banner.BannerLinkActionScope
import org.jetbrains.jewel.ui.component.DefaultInformationBanner
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.InlineInformationBanner
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.inlineBannerStyle
import org.jetbrains.jewel.ui.typography

/**
 * Top-level timeline composable. Banners and the query section appear only when their state
 * objects say so, and the history fills the space that the fixed-height parts leave.
 */
@OptIn(ExperimentalTransitionApi::class)
@Composable
fun TimelineContent(
  timeline: NavDestination.Timeline,
  content: TimelineState.Content,
  queryBoxController: QueryBoxController,
  contextDrawerState: ContextDrawerState,
  agentChangesDrawerState: AgentChangesDrawerState?,
  projectProvider: ProjectProvider,
  copyPasteManager: CopyPasteManager,
  deprecationPolicy: DeprecationPolicy,
  studioBotFlags: StudioBotFlags,
  appSettings: StudioBotAppSettings,
  modelIssue: ModelIssue,
  deprecationBannerState: DeprecationBannerState,
  dismissDeprecated: () -> Unit,
  onSubmitClick: (() -> Unit)?,
  onAttachClick: (() -> Unit)?,
  onAppearanceAnimationComplete: () -> Unit,
  userInfo: GeminiUserInfo?,
  productBrandingProvider: ChatBrandingProvider,
  queryState: CancellableQueryState,
  isPlanExpanded: Boolean,
  onPlanExpandedChange: (Boolean) -> Unit,
  onCancelPlan: () -> Unit,
  responseMode: ResponseMode,
  isAutoScroll: Boolean,
  onToggleAutoScroll: (Boolean) -> Unit,
  sessionTopicState: SessionTopicState,
  isToolCallPendingApproval: Boolean,
  modifier: Modifier = Modifier,
  contextUsage: ContextUsageV1 = ContextUsageV1(),
  activeSessionInfo: ActiveSessionInfo,
  onShowActions: (List<ChunkAction>) -> Unit = {},
  onDisposeActions: (List<ChunkAction>) -> Unit = {},
  onUserMessageAction: (UserMessageAction) -> Unit = {},
  onRemoveFromQueue: (QueuedMessage) -> Unit = {},
  onSendFromQueue: (QueuedMessage) -> Unit = {},
  onCompressNow: () -> Unit = {},
  currentChatModel: Model?,
) {
  // Starts at its end state unless the content should animate in.
  val timelineVisibility = remember {
    MutableTransitionState(
      !content.animateAppearance
    )
  }
  // The target is set to true on every composition. When the state started at false, this starts
  // the slide-and-fade on the first frame; when it started at true, nothing changes.
  timelineVisibility.targetState = true
  val transition = rememberTransition(timelineVisibility)
  // Keyed on currentState, so the effect runs again once the transition settles at true. The
  // callback fires only when content asked to animate, so content that appears without animation
  // never reports completion. A new content or callback instance while visible also re-runs the
  // effect and calls the callback again.
  LaunchedEffect(timelineVisibility.currentState, content, onAppearanceAnimationComplete) {
    if (
      timelineVisibility.currentState
      && content.animateAppearance
    ) {
      onAppearanceAnimationComplete()
    }
  }

  // The history state comes from content rather than from a separate parameter, so it changes
  // whenever the content object changes.
  val historyState = content.historyState

  // Cached so the wrapper keeps its identity across recompositions.
  val wrappedOnSubmitClick =
    onSubmitClick?.let { onSubmitClick ->
      remember(queryBoxController, onSubmitClick) {
        { query: String ->
          queryBoxController.setQuery(query)
          // The query is stored in the controller first, so the submit handler reads the suggested
          // text. When onSubmitClick is null, the wrapper is null too and TimelineHistory receives
          // no suggestion handler.
          onSubmitClick()
        }
      }
    }

  // The 300dp minimum width stops the banners, query box and footer from being squeezed below a
  // usable width in narrow tool windows.
  Column(
    modifier = modifier.widthIn(min = 300.dp).testTag("chat.timeline.content.root"),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // A licensing banner is shown only for a licensing issue. Other ModelIssue kinds are handled
    // below or not shown here.
    if (modelIssue is ModelIssue.LicensingIssue) {
      LicensingIssueBanner(modelIssue)
    }

    // The topic label appears only in the Shown state and takes the full width so its text can
    // ellipsize.
    if (sessionTopicState is SessionTopicState.Shown) {
      SessionTopicBanner(sessionTopicState, Modifier.fillMaxWidth())
    }

    // weight(1f) gives the history all the height left after the other children are measured,
    // which keeps the query box and footer pinned to the bottom.
    TimelineHistory(
      historyState = historyState,
      visibilityState = timelineVisibility,
      projectProvider = projectProvider,
      copyPasteManager = copyPasteManager,
      studioBotFlags = studioBotFlags,
      deprecationPolicy = deprecationPolicy,
      onSendSuggestedQuery = wrappedOnSubmitClick,
      responseMode = responseMode,
      productBrandingProvider = productBrandingProvider,
      appSettings = appSettings,
      isAutoScroll = isAutoScroll,
      onToggleAutoScroll = onToggleAutoScroll,
      activeSessionInfo = activeSessionInfo,
      modifier = Modifier.fillMaxWidth().weight(1f),
      onShowActions = onShowActions,
      onDisposeActions = onDisposeActions,
      onUserMessageAction = onUserMessageAction,
      onRemoveFromQueue = onRemoveFromQueue,
      onSendFromQueue = onSendFromQueue,
    )

    if (deprecationBannerState is DeprecationBannerState.Shown) {
      // A plain Shown state always renders. A Dismissible state renders only until its dismissed
      // flag becomes true.
      if (!(deprecationBannerState is DeprecationBannerState.Shown.Dismissible && deprecationBannerState.dismissed.value)) {
        val bannerPolicy = deprecationBannerState.deprecationPolicy
        // Only dismissible banners get a dismiss callback. Others pass null, so
        // ChatDeprecationBanner gets no dismiss handler for them.
        val dismissedCallback =
          if (deprecationBannerState is DeprecationBannerState.Shown.Dismissible) dismissDeprecated else null

        ChatDeprecationBanner(bannerPolicy, projectProvider.project, onDismiss = dismissedCallback)
      }
    }

    // The privacy notice uses the fields of the ModelIssue itself for its text, link actions,
    // dismissal and URL clicks.
    if (modelIssue is ModelIssue.PrivacyNotice) {
      PrivacyNoticeBanner(
        title = modelIssue.text,
        paddingValues = StudioBotComposeUi.Timeline.FreeTierPrivacyPolicyBanner.padding,
        actions = modelIssue.actionsMap,
        onDismiss = modelIssue.onDismissHandler,
        onUrlClick = modelIssue.onUrlClick,
        modifier = Modifier.fillMaxWidth(),
      )
    }

    // The flag check receives whether the current mode is Agent, so the thinking indicator can be
    // enabled separately for agent and non-agent modes.
    if (studioBotFlags.isQueryStateInTimelineEnabled(responseMode == ResponseMode.Agent)) {
      Thinker(queryState, isPlanExpanded, onPlanExpandedChange, onCancelPlan = onCancelPlan, Modifier.padding(StudioBotComposeUi.Timeline.Thinker.outerPadding))
    }

    Spacer(Modifier.height(StudioBotComposeUi.Timeline.historyQueryBoxGapHeight))

    // tween(duration, delay) waits 200ms and then moves the offset from 50dp to 0dp over 200ms,
    // ending at 400ms. Alpha goes from 0 to 1 over 180ms after the same delay, ending at 380ms.
    // The query area therefore becomes fully opaque just before it finishes rising.
    val offsetY: Dp by
      transition.animateDp(transitionSpec = { tween(200, 200) }, label = "DpAnimation", targetValueByState = { state -> if (state) 0.dp else 50.dp })
    val alpha: Float by transition.animateFloat(transitionSpec = { tween(180, 200) }, label = "FloatAnimation", targetValueByState = { state -> if (state) 1f else 0f })

    // Remembered so that QueryBox gets the same FocusRequester on every recomposition.
    val focusRequester = remember { FocusRequester() }
    // Only observes the transition; nothing is done once it settles.
    LaunchedEffect(transition.isRunning) {
      if (transition.isRunning) return@LaunchedEffect
    }

    // Offset and alpha apply only to this inner column of banners, query box and footer. The
    // history above animates through the visibility state it receives.
    Column(
      modifier =
        Modifier
          .offset(y = offsetY)
          .alpha(alpha),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Column(
        modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // Providers are iterated in list order, and each one decides inside TimelineBanner whether
        // it draws anything.
        for (provider in TimelineBannerProviderV1.providers) {
          // Keyed by provider class so each banner keeps its state when the list changes.
          key(provider::class.java.name) { TimelineBanner(provider, projectProvider.project) }
        }
      }

      // Mode switching is turned off only when the deprecation status is UNSUPPORTED. Every other
      // status allows it.
      QueryBox(
        timeline = timeline,
        queryBoxController = queryBoxController,
        contextDrawerState = contextDrawerState,
        agentChangesDrawerState = agentChangesDrawerState,
        responseMode = responseMode,
        focusRequester = focusRequester,
        onSubmitClick = onSubmitClick,
        onAttachClick = onAttachClick,
        queryState = queryState,
        projectProvider = projectProvider,
        productBranding = productBrandingProvider,
        modifier = Modifier.fillMaxWidth().padding(StudioBotComposeUi.Timeline.QueryBox.padding),
        canChangeMode = deprecationPolicy.status != DeprecationPolicy.DeprecationStatus.UNSUPPORTED,
        isToolCallPendingApproval = isToolCallPendingApproval,
      )

      // Compression is offered only while no query is running, which is when queryState is Idle.
      TimelineFooter(
        studioBotFlags,
        userInfo,
        productBrandingProvider,
        contextUsage,
        queryState is CancellableQueryState.Idle,
        onCompressNow,
        currentChatModel = currentChatModel,
      )
    }
  }
}

/**
 * Builds the licensing banner. Both handlers are remembered with modelIssue as the key, so they
 * are rebuilt only when the issue object changes. Each actionsMap entry becomes one link action,
 * in the map's iteration order.
 */
@Composable
private fun LicensingIssueBanner(modelIssue: ModelIssue.LicensingIssue) {
  val actionHandler = remember(modelIssue) {
    { actionScope: BannerLinkActionScope ->
      for ((label, action) in modelIssue.actionsMap) {
        actionScope.action(label, action)
      }
    }
  }

  val iconAction = remember(modelIssue) {
    { actionScope: BannerIconActionScope ->
      val callback = modelIssue.onDismiss
      // A null onDismiss leaves the banner with no dismiss icon, so the user cannot close it.
      if (callback != null) {
        actionScope.iconAction(
          SmlIconsCompose.Dismiss,
          SmlBundle.message("sml.studiobot.banner.error.dismiss.action.title"),
          onClick = callback,
        )
      }
    }
  }

  // The description is rendered as Markdown inside the default information banner, with no
  // per-link click handler passed.
  DefaultInformationBanner(
    Modifier.fillMaxWidth().testTag(LayoutTags.Timeline.Content.licensingBanner.root),
    { Icon(AllIconsKeys.General.BalloonInformation, contentDescription = null) },
    actionHandler,
    iconAction,
  ) {
    Markdown(modelIssue.description, modifier = Modifier.testTag(LayoutTags.Timeline.Content.licensingBanner.markdown))
  }
}

/**
 * @param title Markdown string with optional links.
 * @param onUrlClick Invoked when a link in [title] is clicked.
 */
@Composable
fun PrivacyNoticeBanner(
  @Language("Markdown") title: String,
  paddingValues: PaddingValues,
  actions: Map<String, () -> Unit>,
  onDismiss: () -> Unit,
  onUrlClick: (String) -> Unit,
  modifier: Modifier = Modifier
) {
  // One link action is added for each entry in actions. Remembering with actions as the key
  // rebuilds the handler only when a different map instance arrives.
  val handler = remember(actions) {
    { scope: BannerLinkActionScope ->
      for ((label, callback) in actions) {
        scope.action(label, callback)
      }
    }
  }

  // Unlike the licensing banner, this one always shows a dismiss icon, because onDismiss is
  // non-null.
  val iconActionHandler = remember(onDismiss) {
    { scope: BannerIconActionScope ->
      scope.iconAction(
        SmlIconsCompose.Dismiss,
        SmlBundle.message("sml.studiobot.banner.error.dismiss.action.title"),
        onClick = onDismiss
      )
    }
  }

  // The caller's modifier comes first, so the padding from paddingValues is added after any sizing
  // the caller set, such as fillMaxWidth.
  InlineInformationBanner(
    modifier.padding(paddingValues).testTag(LayoutTags.Timeline.Content.privacyBanner.root),
    null,
    { Icon(AllIconsKeys.General.BalloonInformation, contentDescription = null) },
    handler,
    iconActionHandler,
    JewelTheme.inlineBannerStyle.information,
    JewelTheme.defaultTextStyle,
  ) {
    Markdown(title, modifier = Modifier.testTag(LayoutTags.Timeline.Content.privacyBanner.markdown), onUrlClick = onUrlClick)
  }
}

/**
 * Tracks banner impression and dismissal chatbot events.
 *
 * An impression event is logged when [shouldShow] becomes true while the banner was not showing.
 * A dismissal event is logged when [shouldShow] transitions from true to false.
 */
@Composable
private fun TrackBannerAnalytics(
  shouldShow: Boolean,
  analytics: BannerAnalytics?,
) {
  // TimelineBanner passes null analytics once a banner is hidden. Keeping the last non-null
  // analytics seen while shown lets the dismissal event still carry the banner type and metadata.
  val lastAnalytics = remember { mutableStateOf<BannerAnalytics?>(null) }
  if (shouldShow && analytics != null) {
    lastAnalytics.value = analytics
  }
  // Holds the shouldShow value from the previous effect run, so the effect can detect edges rather
  // than levels.
  val wasShowing = remember { mutableStateOf(false) }
  // Trace: false then true with analytics logs SHOWN and sets wasShowing to true. true then false
  // logs DISMISSED using lastAnalytics. A change of analytics while still shown logs nothing. If a
  // banner first shows with null analytics, no SHOWN is logged, and a later non-null value does
  // not log one either.
  LaunchedEffect(shouldShow, analytics) {
    if (!wasShowing.value && shouldShow && analytics != null) {
      MetricsReporter.getInstance().logChatBotEvent(
        ChatBotEvent.TimelineBannerEvent(
          bannerType = analytics.bannerType,
          eventType = ChatBotEvent.TimelineBannerEvent.EventType.SHOWN,
          metadata = analytics.metadata,
        )
      )
    }
    if (wasShowing.value && !shouldShow) {
      lastAnalytics.value?.let { last ->
        MetricsReporter.getInstance().logChatBotEvent(
          ChatBotEvent.TimelineBannerEvent(
            bannerType = last.bannerType,
            eventType = ChatBotEvent.TimelineBannerEvent.EventType.DISMISSED,
            metadata = last.metadata,
          )
        )
      }
    }
    // Updated last, so both checks above compare against the previous run's value.
    wasShowing.value = shouldShow
  }
}

@Composable
private fun TimelineBanner(
  provider: TimelineBannerProviderV1,
  project: Project?,
) {
  // Without a project, nothing renders and TrackBannerAnalytics is never called, so no events are
  // logged for this banner.
  if (project == null) return
  val shouldShow = provider.shouldShow(project)
  // Analytics are fetched only while the banner is shown. A hidden banner passes null, which
  // relies on lastAnalytics for the dismissal event.
  val analytics = if (shouldShow) provider.getAnalyticsStrategy()?.getAnalytics() else null
  // Tracking is composed before the banner content, whether the banner is visible or not, so it
  // still sees the transition from true to false.
  TrackBannerAnalytics(shouldShow, analytics)
  if (shouldShow) {
    provider.Render(project)
  }
}

@Composable
private fun TimelineFooter(
  studioBotFlags: StudioBotFlags,
  userInfo: GeminiUserInfo?,
  productBrandingProvider: ProductBrandingProvider,
  contextUsage: ContextUsageV1,
  canCompress: Boolean,
  onCompressNow: () -> Unit,
  modifier: Modifier = Modifier,
  currentChatModel: Model?,
) {
  // Becomes false when there is no current model or its config is absent.
  val supportsTierChip = currentChatModel?.config()?.supportsTierChip == true
  // Only the nullness of footerText is used below, to pick a layout. It is null when there is no
  // userInfo or when the branding provider returns null.
  val footerText =
    userInfo?.let { productBrandingProvider.bottomTimelineTierBannerText(studioBotFlags, it, supportsTierChip) }
  // Context usage is shown only when the flag is on and more than zero tokens have been counted.
  val showContext = studioBotFlags.isDisplayTokenUsage && contextUsage.tokens > 0L

  Row(
    modifier = modifier.fillMaxWidth()
      .defaultMinSize(minHeight = 32.dp)
      .padding(StudioBotComposeUi.Timeline.ExperimentalNotice.padding),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
  ) {
    // Example layouts: with tier text and usage, the badge, a centered weighted disclaimer and the
    // usage widget appear, separated by 8dp spacers. With tier text only, the badge is followed by
    // an end-aligned disclaimer. With usage only, a start-aligned disclaimer precedes the usage
    // widget. With neither, a centered full-width disclaimer appears.
    when {
      footerText != null && showContext -> {
        productBrandingProvider.TierBadgeUi(studioBotFlags, userInfo, supportsTierChip, modifier = Modifier.testTag("chat.timeline.content.tierBanner"))
        Spacer(modifier = Modifier.width(8.dp))
        LegalDisclaimer(
          TextAlign.Center,
          productBrandingProvider,
          Modifier.weight(1f)
        )
        Spacer(modifier = Modifier.width(8.dp))
        ContextUsageDisplayV1(contextUsage, canCompress = canCompress, onCompressNow = onCompressNow)
      }
      footerText != null -> {
        productBrandingProvider.TierBadgeUi(studioBotFlags, userInfo, supportsTierChip, modifier = Modifier.testTag("chat.timeline.content.tierBanner"))
        LegalDisclaimer(
          TextAlign.End,
          productBrandingProvider,
          Modifier.weight(1f).padding(start = 8.dp)
        )
      }
      showContext -> {
        LegalDisclaimer(
          TextAlign.Start,
          productBrandingProvider,
          Modifier.weight(1f).padding(end = 8.dp)
        )
        ContextUsageDisplayV1(contextUsage, canCompress = canCompress, onCompressNow = onCompressNow)
      }
      else -> {
        LegalDisclaimer(TextAlign.Center, productBrandingProvider, Modifier.fillMaxWidth().padding(horizontal = 8.dp))
      }
    }
  }
}

@Composable
fun LegalDisclaimer(
  textAlign: TextAlign,
  productBrandingProvider: ProductBrandingProvider,
  modifier: Modifier = Modifier,
  onUrlClick: ((String) -> Unit)? = { url -> BrowserUtil.browse(url) },
  renderingDispatcher: CoroutineDispatcher? = Dispatchers.Default,
) {
  // Small typography carries the requested alignment, so wrapped lines of the disclaimer align the
  // same way as its box.
  val textStyle = JewelTheme.typography.small.copy(textAlign = textAlign)
  val editorTextStyle = JewelTheme.editorTextStyle
  // Box alignment follows textAlign. Center maps to CenterHorizontally, End or Right maps to End,
  // and Start, Left, Justify and other values map to Start. Code blocks use the editor font
  // resized to the small text size, with the line height recomputed for that size.
  InfoMarkdown(
    text = productBrandingProvider.getExperimentalNoticeMarkdown(),
    modifier = modifier.testTag("chat.timeline.content.legalDisclaimer").wrapContentWidth(
      align = when {
        textAlign.equals(TextAlign.Center) -> Alignment.CenterHorizontally
        textAlign.equals(TextAlign.End) || textAlign.equals(TextAlign.Right) -> Alignment.End
        else -> Alignment.Start
      }
    ),
    textStyle = textStyle,
    renderingDispatcher = renderingDispatcher,
    onUrlClick = onUrlClick,
    codeBlockStyle =
      editorTextStyle.copy(
        fontSize = textStyle.fontSize,
        textAlign = textAlign,
        lineHeight =
          computeLineHeightScaledForSize(
            editorTextStyle,
            textStyle.fontSize,
          ),
      ),
  )
}

/**
 * Renders a label displaying the topic of the chat session with a tooltip showing the full topic
 * text if hovered.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SessionTopicBanner(topicToShow: SessionTopicState.Shown, modifier: Modifier = Modifier) {
  // The tooltip shows the full topic 8dp below the label. The label itself stays on one line and
  // ellipsizes, and weight(1f, false) lets it shrink without forcing it to fill the row.
  Box(modifier.testTag("chat.timeline.content.history.topicLabel"), Alignment.TopStart) {
    val placement = remember { TooltipPlacement.ComponentRect(offset = DpOffset(x = 0.dp, y = 8.dp)) }
    Tooltip(tooltip = { Text(topicToShow.topic) }, modifier = Modifier.align(Alignment.Center), tooltipPlacement = placement) {
      Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(topicToShow.topic, modifier = Modifier.weight(1f, false), overflow = TextOverflow.Ellipsis, maxLines = 1)
      }
    }
  }
}
