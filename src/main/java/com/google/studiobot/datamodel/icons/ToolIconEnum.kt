package com.google.studiobot.datamodel.icons

/** The icon shown next to a tool call in the timeline. */
enum class ToolIconEnum {
  ADB,
  DEVICE,
  EDIT,
  EXECUTE,
  LIST,
  LOGCAT,
  MCP,
  READ,
  SEARCH,
  SHELL,
  WEB,
  GENERIC,
}
