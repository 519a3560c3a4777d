package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.datamodel.icons.ToolIconEnum
import java.io.File
import java.io.IOException

/**
 * Permission for [fileOperations] on [fileTypes] anywhere on this computer, for the folders its
 * [FilePermissionState] includes.
 */
open class FilePermission(
  id: String,
  displayName: String,
  val fileOperations: FileOperations,
  val fileTypes: FileTypes,
  hint: String = "",
  icon: ToolIconEnum = ToolIconEnum.READ,
) : Permission(id, displayName, hint, icon) {

  override val defaultState: PermissionState = FilePermissionState()

  /** Excluded folders deny, included folders approve; anything else is left to others. */
  override fun match(
    context: PermissionChecker.Context,
    request: PermissionRequest,
    state: PermissionState,
  ): PermissionDecision? {
    if (request !is FilePermissionRequest) return null
    if (request.operation !in fileOperations || request.type !in fileTypes) return null
    val fileState = state.toFilePermissionState()
    return when {
      fileState.isExcluded(request.matchFile) -> PermissionDecision.DENIED
      fileState.isIncluded(request.matchFile) -> PermissionDecision.APPROVED
      else -> null
    }
  }

  /** What is done to a file. */
  enum class FileOperation(val verb: String, val gerund: String) {
    READ("read", "reading"),
    LIST("list", "listing"),
    WRITE("write", "writing"),
    DELETE("delete", "deleting"),
    RENAME("rename", "renaming"),
  }

  /** A set of [FileOperation]s one permission covers. */
  data class FileOperations(val operations: Set<FileOperation>) {
    constructor(vararg operations: FileOperation) : this(operations.toSet())

    operator fun contains(operation: FileOperation): Boolean = operation in operations

    override fun toString(): String = operations.joinToString("_") { it.name.lowercase() }

    companion object {
      val READ_AND_LIST = FileOperations(FileOperation.READ, FileOperation.LIST)
      val DELETE_AND_RENAME = FileOperations(FileOperation.DELETE, FileOperation.RENAME)
      val ALL = FileOperations(FileOperation.entries.toSet())
    }
  }

  /** The kind of a file, by how much harm a change to it can do. */
  enum class FileType(val displayName: String) {
    NORMAL("normal files"),
    EXECUTABLE("executable files"),
    SENSITIVE("sensitive files");

    companion object {
      private val SENSITIVE_NAMES =
        setOf(".env", ".netrc", ".npmrc", ".pypirc", "credentials", "credentials.json", "secrets.properties")
      private val SENSITIVE_EXTENSIONS = setOf("jks", "keystore", "p12", "pfx", "pem", "key")
      private val SENSITIVE_FOLDERS = setOf(".ssh", ".gnupg", ".aws", ".git")
      private val EXECUTABLE_EXTENSIONS = setOf("sh", "bash", "zsh", "bat", "cmd", "ps1", "exe", "command")

      /** Classifies [file]; a listing is always of a normal folder. */
      fun getFileType(file: File, operation: FileOperation): FileType {
        val name = file.name.lowercase()
        val sensitive =
          name in SENSITIVE_NAMES || name.startsWith(".env.") || name.startsWith("id_rsa") ||
            name.startsWith("id_ed25519") || file.extension.lowercase() in SENSITIVE_EXTENSIONS ||
            file.toPath().any { it.toString() in SENSITIVE_FOLDERS }
        return when {
          sensitive -> SENSITIVE
          operation == FileOperation.LIST -> NORMAL
          name == "gradlew" || file.extension.lowercase() in EXECUTABLE_EXTENSIONS -> EXECUTABLE
          file.isFile && file.canExecute() -> EXECUTABLE
          else -> NORMAL
        }
      }
    }
  }

  /** A set of [FileType]s one permission covers. */
  data class FileTypes(val types: Set<FileType>) {
    /**
     * The types of [type]; with [suggestForMatchingType], an executable file also brings normal
     * files, the set a permission for it would cover.
     */
    constructor(type: FileType, suggestForMatchingType: Boolean = false) :
      this(if (suggestForMatchingType && type == FileType.EXECUTABLE) NON_SENSITIVE.types else setOf(type))

    operator fun contains(type: FileType): Boolean = type in types

    /** Names the types, for example "files" for all non-sensitive ones. */
    fun displayName(): String =
      if (this == NON_SENSITIVE) "files" else types.joinToString(" and ") { it.displayName }

    override fun toString(): String = types.joinToString("_") { it.name.lowercase() }

    companion object {
      val NON_SENSITIVE = FileTypes(setOf(FileType.NORMAL, FileType.EXECUTABLE))
    }
  }

  companion object {
    /** A permission for [fileOperations] on [fileTypes], named after them. */
    fun create(fileOperations: FileOperations, fileTypes: FileTypes): FilePermission =
      FilePermission(
        "file.$fileOperations.$fileTypes",
        "${fileOperations.operations.first().verb.replaceFirstChar { it.uppercase() }} ${fileTypes.displayName()}",
        fileOperations,
        fileTypes,
      )
  }
}

/** The canonical form of this file, or its absolute form when that cannot be computed. */
internal fun File.safeCanonicalFile(): File =
  try {
    canonicalFile
  } catch (e: IOException) {
    absoluteFile
  }

/** True if the user allowed agents to access files that git ignores. */
internal fun isGitIgnoredFileAccessAllowed(context: PermissionChecker.Context): Boolean =
  SimplePermissionState.isApproved(
    context.checker.settings.getPermissionState(SharedPermissions.ACCESS_GIT_IGNORED_FILES_PERMISSION)
  )
