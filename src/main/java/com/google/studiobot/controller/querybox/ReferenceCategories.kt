package com.google.studiobot.controller.querybox

import com.google.studiobot.agentsdk.trajectory.UserQueryStep.UserQueryPayload.ReferenceCategory
import com.google.studiobot.ui.querybox.QueryReference

/** The category of the trajectory's reference payload for this UI category. */
fun QueryReference.Category.toSdkCategory(): ReferenceCategory = ReferenceCategory.valueOf(name)

/** The UI category of this reference payload category; unknown ones count as files. */
fun ReferenceCategory.toUiCategory(): QueryReference.Category =
  QueryReference.Category.entries.firstOrNull { it.name == name } ?: QueryReference.Category.FILES
