// Host stand-in: the IDE's FindUsagesOptions, what a usage search includes.
package com.intellij.find.findUsages

import com.intellij.psi.search.GlobalSearchScope

/** What a usage search includes: the files of [searchScope] (every project file when null). */
open class FindUsagesOptions(var searchScope: GlobalSearchScope? = null)
