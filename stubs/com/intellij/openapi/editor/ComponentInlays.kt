// Host stand-in: the IDE's component inlays, Swing components shown between an editor's lines.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Disposer
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.Graphics
import java.awt.LayoutManager
import java.awt.Rectangle
import javax.swing.JComponent
import javax.swing.JTextArea

/**
 * Shows [component] below (or, per [properties], above) the line of [offset], over the editor's
 * text; disposing the inlay removes it. Null when the editor shows no text area.
 */
fun Editor.addComponentInlay(
  offset: Int,
  properties: InlayProperties,
  component: JComponent,
  alignment: ComponentInlayAlignment? = null,
): Inlay<*>? {
  val text = contentComponent as? JTextArea ?: return null
  val layout =
    text.layout as? ComponentInlayLayout ?: ComponentInlayLayout().also { text.layout = it }
  val renderer = ComponentInlayRenderer(component)
  val inlay =
    inlayModel.addBlockElement(offset, false, properties.isShownAbove, 0, renderer) ?: return null
  layout.placements[component] = Triple(offset, properties.isShownAbove, alignment)
  text.add(component)
  text.revalidate()
  Disposer.register(inlay, Disposable {
    layout.placements.remove(component)
    text.remove(component)
    text.revalidate()
    text.repaint()
  })
  return inlay
}

/** Sizes a component inlay as its component. */
private class ComponentInlayRenderer(private val component: JComponent) :
  EditorCustomElementRenderer {
  override fun calcWidthInPixels(inlay: Inlay<*>): Int = component.preferredSize.width

  override fun calcHeightInPixels(inlay: Inlay<*>): Int = component.preferredSize.height

  override fun paint(
    inlay: Inlay<*>,
    g: Graphics,
    targetRegion: Rectangle,
    textAttributes: TextAttributes,
  ) {}
}

/** Lays the inlay components of a text area out at their lines. */
private class ComponentInlayLayout : LayoutManager {
  /** Each component's offset, whether it is above its line, and its alignment. */
  val placements = mutableMapOf<Component, Triple<Int, Boolean, ComponentInlayAlignment?>>()

  override fun layoutContainer(parent: Container) {
    val text = parent as JTextArea
    for ((component, placement) in placements) {
      val (offset, above, alignment) = placement
      val line = text.modelToView2D(text.getLineStartOffset(text.getLineOfOffset(offset))).bounds
      val size = component.preferredSize
      val width = if (alignment == null) text.width else size.width.coerceAtMost(text.width)
      val y = if (above) line.y - size.height else line.y + line.height
      component.setBounds(line.x, y, width, size.height)
    }
  }

  override fun preferredLayoutSize(parent: Container): Dimension = parent.size

  override fun minimumLayoutSize(parent: Container): Dimension = Dimension(0, 0)

  override fun addLayoutComponent(name: String?, comp: Component) {}

  override fun removeLayoutComponent(comp: Component) {}
}
