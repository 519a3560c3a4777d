package com.android.studio.ml

import kotlin.time.Duration

/** Usage events of the assistant's chat, as reported to metrics. */
sealed class ChatBotEvent {
  /** Where a request to the assistant came from. */
  enum class EntryPoint {
    SYNC,
    BUILD,
    OTHER_EDITOR,
    PLAY_VITALS,
    CRASHLYTICS,
    LOGCAT,
    QUICK_EDIT,
    OTHER,
  }

  /** The user asked the assistant from [entryPoint]. */
  data class BotInvoked(val entryPoint: EntryPoint) : ChatBotEvent()

  /** The assistant answered in [duration], its first words after [timeToFirstToken]. */
  data class BotResponse(
    val metadata: SmlMetadata,
    val duration: Duration,
    val timeToFirstToken: Duration,
    val chatMode: ChatMode,
  ) : ChatBotEvent() {
    /** Where the answer was shown. */
    enum class ChatMode {
      QUICK_EDIT,
    }
  }

  /** The assistant's answer failed with [error]. */
  data class BotResponseError(val metadata: SmlMetadata, val error: Throwable) : ChatBotEvent()

  /** A banner of the chat's timeline was shown or dismissed. */
  data class TimelineBannerEvent(
    val bannerType: BannerType,
    val eventType: EventType,
    val metadata: SmlMetadata?,
  ) : ChatBotEvent() {
    /** The banners whose showing is reported. */
    enum class BannerType {
      RESOURCE_EXHAUSTED_ERROR_BANNER,
    }

    /** What happened to the banner. */
    enum class EventType {
      SHOWN,
      DISMISSED,
    }
  }
}
