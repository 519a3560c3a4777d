package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.google.studiobot.agentsdk.conversations.planning.Artifact

internal fun String.isArtifact(): Boolean = endsWith(".artifact.md")

/**
 * The first entry whose fileName ends the path wins. Returns null when none match.
 */
internal fun String.getArtifactTitleOrNull(): String? =
  Artifact.entries.firstOrNull { this.endsWith(it.fileName) }?.title
