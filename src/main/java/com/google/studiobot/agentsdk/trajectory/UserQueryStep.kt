package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.datamodel.data.Blob
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A query of the user, with its attached images and references. */
interface UserQueryStep : TextBaseStep {
  /** Images attached to the query. */
  val blobs: List<Blob>

  /** References and comments that came with the query. */
  val payloads: List<UserQueryPayload>

  /** The step's number in its trajectory, which numbers its steps from 0 as their ids. */
  val stepIndex: Int?
    get() = id.toIntOrNull()

  /** Structured data sent with a query. */
  @Serializable
  sealed interface UserQueryPayload {
    /**
     * A reference typed into the query ([markdownText] at the given range of the query) to the
     * item [fqn] shown as [name].
     */
    @Serializable
    @SerialName("Reference")
    data class Reference(
      val markdownText: String?,
      val markdownTextRangeStart: Int,
      val markdownTextRangeEnd: Int,
      val name: String = "",
      val fqn: String = "",
      val referenceCategory: ReferenceCategory = ReferenceCategory.UNKNOWN,
    ) : UserQueryPayload {
      /** The kind of the referenced item. */
      val category: ReferenceCategory
        get() = referenceCategory

      /** The full name of the referenced item. */
      val detailedName: String
        get() = fqn

      /** The short name of the referenced item. */
      val shortName: String
        get() = name

      /** Start of the reference in the query. */
      val textRangeStart: Int
        get() = markdownTextRangeStart

      /** End of the reference in the query. */
      val textRangeEnd: Int
        get() = markdownTextRangeEnd
    }

    /** Review comments on the markdown artifact [artifactName]. */
    @Serializable
    @SerialName("MarkdownArtifactComments")
    data class MarkdownArtifactComments(
      val artifactName: String,
      val artifactDisplayName: String,
      val comments: List<MarkdownArtifactComment>,
    ) : UserQueryPayload {
      /** The name of the commented file, as shown. */
      val fileName: String
        get() = artifactDisplayName
    }

    /** The kinds of referenced items. */
    @Serializable
    enum class ReferenceCategory {
      UNKNOWN,
      FILES,
      FOLDERS,
      CODE,
      PREVIEW,
      TOOLS,
      PROMPT_LIBRARY,
      SKILLS,
      TERMINALS,
      REMOTE_CONTEXT,
      CODE_SNIPPET,
      SUGGESTIONS,
    }
  }
}

/** One review [comment] on [markdownText] between the given lines of a markdown artifact. */
@Serializable
data class MarkdownArtifactComment(
  val comment: String,
  val markdownText: String,
  val markdownTextRangeStart: Int,
  val markdownTextRangeEnd: Int,
) {
  /** First commented line. */
  val markdownLineRangeStart: Int
    get() = markdownTextRangeStart

  /** Last commented line. */
  val markdownLineRangeEnd: Int
    get() = markdownTextRangeEnd
}
