package com.google.studiobot.ui

/** Test tags of the V2 chat UI that depend on the item they mark. */
object LayoutTags {
  /** Tags under the top bar. */
  object TopBar {
    /** Tags in the recent conversations popup. */
    object RecentPopup {
      private const val PREFIX = "trajectory.topBar.recentPopup"

      /** The row of the conversation [conversationId]. */
      fun item(conversationId: String): String = "$PREFIX.item.$conversationId"

      /** The "Open in New Tab" button of the conversation [conversationId]. */
      fun openInNewTabButton(conversationId: String): String =
        "$PREFIX.openInNewTabButton.$conversationId"

      /** The delete button of the conversation [conversationId]. */
      fun deleteButton(conversationId: String): String = "$PREFIX.deleteButton.$conversationId"
    }
  }
}
