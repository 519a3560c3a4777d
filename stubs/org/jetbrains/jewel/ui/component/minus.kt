// Jewel replacement: Jewel's TextUnit subtraction.
package org.jetbrains.jewel.ui.component

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType

/** [this] less [other]; both must be of the same unit type. */
operator fun TextUnit.minus(other: TextUnit): TextUnit {
  require(type == other.type) { "Cannot subtract $other from $this" }
  return TextUnit(value - other.value, if (isSp) TextUnitType.Sp else TextUnitType.Em)
}
