package com.android.studio.ml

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
}
