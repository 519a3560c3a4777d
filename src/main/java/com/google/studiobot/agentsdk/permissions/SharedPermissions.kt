/*
 * Declares the fixed permission values that agents and tools share. Shell, device and web access
 * use simple permissions. File access is split into permissions for project files and permissions
 * for files in general, each defined by a set of file operations and a set of file types. All nine
 * file permissions are gathered into one list whose order the file checks use.
 */
package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.agentsdk.permissions.FilePermission.FileOperation
import com.google.studiobot.agentsdk.permissions.FilePermission.FileOperations
import com.google.studiobot.agentsdk.permissions.FilePermission.FileType
import com.google.studiobot.agentsdk.permissions.FilePermission.FileTypes
import com.google.studiobot.datamodel.icons.ToolIconEnum

/** The permissions every agent and tool shares. */
object SharedPermissions {
  /**
   * This uses ExecutePermission rather than SimplePermission, and passes no icon.
   */
  val EXECUTE_PERMISSION =
    ExecutePermission("execute", "Run shell commands", "Allow the agent to run shell commands")

  val DEVICE_ACCESS =
    SimplePermission("device.access", "Access connected devices", "Allow the agent to use connected devices", ToolIconEnum.DEVICE)

  val WEB_SEARCH_PERMISSION =
    SimplePermission("web.search", "Search the web", "Allow the agent to search the web", ToolIconEnum.WEB)

  val READ_URL_PERMISSION =
    SimplePermission("web.read", "Read a web page", "Allow the agent to read web pages", ToolIconEnum.WEB)

  /**
   * Unlike the device and web permissions, this one sets no icon.
   */
  val ACCESS_GIT_IGNORED_FILES_PERMISSION =
    SimplePermission("project.files.gitignored", "Access git-ignored files", "Allow the agent to access files that git ignores")

  /** Reading project files is allowed until the user says otherwise. */
  val READ_PROJECT_FILE_PERMISSION =
    ProjectFilePermission(
      "project.files.read", "Read files in the project", FileOperations.READ_AND_LIST,
      FileTypes.NON_SENSITIVE, PermissionState.STATE_APPROVED,
    )

  /**
   * Only FileType.NORMAL files can be written. No state is passed, so this takes the constructor's
   * default state, unlike the approved project read permission.
   */
  val WRITE_PROJECT_FILE_PERMISSION =
    ProjectFilePermission(
      "project.files.write", "Write files in the project", FileOperations(FileOperation.WRITE),
      FileTypes(FileType.NORMAL), icon = ToolIconEnum.EDIT,
    )

  /**
   * This has the same WRITE operation as the permission above and differs from it only in its file
   * types, FileTypes.NON_SENSITIVE.
   */
  val WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION =
    ProjectFilePermission(
      "project.files.write.executable", "Write executable files in the project",
      FileOperations(FileOperation.WRITE), FileTypes.NON_SENSITIVE, icon = ToolIconEnum.EDIT,
    )

  val DELETE_PROJECT_FILE_PERMISSION =
    ProjectFilePermission(
      "project.files.delete", "Delete files in the project", FileOperations.DELETE_AND_RENAME,
      FileTypes.NON_SENSITIVE, icon = ToolIconEnum.EDIT,
    )

  /**
   * This is the counterpart of the project read permission for files in general. It has the same
   * operations and types, but its state is left at the default.
   */
  val READ_FILE_PERMISSION =
    FilePermission("files.read", "Read files", FileOperations.READ_AND_LIST, FileTypes.NON_SENSITIVE)

  val WRITE_FILE_PERMISSION =
    FilePermission(
      "files.write", "Write files", FileOperations(FileOperation.WRITE), FileTypes(FileType.NORMAL),
      icon = ToolIconEnum.EDIT,
    )

  val WRITE_EXECUTABLE_FILE_PERMISSION =
    FilePermission(
      "files.write.executable", "Write executable files", FileOperations(FileOperation.WRITE),
      FileTypes.NON_SENSITIVE, icon = ToolIconEnum.EDIT,
    )

  val DELETE_FILE_PERMISSION =
    FilePermission(
      "files.delete", "Delete files", FileOperations.DELETE_AND_RENAME, FileTypes.NON_SENSITIVE,
      icon = ToolIconEnum.EDIT,
    )

  /**
   * This is the only permission covering FileType.SENSITIVE, and it grants every operation. In
   * ALL_FILE_PERMISSIONS it sits between the project permissions and the general file permissions.
   */
  val SENSITIVE_FILES_PERMISSION =
    FilePermission(
      "files.sensitive", "Read and write sensitive files", FileOperations.ALL,
      FileTypes(FileType.SENSITIVE), icon = ToolIconEnum.EDIT,
    )

  /** The file permissions in the order they decide: the project's first, then the folders'. */
  val ALL_FILE_PERMISSIONS: List<Permission> =
    listOf(
      READ_PROJECT_FILE_PERMISSION,
      WRITE_PROJECT_FILE_PERMISSION,
      WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION,
      DELETE_PROJECT_FILE_PERMISSION,
      SENSITIVE_FILES_PERMISSION,
      READ_FILE_PERMISSION,
      WRITE_FILE_PERMISSION,
      WRITE_EXECUTABLE_FILE_PERMISSION,
      DELETE_FILE_PERMISSION,
    )
}
