// Host stand-in: the IDE's StudioIconsCompose, keys of the IDE's Android icons.
package icons

import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icon.PathIconKey

/** Keys of the IDE's Android icons, grouped as the IDE groups them. */
object StudioIconsCompose {
  private fun key(path: String): IconKey =
    PathIconKey("studio/icons/$path.svg", StudioIconsCompose::class.java)

  object Common {
    val error = key("common/error")
    val leftPanelClose = key("common/left-panel-close")
    val search = key("common/search")
    val success = key("common/success")
    val warning = key("common/warning")
  }

  object Profiler {
    object Toolbar {
      val pauseLive = key("profiler/toolbar/pause-live")
    }
  }

  object LayoutInspector {
    object Toolbar {
      val recompositionSkipped = key("layout-inspector/toolbar/recomposition-skipped")
    }
  }
}
