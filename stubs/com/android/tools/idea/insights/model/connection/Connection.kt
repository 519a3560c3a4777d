// Host stand-in: the App Quality Insights Connection, the app whose crashes are shown.
package com.android.tools.idea.insights.model.connection

/** An app of a crash reporting service; [isMatchingProject] when the open project builds it. */
class Connection(val appId: String, val isMatchingProject: Boolean)
