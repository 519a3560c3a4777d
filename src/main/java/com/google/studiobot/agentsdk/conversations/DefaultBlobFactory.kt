package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.datamodel.data.AbstractBlobFactory
import java.nio.file.Path

/** Blob factory backed by [storageLocation]. */
internal class DefaultBlobFactory(
  override val storageLocation: Path
) : AbstractBlobFactory()
