package com.google.studiobot.controller

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.google.studiobot.agentsdk.impl.tools.QuestionType
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.controller.querybox.toUiCategory
import com.google.studiobot.ui.UserRequestUiState
import com.google.studiobot.ui.querybox.CodeSnippetReference
import com.google.studiobot.ui.querybox.FileReference
import com.google.studiobot.ui.querybox.LocalSymbolReference
import com.google.studiobot.ui.querybox.PromptLibraryReference
import com.google.studiobot.ui.querybox.PsiElementQueryReference
import com.google.studiobot.ui.querybox.QueryReference
import com.google.studiobot.ui.querybox.QueryReference.Category
import com.google.studiobot.ui.querybox.RemoteContextReference
import com.google.studiobot.ui.querybox.SkillReference
import com.google.studiobot.ui.querybox.TerminalReference
import com.google.studiobot.ui.querybox.ToolReference
import java.nio.file.InvalidPathException
import java.nio.file.Path

/**
 * Helper function to convert SDK [QuestionType] to Jewel [UiStateQuestionType].
 */
internal fun QuestionType.toUiStateQuestionType():
  UserRequestUiState.AskUserUiState.UiStateQuestionType {
  // The `when` has no `else`, so adding a `QuestionType` constant stops this from compiling until
  // it is mapped here.
  return when (this) {
    QuestionType.SINGLE_CHOICE ->
      UserRequestUiState.AskUserUiState.UiStateQuestionType.SINGLE_CHOICE

    QuestionType.MULTIPLE_CHOICE ->
      UserRequestUiState.AskUserUiState.UiStateQuestionType.MULTIPLE_CHOICE
  }
}

/**
 * Maps a trajectory reference to a [QueryReference] for the UI, or returns null when it
 * cannot be represented (e.g. an invalid or blank path, or an unparsable snippet label).
 */
internal suspend fun UserQueryStep.UserQueryPayload.Reference.toQueryReference(
  iconResolver: IdeReferenceIconResolver?,
): QueryReference? {
  val uiCategory = category.toUiCategory()
  // With no resolver, or when the resolver returns null, the category's default icon is used.
  val refIcon = iconResolver?.resolveIcon(detailedName, uiCategory) ?: KeyedIcon(uiCategory.defaultIcon)

  // This `when` is an expression with no `else`, so every `Category` needs a branch. A new
  // category must be mapped here or explicitly returned as null.
  return when (uiCategory) {
    Category.PREVIEW,
    Category.CODE -> {
      val detail = detailedName
      val shortLabel = shortName

      // The text before the short name becomes the containing path, without its trailing slash.
      // For example, "src/Foo.kt/bar" with short name "bar" gives "src/Foo.kt". A remainder that
      // is only "/" becomes null.
      val containingFilePath = if (detail.endsWith(shortLabel) && detail != shortLabel) {
        detail.substring(0, detail.length - shortLabel.length).removeSuffix("/").takeIf { it.isNotEmpty() }
      } else {
        null
      }

      PsiElementQueryReference(
        symbolName = shortLabel,
        icon = refIcon,
        uri = detail,
        category = uiCategory,
        containingFilePath = containingFilePath
      )
    }

    Category.FILES,
    Category.FOLDERS -> {
      // `Path.of` throws `InvalidPathException` for strings the platform cannot represent. Such
      // references are dropped instead of failing the whole mapping.
      val filePath = try {
        Path.of(detailedName)
      } catch (e: InvalidPathException) {
        return null
      }
      if (filePath.toString().isBlank()) return null

      // The icon is passed only when it is a `KeyedIcon`; any other icon type becomes null here.
      FileReference(filePath, detailedName, uiCategory, shortName, refIcon as? KeyedIcon)
    }

    Category.TOOLS -> {
      ToolReference(
        toolName = shortName,
        toolDescription = detailedName,
        fullyQualifiedName = detailedName,
        icon = refIcon,
      )
    }

    Category.PROMPT_LIBRARY -> {
      PromptLibraryReference(
        promptName = shortName,
        promptDescription = detailedName,
      )
    }

    Category.REMOTE_CONTEXT -> {
      RemoteContextReference(
        id = detailedName,
        displayName = shortName,
        urlCanBeRead = detailedName,
        icon = refIcon,
      )
    }

     Category.TERMINALS -> {
      TerminalReference(
        displayName = shortName,
        isActive = false,
        icon = refIcon
      )
    }

    Category.SKILLS -> {
      val frontmatter = com.google.studiobot.datamodel.skills.SkillFrontmatter(
        name = shortName,
        description = detailedName
      )
      val skill = com.google.studiobot.datamodel.skills.Skill(
        frontmatter = frontmatter,
        location = Path.of("")
      )
      SkillReference(skill)
    }

    Category.SUGGESTIONS -> {
      LocalSymbolReference(
        displayLabel = shortName,
        uri = detailedName,
        icon = refIcon
      )
    }

    Category.CODE_SNIPPET -> {
      // Labels not shaped like "name (n)" or "name (n-m)" drop the reference entirely.
      val snippetMatch = extractSnippetMetadata(shortName) ?: return null
      val meta = snippetMatch

      CodeSnippetReference(
        fileName = meta.fileName ?: shortName,
        uri = detailedName,
        absolutePath = detailedName,
        range = null, 
        fileIcon = refIcon,
        parentDirectory = "",
        startLine = meta.startLine,
        endLine = meta.endLine,
        pdfDetails = null
      )
    }
  }
}

/**
 * Extracts the file name and zero-based line numbers from a snippet label like "File.kt (10-20)".
 */
fun extractSnippetMetadata(shortName: String): ParsedSnippetTitle? {
  // Group 1 is lazy, so whitespace before the parenthesis is not part of the file name. The range
  // must end the string.
  val regex = Regex("""^(.*?)\s*\((\d+)(?:-(\d+))?\)$""")
  val result = regex.find(shortName) ?: return null
  val fileName = result.groupValues[1]
  val startStr = result.groupValues[2]
  // When the optional "-m" part is absent, group 3 is empty and maps to null.
  val endStr = result.groupValues[3].takeIf { it.isNotEmpty() }

  val start = startStr.toIntOrNull() ?: 1
  val end = endStr?.toIntOrNull() ?: start

  // One-based labels become zero-based. "File.kt (10-20)" gives ("File.kt", 9, 19), and "File.kt
  // (5)" gives ("File.kt", 4, 4).
  return ParsedSnippetTitle(fileName, start - 1, end - 1)
}
