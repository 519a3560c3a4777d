package com.android.studio.ml.templates

/** A prompt of the prompt library: [id] in the group [groupId] of [scheme], with its [text]. */
data class PromptTemplate(
  val groupId: String,
  val id: String,
  val displayName: String,
  val text: String,
  val scheme: PromptTemplateScheme,
)
