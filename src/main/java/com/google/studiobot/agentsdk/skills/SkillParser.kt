package com.google.studiobot.agentsdk.skills

import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.datamodel.skills.SkillFrontmatter
import com.google.studiobot.datamodel.skills.SkillParsingResult
import com.google.studiobot.datamodel.skills.SkillSource
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import java.io.IOException
import java.nio.file.Paths
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

/**
 * Parses skill files.
 */
object SkillParser {
  private const val FRONTMATTER_DELIMITER = "---"
  /**
   * SafeConstructor builds only standard YAML types such as maps, lists, strings and numbers,
   * never arbitrary classes named in the file.
   */
  private val YAML_PARSER = Yaml(SafeConstructor(LoaderOptions()))

  /**
   * Parses a skill file and returns the parsed skill or an error.
   *
   * The file must contain YAML frontmatter delimited by `---` at the beginning, followed by the skill content.
   *
   * Example format:
   * ```
   * ---
   * name: my-skill
   * description: Does something useful
   * ---
   * # Skill instructions here
   * ```
   *
   * @param file The markdown file containing the skill definition.
   * @return A [SkillParsingResult] containing the parsed skill or error details.
   */
  internal suspend fun parse(file: VirtualFile): SkillParsingResult {
    val filePath = Paths.get(file.path)

    val content = try {
      readAction {
        // Document access needs a read action. A null document becomes the "could not be loaded"
        // error below, while an empty file yields "" and fails the delimiter check instead.
        FileDocumentManager.getInstance().getDocument(file)?.text
      }
    } catch (e: IOException) {
      return SkillParsingResult.Error("Could not read file: ${e.message}", filePath)
    } ?: return SkillParsingResult.Error("File is empty or could not be loaded", filePath)

    if (!content.startsWith(FRONTMATTER_DELIMITER)) {
      return SkillParsingResult.Error(
        "Missing starting frontmatter delimiter",
        filePath
      )
    }

    // Find the second '---' delimiter (after skipping the first 3 chars)
    val endIdx = content.indexOf(FRONTMATTER_DELIMITER, startIndex = 3)
    if (endIdx == -1) {
      return SkillParsingResult.Error("Missing closing frontmatter delimiter", filePath)
    }

    // The first later `---` ends the frontmatter, even inside a value. Example: "---\nname:
    // a\n---\nbody" gives "name: a". The body is never read here.
    val frontmatterText = content.substring(startIndex = 3, endIndex = endIdx).trim()

    // Parse the YAML content into a Map
    val frontmatterMap: Map<*, *> = try {
      // Any YAML failure becomes an Error result rather than propagating.
      YAML_PARSER.load(frontmatterText)
    } catch (e: Exception) {
      return SkillParsingResult.Error("Error parsing YAML frontmatter: ${e.message}", filePath)
    }

    // Non-string values, such as numbers or lists, count as missing.
    val name = frontmatterMap["name"] as? String
    val description = frontmatterMap["description"] as? String

    // Name is checked first, so a file lacking both fields reports only the name.
    if (name == null) {
      return SkillParsingResult.Error("Missing mandatory 'name' field in frontmatter", filePath)
    }

    if (description == null) {
      return SkillParsingResult.Error("Missing mandatory 'description' field in frontmatter", filePath)
    }

    val frontmatter = SkillFrontmatter(name.trim(), description.trim())
    // No source is set here; parseAndLog attaches it.
    return SkillParsingResult.Success(Skill(frontmatter, filePath))
  }

  /**
   * Parses a skill file, logs any errors, and returns the skill if successful.
   *
   * @param file The markdown file containing the skill definition.
   * @param source The source information to attach to the skill.
   * @return The parsed [Skill] with the source attached, or null if parsing failed.
   */
  suspend fun parseAndLog(file: VirtualFile, source: SkillSource): Skill? {
    return when (val result = parse(file)) {
      is SkillParsingResult.Success -> result.skill.copy(source = source)
      is SkillParsingResult.Error -> {
        val logger = Logger.getInstance(SkillParser::class.java)
        logger.warn("Failed to parse skill at ${file.path}: ${result.message}")
        null
      }
    }
  }

  /**
   * Extracts the skill name from file content without full parsing.
   *
   * @param content The file content as a string.
   * @return The skill name, or null if it cannot be extracted.
   */
  fun extractSkillName(content: String): String? {
    if (!content.startsWith(FRONTMATTER_DELIMITER)) {
      return null
    }

    // Same delimiter rules as parse, but each failure yields null instead of a message.
    val endIdx = content.indexOf(FRONTMATTER_DELIMITER, startIndex = 3)
    if (endIdx == -1) {
      return null
    }

    val frontmatterText = content.substring(startIndex = 3, endIndex = endIdx).trim()

    return try {
      // Failures during loading or lookup, including empty or non-map frontmatter, are logged and
      // mapped to null.
      val map = YAML_PARSER.load<Map<*, *>>(frontmatterText)
      (map["name"] as? String)?.trim()
    } catch (e: Exception) {
      val logger = Logger.getInstance(SkillParser::class.java)
      logger.warn("Failed to extract skill name")
      null
    }
  }
}
