// Host stand-in: the IDE's DiffContent, one side of a diff.
package com.intellij.diff.contents

/** One side of a diff. */
interface DiffContent
