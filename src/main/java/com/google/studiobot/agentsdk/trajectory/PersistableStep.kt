/*
 * Sealed, serializable subset of Step whose implementations stay within this module and package.
 */
package com.google.studiobot.agentsdk.trajectory

import kotlinx.serialization.Serializable

@Serializable
sealed interface PersistableStep : Step
