/*
 * Models an agent's request to read, list, write, delete or rename one file, and builds the prompt
 * the user answers. Construction fixes the path, an optional virtual file and the operation; the
 * lazy matchFile turns these into the local file (for jar content, the jar itself) that project
 * checks, rationale lookups, equality and hashing all use. getApprovalOptions picks one of three
 * option sets (gitignored, in project, outside project) and pairs it with a suggested permission.
 * Options that remember a choice write to context.checker before returning a decision.
 * createRequestRationale runs its checks in a fixed order, and the first message found is the one
 * shown.
 */
package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.agentsdk.permissions.AiExcludeService.ExclusionStatus
import com.google.studiobot.agentsdk.permissions.FilePermission.FileOperation
import com.google.studiobot.agentsdk.permissions.FilePermission.FileOperation.DELETE
import com.google.studiobot.agentsdk.permissions.FilePermission.FileOperation.LIST
import com.google.studiobot.agentsdk.permissions.FilePermission.FileOperation.READ
import com.google.studiobot.agentsdk.permissions.FilePermission.FileOperation.RENAME
import com.google.studiobot.agentsdk.permissions.FilePermission.FileOperation.WRITE
import com.google.studiobot.agentsdk.permissions.FilePermission.FileOperations
import com.google.studiobot.agentsdk.permissions.FilePermission.FileType
import com.google.studiobot.agentsdk.permissions.FilePermission.FileType.EXECUTABLE
import com.google.studiobot.agentsdk.permissions.FilePermission.FileType.NORMAL
import com.google.studiobot.agentsdk.permissions.FilePermission.FileType.SENSITIVE
import com.google.studiobot.agentsdk.permissions.FilePermission.FileTypes
import com.google.studiobot.agentsdk.utils.findVirtualFile
import com.google.studiobot.agentsdk.utils.navigateToPath
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.StandardFileSystems
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/**
 * When type is null, the type property derives it from matchFile and the operation. file defaults
 * to File(pathOrUrl), and virtualFile is looked up with findVirtualFile when the caller gives
 * none. Default arguments are evaluated left to right, so a custom file does not change which path
 * is looked up.
 */
open class FilePermissionRequest(
  val context: PermissionChecker.Context,
  val pathOrUrl: String,
  val file: File = File(pathOrUrl),
  val operation: FileOperation,
  type: FileType? = null,
  val virtualFile: VirtualFile? = findVirtualFile(pathOrUrl),
) : AbstractPermissionRequest() {

  /**
   * The virtual file is not passed here, so the primary constructor's default looks it up from
   * file.path.
   */
  constructor(
    context: PermissionChecker.Context,
    file: File,
    operation: FileOperation,
    type: FileType,
  ) : this(context, file.path, file, operation, type)

  /**
   * path and File both come from the virtual file's NIO path, and the same virtual file is kept,
   * so no lookup by path happens. The companion's request(VirtualFile) uses file.path instead.
   */
  constructor(
    context: PermissionChecker.Context,
    file: VirtualFile,
    operation: FileOperation,
    type: FileType,
  ) : this(
    context,
    file.toNioPath().toString(),
    file.toNioPath().toFile(),
    operation,
    type,
    file,
  )

  /**
   * The File is built from the raw string, so a URL-like string yields a File with that literal
   * name, while findVirtualFile still receives the original string.
   */
  constructor(
    context: PermissionChecker.Context,
    pathOrUrl: String,
    operation: FileOperation,
    type: FileType,
  ) : this(context, pathOrUrl, File(pathOrUrl), operation, type)

  /**
   * Gives the local file that permission rules are matched against; it is computed on first use
   * and then cached. Jar content maps to the jar archive on disk, so every entry of one jar is
   * judged by the jar's location.
   */
  val matchFile: File by
    lazy {
      val baseFile =
        if (virtualFile != null) {
          // The virtual file inside a jar is swapped for the jar's own local file; if the jar
          // cannot be resolved, the plain file is used instead.
          if (virtualFile.fileSystem is JarFileSystem) {
            JarFileSystem.getInstance().getVirtualFileForJar(virtualFile)?.let {
              VfsUtilCore.virtualToIoFile(it)
            } ?: file
          } else {
            // Virtual files outside the local file system have no on-disk form, so the File built
            // from the path is used for them.
            if (virtualFile.isInLocalFileSystem) {
              VfsUtilCore.virtualToIoFile(virtualFile)
            } else {
              file
            }
          }
        } else if (pathOrUrl.contains("!/")) {
          val jarPart = pathOrUrl.substringBefore("!/")
          // Remove jar: prefix or file: prefix
          var path = jarPart.removePrefix("jar:").removePrefix("file:")
          // If it looks like jar:file://, remove the extra slashes
          val firstNonSlash = path.indexOfFirst { it != '/' }
          // A string made only of slashes gives -1 and is left alone. Example: "///home/u/lib.jar"
          // has its first non-slash at index 3; it starts with "//", so substring(2) keeps one
          // slash and gives "/home/u/lib.jar". A path with a single leading slash is left
          // unchanged.
          if (firstNonSlash != -1) {
            // For "///C:/x/lib.jar", the text from index 3 is checked with
            // ShellUtils.isWindowsDriveLetter; if it passes, every leading slash is dropped,
            // giving "C:/x/lib.jar".
            if (ShellUtils.isWindowsDriveLetter(path.substring(firstNonSlash))) {
              path = path.substring(firstNonSlash) // Windows style C:/...
            } else if (path.startsWith("//")) {
              path = path.substring(firstNonSlash - 1) // Unix style /...
            }
          }
          File(path)
        } else {
          file
        }
      // Every branch ends in this same call, so equals, hashCode and the rule checks all compare
      // files in one form.
      baseFile.safeCanonicalFile()
    }

  /**
   * Uses matchFile rather than file, so a jar entry counts as in the project only when its jar
   * file does. Being open, subclasses may override it, and getApprovalOptions and
   * createRequestRationale both call it.
   */
  open fun isInProject(): Boolean {
    return ProjectFilePermission.isInProject(matchFile, context.project)
  }

  /**
   * Returns null when no virtual file was resolved. Otherwise the exclusion service is queried
   * inside a read action.
   */
  open fun getAiExclusionStatus(): ExclusionStatus? {
    return virtualFile?.let {
      runReadAction { AiExcludeService.getInstance(context.project).getExclusionStatus(it) }
    }
  }

  /**
   * Because this initializer reads matchFile, a null type forces the lazy matchFile to run during
   * construction, including any jar resolution. An explicit type skips that work.
   */
  val type: FileType = type ?: FileType.getFileType(matchFile, operation)

  /**
   * Uses file, not matchFile, so the user sees the requested path (relative to the project when
   * possible) rather than the jar that rules are matched against.
   */
  fun displayPath(): String = getDisplayPath(context, file)

  override fun displayName(): String = "The agent wants permission to ${operation.verb} ${displayPath()}"

  /**
   * Returns every shared file permission, whatever the context or the request.
   */
  override fun associatedPermissions(context: PermissionChecker.Context): List<Permission> =
    SharedPermissions.ALL_FILE_PERMISSIONS

  /**
   * Builds one of three prompts. A gitignored file whose access is not yet allowed gets three
   * options; a file in the project gets four; a file outside it gets six. In every set, the first
   * two options are "Allow" once and "Cancel", and neither changes stored state.
   */
  override fun getApprovalOptions(
    context: PermissionChecker.Context,
    brief: Boolean,
  ): PermissionRequest.ApprovalOptions {
    val inProject = isInProject()
    val suggestedFileTypes = suggestFileTypes()
    // For gitignored files, we allow the user to still give the permission for using
    // this one time only.
    val isGitignored = getAiExclusionStatus() == ExclusionStatus.EXCLUDED_BY_GITIGNORE

    val suggestedPermission = suggestFilePermission(suggestedFileTypes, inProject)
    // Marked as the default option. It approves only this request. A path with a blank name, such
    // as a file-system root, falls back to the display path in the description.
    val allowOnceOption =
      ApprovalOptionImpl(
        optionName = "Allow",
        description =
          "Allow ${operation.gerund} ${if (file.name.isNotBlank()) file.name else displayPath()} once, but ask again next time",
        isDefault = true,
      ) {
        PermissionDecision.APPROVED
      }

    val denyOption =
      ApprovalOptionImpl(
        optionName = "Cancel and do not allow",
        description = "Don't allow this time, but ask again next time",
      ) {
        PermissionDecision.DENIED
      }
    // Describes the suggested types, not this file's type. For example, a read of an executable
    // file is described with FileTypes.NON_SENSITIVE.
    val allowFileTypesDesc = suggestedFileTypes.displayName()
    // Only the gitignored branch uses this text; the other two branches build their own question.
    // A SENSITIVE type is checked before the operation, so reading a sensitive file is phrased
    // "read and write".
    val question =
      StringBuilder().apply {
        append(
          buildString {
            if (brief) {
              append("The agent also needs permission to ")
            } else {
              append("The agent needs your permission to ")
            }
            when {
              type == FileType.SENSITIVE -> append("read and write")
              operation == FileOperation.WRITE -> append("make changes to")
              operation == FileOperation.LIST -> append("list the files in")
              else -> append(operation.verb)
            }
            // A markdown link whose target is the file URL. Clicks on it reach onUrlClick, which
            // navigates to that path in the project.
            append(" [${displayPath()}](${VfsUtilCore.fileToUrl(file)}).")
          }
        )

        appendRationale(context)
      }

    // Only WRITE gets the edit icon; read, list, delete and rename all show the read icon.
    val iconEnum =
      if (operation == FileOperation.WRITE) {
        ToolIconEnum.EDIT
      } else {
        ToolIconEnum.READ
      }

    // The same verb chain as in the question above, kept separate for the in-project and
    // outside-project wording.
    val allowedFileTypeVerbDesc =
      when {
        type == FileType.SENSITIVE -> "read and write"
        operation == FileOperation.WRITE -> "make changes to"
        operation == FileOperation.LIST -> "list the files in"
        else -> operation.verb
      }
    // NORMAL reads as plain "files"; any other type uses its display name, e.g. "Allow agents and
    // tools to write <executable name> in this project?".
    val allowedFileTypesVerb = if (type == FileType.NORMAL) "files" else type.displayName

    val url = VfsUtilCore.fileToUrl(file)
    val onUrlClick: (String) -> Unit = { navigateToPath(context.project, it) }
    // Checked before the project test, so a gitignored file gets this option set wherever it
    // lives, unless gitignored access was already granted.
    if (isGitignored && !isGitIgnoredFileAccessAllowed(context)) {
      return ApprovalOptionsImpl(
        context.project,
        this,
        suggestedPermission,
        context.checker,
        iconEnum,
        question.toString(),
        onUrlClick = onUrlClick,
        options = listOf(
          allowOnceOption,
          denyOption,
          ApprovalOptionImpl(
            description =
              "Allow this operation and also allow agents to access gitignored files in this project",
            optionName = "Allow, and allow accessing all git-ignored files",
          ) {
            // Approves gitignored access for the whole project, not suggestedPermission, so later
            // requests still go through the normal operation and type checks.
            context.checker.updateState(SharedPermissions.ACCESS_GIT_IGNORED_FILES_PERMISSION) {
              PermissionState.STATE_APPROVED
            }
            PermissionDecision.APPROVED
          },
        )
      )
    }

    // In-project files get permanent allow and deny options for the suggested permission, with no
    // folder scoping.
    return if (inProject) {
      ApprovalOptionsImpl(
        context.project,
        this,
        suggestedPermission,
        context.checker,
        iconEnum,
        buildString {
          if (brief) {
            append("The agent also needs permission to ")
          } else {
            append("The agent needs your permission to ")
          }
          append("$allowedFileTypeVerbDesc [${displayPath()}]($url).")
          appendRationale(context)
          if (!brief) {
            appendLine()
            append(
              "Allow agents and tools to ${operation.verb} $allowedFileTypesVerb in this project?"
            )
          }
        },
        onUrlClick = onUrlClick,
        options =
          listOf(
            allowOnceOption,
            denyOption,
            ApprovalOptionImpl(
              optionName = "Always allow",
              description =
                "Always allow ${operation.gerund} $allowFileTypesDesc in this project",
            ) {
              // Marks the suggested permission approved for good, covering every file of the
              // suggested types for this operation group.
              context.checker.updateState(suggestedPermission) { PermissionState.STATE_APPROVED }
              PermissionDecision.APPROVED
            },
            ApprovalOptionImpl(
              optionName = "Never allow",
              description =
                "Never allow ${operation.gerund} $allowFileTypesDesc in this project, so don't ask again",
            ) {
              // Stores a lasting denial. createRationaleForDeniedPermissions can later report it
              // when the stored state is a SimplePermissionState.
              context.checker.updateState(suggestedPermission) { PermissionState.STATE_DENIED }
              PermissionDecision.DENIED
            },
          ),
      )
    } else {
      // Falls back to the first file-system root when the file has no parent, e.g.
      // File("notes.txt") built from a bare relative name.
      val startFolder = file.parentFile ?: File.listRoots()[0]
      ApprovalOptionsImpl(
        context.project,
        this,
        suggestedPermission,
        context.checker,
        iconEnum,
        buildString {
          if (brief) {
            append("The agent also needs permission to ")
          } else {
            append("The agent needs your permission to ")
          }
          append("$allowedFileTypeVerbDesc [${displayPath()}]($url) outside of this project.")
          appendRationale(context)
          if (!brief) {
            appendLine()
            append(
              "Allow agents and tools to ${operation.verb} $allowedFileTypesVerb outside this project?"
            )
          }
        },
        onUrlClick = onUrlClick,
        options =
          listOf(
            allowOnceOption,
            denyOption,
            ApprovalOptionImpl(
              optionName = "Allow ${operation.gerund} ${if (operation == READ) "files" else allowFileTypesDesc} in the parent folder",
              description = "Allow ${operation.gerund} in ${getDisplayPath(context, startFolder)}",
            ) {
              // Adds the parent folder to the suggested permission's included files. The state
              // update is delegated to FilePermissionState.updateIncludedFiles.
              context.checker.updateState(suggestedPermission) { state ->
                FilePermissionState.updateIncludedFiles(state, listOf(startFolder))
              }
              PermissionDecision.APPROVED
            },
            ApprovalOptionImpl(
              description =
                "Choose one or more folders where the agent is allowed to ${operation.verb} files",
              optionName = "Pick folders",
            ) {
              // Lets the user pick several files or folders. When the request's parent folder
              // exists in the local file system, the chooser is limited to it as its root.
              val descriptor =
                FileChooserDescriptorFactory.multiFilesOrDirs()
                  .withTitle("Pick parent folder where ${operation.gerund} is allowed")
              file.parentFile?.let { parent ->
                StandardFileSystems.local().findFileByPath(parent.path)?.let {
                  descriptor.withRoots(it)
                }
              }
              var files: List<VirtualFile> = emptyList()
              // Runs the chooser on the UI thread and blocks until it closes. The result is
              // written into the captured var, which is read only after invokeAndWait returns.
              ApplicationManager.getApplication().invokeAndWait {
                files =
                  FileChooser.chooseFiles(descriptor, null, null).toList()
              }
              // A cancelled or empty choice leaves stored state unchanged and returns ASK.
              if (files.isNotEmpty()) {
                val folders = files.map { virtualFile -> VfsUtilCore.virtualToIoFile(virtualFile) }
                context.checker.updateState(suggestedPermission) { state ->
                  FilePermissionState.updateIncludedFiles(state, folders)
                }
                // The folders picked need not contain this file, so the decision is recomputed by
                // the checker against the updated state rather than assumed approved.
                runReadActionBlocking { context.checker.getDecision(context, this@FilePermissionRequest) }
              } else {
                PermissionDecision.ASK
              }
            },
            ApprovalOptionImpl(
              optionName = "Allow ${operation.gerund} all files",
              description = "Allow ${operation.gerund} any file on this computer",
            ) {
              // Adds File("*") to the included files, which this option describes as allowing any
              // file on the computer.
              context.checker.updateState(suggestedPermission) { state ->
                FilePermissionState.updateIncludedFiles(
                  state,
                  listOf(File("*")),
                )
              }
              PermissionDecision.APPROVED
            },
            ApprovalOptionImpl(
              optionName = "Never allow",
              description =
                "Never allow ${operation.gerund} any files outside the project, and don't ask again",
            ) {
              // Mirrors the "all files" option, putting File("*") in the excluded list instead of
              // the included one.
              context.checker.updateState(suggestedPermission) { state ->
                FilePermissionState.updateExcludedFiles(
                  state,
                  listOf(File("*")),
                )
              }
              PermissionDecision.DENIED
            },
          ),
      )
    }
  }

  /**
   * A sensitive classification is always kept. Read, list, delete and rename suggest NON_SENSITIVE
   * so that one choice covers more files, while a write keeps the type of this file. This
   * starts from the request's type, so an explicit type is respected.
   */
  private fun suggestFileTypes(): FileTypes {
    val suggestedFileTypes =
      FileTypes(type, suggestForMatchingType = true)
    if (suggestedFileTypes.contains(FileType.SENSITIVE)) {
      return suggestedFileTypes
    }
    // Example: a READ of an EXECUTABLE file returns FileTypes.NON_SENSITIVE, while a WRITE of the
    // same file keeps the executable-based FileTypes.
    if (
      operation == FileOperation.READ ||
        operation == FileOperation.LIST ||
        operation == FileOperation.DELETE ||
        operation == FileOperation.RENAME
    ) {
      return FileTypes.NON_SENSITIVE
    }
    return suggestedFileTypes
  }

  /**
   * A sensitive suggestion always maps to the shared sensitive permission, in or out of the
   * project. Otherwise operations are grouped in pairs, e.g. RENAME maps to DELETE_AND_RENAME. The
   * first shared permission of the right kind with equal operations and file types is reused; if
   * none matches, a new one is created.
   */
  private fun suggestFilePermission(
    suggestedFileTypes: FileTypes,
    inProject: Boolean,
  ): Permission {
    // Suggest a named permission state that represents what the user would most likely want
    if (suggestedFileTypes.contains(SENSITIVE)) {
      return SharedPermissions.SENSITIVE_FILES_PERMISSION
    }
    val fileOperations =
      when (operation) {
        READ,
        LIST -> FileOperations.READ_AND_LIST
        DELETE,
        RENAME -> FileOperations.DELETE_AND_RENAME
        else -> FileOperations(operation)
      }
    // Order in ALL_FILE_PERMISSIONS decides the result if more than one entry matches.
    return SharedPermissions.ALL_FILE_PERMISSIONS.firstOrNull { permission ->
      if (inProject) {
        permission is ProjectFilePermission &&
          permission.fileOperations == fileOperations &&
          permission.fileTypes == suggestedFileTypes
      } else {
        permission is FilePermission &&
          permission.fileOperations == fileOperations &&
          permission.fileTypes == suggestedFileTypes
      }
    }
      ?: if (inProject) {
        // A permission created here for the project starts in STATE_ASK. The non-project one below
        // is created without a state argument.
        ProjectFilePermission.create(
          fileOperations = fileOperations,
          fileTypes = suggestedFileTypes,
          state = PermissionState.STATE_ASK,
        )
      } else {
        FilePermission.create(fileOperations, fileTypes = suggestedFileTypes)
      }
  }

  /**
   * The gitignore message comes first, then the outside-project, file-type and earlier-denial
   * explanations, in that order. The first non-null text wins, and null means there is nothing
   * extra to explain.
   */
  override fun createRequestRationale(context: PermissionChecker.Context): String? {
    val settings = context.checker.settings
    val inProject = isInProject()
    val exclusionStatus = getAiExclusionStatus()
    if (exclusionStatus == ExclusionStatus.EXCLUDED_BY_GITIGNORE && !isGitIgnoredFileAccessAllowed(context)) {
      return "This file is .gitignored, which normally means it's not available to the agent, " +
          "but you can (1) allow this operation this one time, or (2) allow accessing all " +
          ".gitignore'd files (along with the normal permission constraints on these files, " +
          "such as permission to write, and so on.)"
    }
    createRationaleForEscalationOutsideProject(settings, inProject)?.let {
      return it
    }
    createRationaleForEscalationOfFileType(settings)?.let {
      return it
    }
    createRationaleForDeniedPermissions(settings, inProject)?.let {
      return it
    }
    return null
  }

  /**
   * Returns null for in-project files. It explains when a matching project-wide permission is
   * already approved but this file lies outside the project.
   */
  private fun createRationaleForEscalationOutsideProject(
    settings: PermissionSettings,
    inProject: Boolean,
  ): String? {
    if (inProject) {
      // Escalation doesn't happen for files inside the project
      return null
    }
    // If we've already approved the associated project permission, explain what is still missing
    val projectPermissions: List<ProjectFilePermission> =
      when (operation) {
        READ,
        LIST -> {
          listOf(SharedPermissions.READ_PROJECT_FILE_PERMISSION)
        }
        DELETE,
        RENAME -> {
          listOf(SharedPermissions.DELETE_PROJECT_FILE_PERMISSION)
        }
        // SENSITIVE writes get an empty list here and are handled by the separate check further
        // down.
        WRITE -> {
          when (type) {
            NORMAL -> listOf(SharedPermissions.WRITE_PROJECT_FILE_PERMISSION)
            EXECUTABLE ->
              listOf(
                SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION,
                SharedPermissions.WRITE_PROJECT_FILE_PERMISSION,
              )
            else -> emptyList()
          }
        }
      }
    // Read and list never yield a message from this loop, although their project permission is
    // looked up above.
    if (operation != READ && operation != LIST) {
      for (permission in projectPermissions) {
        val permissionState = settings.getPermissionState(permission)
        // Example: an EXECUTABLE write outside the project, with WRITE_PROJECT_FILE_PERMISSION
        // approved but lacking that type, produces the message with " and for " plus the
        // executable display name. The executable project permission is checked first.
        if (SimplePermissionState.isApproved(permissionState)) {
          val typeDetails =
            if (permission.fileTypes.contains(type)) {
              ""
            } else {
              " and for ${type.displayName}"
            }
          return "You have already allowed ${operation.gerund} in the project, but not **outside** the project$typeDetails"
        }
      }
    }

    // Approval of either project write permission produces the "outside and sensitive" message for
    // a sensitive write.
    if (operation == FileOperation.WRITE && type == FileType.SENSITIVE) {
      val list = listOf(SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION, SharedPermissions.WRITE_PROJECT_FILE_PERMISSION)
      for (permission in list) {
        val permissionState = settings.getPermissionState(permission)
        if (SimplePermissionState.isApproved(permissionState)) {
          return "You have already allowed ${operation.gerund} files in the project, but this file is **outside** the project and is **sensitive**"
        }
      }
    }
    return null
  }

  /**
   * Looks for permissions already granted for other folders or for a simpler type, and explains
   * what this request adds on top. Three checks run in order, and the first one that finds
   * something supplies the message.
   */
  private fun createRationaleForEscalationOfFileType(settings: PermissionSettings): String? {
    // If we've already approved the associated permission in another folder, say so
    val filePermissions: List<FilePermission> =
      when (operation) {
        READ,
        LIST -> {
          listOf(SharedPermissions.READ_FILE_PERMISSION)
        }
        DELETE,
        RENAME -> {
          listOf(SharedPermissions.DELETE_FILE_PERMISSION)
        }
        WRITE -> {
          when (type) {
            NORMAL -> listOf(SharedPermissions.WRITE_FILE_PERMISSION)
            EXECUTABLE ->
              listOf(
                SharedPermissions.WRITE_EXECUTABLE_FILE_PERMISSION,
                SharedPermissions.WRITE_FILE_PERMISSION,
              )
            SENSITIVE -> listOf(SharedPermissions.SENSITIVE_FILES_PERMISSION)
          }
        }
      }
    for (permission in filePermissions) {
      // Only folder-scoped FilePermissionState values count; any other state is skipped.
      val state = settings.getPermissionState(permission) as? FilePermissionState ?: continue
      // A state with no included files, or one that already includes matchFile, gives no folder
      // reason here.
      if (state.includedFiles.isEmpty() || state.isIncluded(matchFile)) {
        continue
      }
      val typeDetails =
        if (permission.fileTypes.contains(type)) {
          " for ${type.displayName}, but not in this folder"
        } else {
          ", but not in this folder and for ${type.displayName}"
        }
      return "You have already allowed ${operation.gerund}$typeDetails"
    }

    // If a simpler file type is already allowed in this folder, point out that the
    // requested, more demanding type is not.
    val simplerTypePermissions: List<FilePermission> =
      when (operation) {
        READ,
        LIST -> {
          emptyList()
        }
        DELETE,
        RENAME -> {
          listOf(SharedPermissions.DELETE_FILE_PERMISSION)
        }
        WRITE -> {
          when (type) {
            EXECUTABLE -> listOf(SharedPermissions.WRITE_FILE_PERMISSION)
            SENSITIVE ->
              listOf(
                SharedPermissions.WRITE_FILE_PERMISSION,
                SharedPermissions.WRITE_EXECUTABLE_FILE_PERMISSION,
              )
            else -> emptyList()
          }
        }
        else -> emptyList()
      }
    // Reports a permission whose included files cover matchFile, but for a less demanding type,
    // e.g. plain WRITE_FILE_PERMISSION covering the folder of an executable the agent wants to
    // write.
    for (permission in simplerTypePermissions) {
      val state = settings.getPermissionState(permission) as? FilePermissionState ?: continue
      if (!state.isIncluded(matchFile)) {
        continue
      }
      val otherType = permission.fileTypes
      return "You have already allowed ${operation.gerund} **${otherType.displayName()}** in this folder, but not **${type.displayName}**"
    }

    // Similarly, if you have $X for WRITE NORMAL files, and are now wanting to write
    // EXECUTABLE files,
    val typeMismatch =
      when (operation) {
        FileOperation.WRITE -> {
          when (type) {
            FileType.EXECUTABLE -> {
              if (
                SimplePermissionState.isApproved(
                  settings.getPermissionState(SharedPermissions.WRITE_PROJECT_FILE_PERMISSION)
                )
              ) {
                "You have already allowed writing files in the project, but not **executable** files"
              } else {
                null
              }
            }
            FileType.SENSITIVE -> {
              if (
                SimplePermissionState.isApproved(
                  settings.getPermissionState(SharedPermissions.WRITE_PROJECT_FILE_PERMISSION)
                ) ||
                  SimplePermissionState.isApproved(
                    settings.getPermissionState(
                      SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION
                    )
                  )
              ) {
                "You have already allowed writing files in the project, but not **sensitive** files"
              } else {
                null
              }
            }
            else -> null
          }
        }
        else -> null
      }
    if (typeMismatch != null) {
      return typeMismatch
    }
    return null
  }

  /**
   * Picks project or global permissions according to where the file is. The lists are ordered so
   * the broadest or strictest permission for the type is checked first, and the first denial found
   * is reported.
   */
  private fun createRationaleForDeniedPermissions(
    settings: PermissionSettings,
    inProject: Boolean,
  ): String? {
    // If we've already denied the associated project permission, complain to the user
    val deniedPermissions: List<Permission> =
      if (inProject) {
        when (operation) {
          READ,
          LIST -> {
            listOf(SharedPermissions.READ_PROJECT_FILE_PERMISSION)
          }
          DELETE,
          RENAME -> {
            listOf(SharedPermissions.DELETE_PROJECT_FILE_PERMISSION)
          }
          WRITE -> {
            when (type) {
              NORMAL -> listOf(SharedPermissions.WRITE_PROJECT_FILE_PERMISSION)
              EXECUTABLE ->
                listOf(
                  SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION,
                  SharedPermissions.WRITE_PROJECT_FILE_PERMISSION,
                )
              SENSITIVE ->
                listOf(
                  SharedPermissions.SENSITIVE_FILES_PERMISSION,
                  SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION,
                  SharedPermissions.WRITE_PROJECT_FILE_PERMISSION,
                )
            }
          }
        }
      } else {
        when (operation) {
          READ,
          LIST -> {
            listOf(SharedPermissions.READ_FILE_PERMISSION)
          }
          DELETE,
          RENAME -> {
            listOf(SharedPermissions.DELETE_FILE_PERMISSION)
          }
          WRITE -> {
            when (type) {
              NORMAL -> listOf(SharedPermissions.WRITE_FILE_PERMISSION)
              EXECUTABLE ->
                listOf(
                  SharedPermissions.WRITE_EXECUTABLE_FILE_PERMISSION,
                  SharedPermissions.WRITE_FILE_PERMISSION,
                )
              SENSITIVE ->
                listOf(
                  SharedPermissions.SENSITIVE_FILES_PERMISSION,
                  SharedPermissions.WRITE_EXECUTABLE_FILE_PERMISSION,
                  SharedPermissions.WRITE_FILE_PERMISSION,
                )
            }
          }
        }
      }
    for (permission in deniedPermissions) {
      val permissionState = settings.getPermissionState(permission)
      // A simple state denies globally. A folder-scoped state denies only when its excluded files
      // cover matchFile, and other state kinds are ignored.
      if (permissionState is SimplePermissionState) {
        val decision = permissionState.decision
        if (decision is PermissionDecision.Denied) {
          return "You have already denied ${operation.gerund} files in the project"
        }
      } else if (permissionState is FilePermissionState) {
        if (permissionState.isExcluded(matchFile)) {
          return "You have already denied ${operation.gerund} files in this folder"
        }
      }
    }
    return null
  }

  /**
   * Compares only operation, matchFile and type, so context, the original path and the virtual
   * file are ignored. Two requests for different entries of one jar, with the same operation and
   * type, are therefore equal. Requiring the exact same class keeps a subclass from ever equaling
   * this class.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false
    other as FilePermissionRequest

    if (operation != other.operation) return false
    if (!FileUtil.filesEqual(matchFile, other.matchFile)) return false
    if (type != other.type) return false

    return true
  }

  /**
   * Uses FileUtil.fileHashCode to match the FileUtil.filesEqual test in equals, so equal requests
   * hash alike.
   */
  override fun hashCode(): Int {
    var result = operation.hashCode()
    result = 31 * result + FileUtil.fileHashCode(matchFile)
    result = 31 * result + type.hashCode()
    return result
  }

  companion object {
    /**
     * The parameter order differs from the primary constructor (virtualFile before operation), so
     * callers should use named arguments. A null fileType lets the type be derived.
     */
    fun request(
      context: PermissionChecker.Context,
      pathOrUrl: String,
      file: File = File(pathOrUrl),
      virtualFile: VirtualFile? = findVirtualFile(pathOrUrl),
      operation: FileOperation,
      fileType: FileType? = null,
    ): FilePermissionRequest =
      FilePermissionRequest(context, pathOrUrl, file, operation, fileType, virtualFile)

    /**
     * The virtual file is looked up from file.path by the constructor's default, and the type is
     * derived.
     */
    fun request(
      context: PermissionChecker.Context,
      file: File,
      operation: FileOperation,
    ): FilePermissionRequest = FilePermissionRequest(context, file.path, file, operation, null)

    /**
     * Uses the virtual file's own path string, not a NIO path, and passes the file itself, so
     * matchFile follows the virtual-file branch even for paths containing "!/".
     */
    fun request(
      context: PermissionChecker.Context,
      file: VirtualFile,
      operation: FileOperation,
    ): FilePermissionRequest {
      val path = file.path
      return FilePermissionRequest(context, path, File(path), operation, null, file)
    }

    fun getDisplayPath(context: PermissionChecker.Context, file: File): String =
      getDisplayPath(context.project, file)

    /**
     * Tries, in order: a path relative to the project base path, a path relative to the guessed
     * project directory, and finally a location relative to the user home.
     */
    fun getDisplayPath(project: Project?, file: File): String {
      val path = FileUtil.toCanonicalPath(file.absolutePath)
      if (project != null) {
        val basePath = project.basePath
        if (basePath != null) {
          val basePathEq = basePath == path
          // Excluding the base path itself keeps the index below from reading past the end of
          // path. Example: base "/p/app" and path "/p/app/src/A.kt" have '/' at index 6, so prefix
          // 7 yields "src/A.kt".
          if (path.startsWith(basePath) && !basePathEq) {
            val prefix =
              if (path[basePath.length] == '/' || path[basePath.length] == '\\') {
                basePath.length + 1
              } else if (basePath.endsWith('/') || basePath.endsWith('\\')) {
                basePath.length
              } else {
                -1
              }
            // A sibling folder whose name merely starts with the project folder name is not inside it
            if (prefix >= 0) {
              return path.substring(prefix)
            }
          }
        }

        // If the file is not in the project, but we can compute the relative path from
        // the project root to the file, then use that:
        val projectDir = project.guessProjectDir()
        // Reached for files outside the base path, or when the project has no base path. The file
        // must exist in the local file system, and a null or blank relative path falls through to
        // the home-relative form.
        if (projectDir != null) {
          val virtualFile = StandardFileSystems.local().findFileByPath(path)
          if (virtualFile != null) {
            val relativePath = VfsUtilCore.getRelativePath(virtualFile, projectDir)
            if (!relativePath.isNullOrBlank()) {
              return relativePath
            }
          }
        }
      }
      // Also the result when project is null.
      return FileUtil.getLocationRelativeToUserHome(path)
    }
  }
}
