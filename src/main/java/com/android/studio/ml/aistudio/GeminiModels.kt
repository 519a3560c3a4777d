package com.android.studio.ml.aistudio

/** The Gemini models the image tools can ask for, by [id]. */
enum class GeminiModels(val id: String) {
  GEMINI_FLASH_IMAGE("gemini-2.5-flash-image"),
  IMAGEN("imagen-4.0-generate-001");

  companion object {
    /** The model [id]; an unknown id is an IllegalArgumentException. */
    fun fromId(id: String): GeminiModels =
      entries.find { it.id == id } ?: throw IllegalArgumentException("Unknown Gemini model: '$id'")
  }
}
