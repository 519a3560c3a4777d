// Host stand-in: the IDE's DumbAware marker; this host never indexes, so it is always smart.
package com.intellij.openapi.project

/** Marks what may run while indexes are built. */
interface DumbAware
