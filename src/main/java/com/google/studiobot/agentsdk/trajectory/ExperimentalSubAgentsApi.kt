package com.google.studiobot.agentsdk.trajectory

/** Marks the sub-agent API, which may still change. */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalSubAgentsApi
