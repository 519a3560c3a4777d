package com.android.studio.ml.designer.compose.preview

import com.intellij.psi.PsiNamedElement
import java.awt.image.BufferedImage

/**
 * What a Compose preview action works on: the rendered [image] of the preview, its
 * [previewFunction], and the [subcomponent] selected in it, if any.
 */
class ComposePreviewActionContext(
  val image: BufferedImage,
  val previewFunction: PsiNamedElement,
  val subcomponent: Any? = null,
)
