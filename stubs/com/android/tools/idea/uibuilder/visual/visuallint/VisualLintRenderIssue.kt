// Host stand-in: the IDE's visual lint issue of a rendered layout or preview.
package com.android.tools.idea.uibuilder.visual.visuallint

import com.android.tools.idea.common.error.Issue

/** A visual lint problem found in a rendering. */
class VisualLintRenderIssue(summary: String, description: String) : Issue(summary, description)
