package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.android.studio.ml.Authenticator
import com.android.studio.ml.TipsCardInformation
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.deprecation.DeprecationPolicy

/** What the chat timeline shows. */
sealed interface TimelineState {
  /** The timeline is being set up. */
  data object Loading : TimelineState

  /** The timeline with its [historyState]; it fades in when [animateAppearance]. */
  data class Content(
    val historyState: TimelineHistoryState,
    val animateAppearance: Boolean,
  ) : TimelineState
}

/** The history part of the timeline. */
sealed interface TimelineHistoryState {
  /**
   * No message yet: a greeting of the user of [authState] with [secondLineGreeting], the
   * [sampleQueries] to start with and the optional cards and [emptyStateMessage].
   */
  data class Empty(
    val authState: Authenticator.AuthState,
    val secondLineGreeting: String,
    val sampleQueries: List<String>,
    val welcomeInformation: TipsCardInformation? = null,
    val tipsCardInformation: TipsCardInformation? = null,
    val announcementCardInformation: TipsCardInformation? = null,
    val emptyStateMessage: String? = null,
  ) : TimelineHistoryState

  /**
   * The [messages] of the conversation, scrolled by [lazyScrollState], with the
   * [queuedMessages] waiting for the running query to end.
   */
  data class WithMessages(
    val messages: List<TimelineMessage>,
    val lazyScrollState: LazyListState,
    val queuedMessages: List<QueuedMessage> = emptyList(),
  ) : TimelineHistoryState
}

/** A message of the timeline, of the turn [conversationId]. */
sealed interface TimelineMessage {
  val conversationId: String

  /** The user's query [text]. */
  data class UserQuery(override val conversationId: String, val text: String) : TimelineMessage

  /** The reply [message] to the query of the turn; [isStreaming] while it is still coming. */
  data class BotResponse(
    override val conversationId: String,
    val message: ComposeMessage,
    val isStreaming: Boolean,
  ) : TimelineMessage
}

/** A query the user sent while another one ran: its [text], sent once that one ends. */
data class QueuedMessage(val id: String, val text: String)

/** What the user asks to do with the query of the turn [conversationId]. */
sealed interface UserMessageAction {
  val conversationId: String

  /** Remove the turn and everything after it. */
  data class Delete(override val conversationId: String) : UserMessageAction

  /** Send [newText] in place of the query, dropping the turn and everything after it. */
  data class Edit(override val conversationId: String, val newText: String) : UserMessageAction

  /** Send the query again, dropping its reply and everything after it. */
  data class Regenerate(override val conversationId: String) : UserMessageAction
}

/** Whether a query runs, and how to stop it. */
sealed interface CancellableQueryState {
  /** No query runs. */
  data object Idle : CancellableQueryState

  /** A query runs: the agent is [status] (null: thinking); [cancel] stops it. */
  data class Running(val status: String?, val cancel: () -> Unit) : CancellableQueryState
}

/** The banner telling that the service ends for this IDE version. */
sealed interface DeprecationBannerState {
  /** No banner. */
  data object Hidden : DeprecationBannerState

  /** The banner of [deprecationPolicy]. */
  sealed interface Shown : DeprecationBannerState {
    val deprecationPolicy: DeprecationPolicy

    /** A banner the user cannot close. */
    data class NonDismissible(override val deprecationPolicy: DeprecationPolicy) : Shown

    /** A banner the user can close; [dismissed] once closed. */
    data class Dismissible(
      override val deprecationPolicy: DeprecationPolicy,
      val dismissed: MutableState<Boolean>,
    ) : Shown
  }
}

/** The topic label of the chat session. */
sealed interface SessionTopicState {
  /** No label. */
  data object Hidden : SessionTopicState

  /** The label showing [topic]. */
  data class Shown(val topic: String) : SessionTopicState
}

/** The context window use of the chat: [tokens] of [tokenLimit] (0: unknown). */
data class ContextUsageV1(val tokens: Long = 0L, val tokenLimit: Long = 0L)
