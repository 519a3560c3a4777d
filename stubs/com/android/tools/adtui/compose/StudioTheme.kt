// Host stand-in: the IDE's StudioTheme; the stand-in has one look, so content shows as is.
package com.android.tools.adtui.compose

import androidx.compose.runtime.Composable

/** Shows [content] in the IDE's theme. */
@Composable
fun StudioTheme(content: @Composable () -> Unit) = content()
