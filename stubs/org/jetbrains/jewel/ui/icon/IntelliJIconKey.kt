// Jewel replacement: Jewel's IntelliJIconKey, an icon with old-UI and new-UI paths.
package org.jetbrains.jewel.ui.icon

/** An icon with separate paths for the old and the new UI. */
class IntelliJIconKey(
  val oldUiPath: String,
  val newUiPath: String,
  override val iconClass: Class<*>,
) : IconKey {
  override fun path(isNewUi: Boolean): String = if (isNewUi) newUiPath else oldUiPath

  override fun equals(other: Any?): Boolean = other is IntelliJIconKey && other.newUiPath == newUiPath

  override fun hashCode(): Int = newUiPath.hashCode()

  override fun toString(): String = "IntelliJIconKey($newUiPath)"
}
