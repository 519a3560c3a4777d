// Jewel replacement: Jewel's MimeType of a code block, a plain string wrapper.
package org.jetbrains.jewel.foundation.code

/** A MIME type such as `text/kotlin`, optionally with parameters after `;`. */
@JvmInline
value class MimeType(private val mimeType: String) {
  /** This type without parameters. */
  fun base(): MimeType = MimeType(mimeType.substringBefore(';').trim())

  /** A readable name: the part after the last `/` or `-`, capitalised. */
  fun displayName(): String =
    base().mimeType.substringAfterLast('/').substringAfterLast('-').replaceFirstChar { it.uppercase() }

  override fun toString(): String = mimeType

  /** Well-known types. */
  object Known {
    val TEXT = MimeType("text/plain")
    val KOTLIN = MimeType("text/kotlin")
    val JAVA = MimeType("text/java")
    val PYTHON = MimeType("text/x-python")
    val JSON = MimeType("application/json")
    val XML = MimeType("text/xml")
    val SHELL = MimeType("application/x-sh")

    /** The type for a fenced block's language tag, or [TEXT] when unknown. */
    fun fromMarkdownLanguageName(language: String): MimeType? =
      when (language.lowercase()) {
        "" -> null
        "kotlin", "kt", "kts" -> KOTLIN
        "java" -> JAVA
        "python", "py" -> PYTHON
        "json" -> JSON
        "xml" -> XML
        "sh", "bash", "shell" -> SHELL
        else -> MimeType("text/x-$language")
      }
  }
}
