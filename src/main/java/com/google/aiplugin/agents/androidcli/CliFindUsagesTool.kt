/*
 * Finds usages of the symbol named in the CLI arguments and returns them as ranked, sorted
 * records. run first resolves the declarations and turns them into usage targets. It then searches
 * each declaration and its extra search targets, using an IDE find-usages handler when the
 * declaration carries a strategy and a plain reference search otherwise. Each hit goes through
 * processUsage, which classifies it with getUsageType, scores it with getRank and pushes library
 * and compiled hits down. A shared result set, an atomic counter and a bailout flag cap the total
 * at maxResults, and every PSI access runs in a read action that waits for smart mode and
 * committed documents.
 */
package com.google.aiplugin.agents.androidcli

import com.android.tools.idea.util.toIoFile
import com.google.aiplugin.agents.tools.search.DeclarationResolver
import com.google.aiplugin.agents.tools.search.MAX_SEARCH_TOOL_RESULTS
import com.google.aiplugin.agents.tools.search.SearchTargetResolver
import com.google.aiplugin.agents.tools.search.SymbolResolutionException
import com.google.aiplugin.agents.tools.search.SymbolSearchResult
import com.google.aiplugin.agents.tools.search.lineWithSource
import com.intellij.find.findUsages.FindUsagesManager
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.psi.PsiCompiledElement
import com.intellij.psi.PsiElement
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.usages.UsageTarget
import com.intellij.usages.UsageTargetUtil
import com.intellij.usages.impl.rules.UsageType
import com.intellij.usages.impl.rules.UsageTypeProvider
import com.intellij.usages.impl.rules.UsageTypeProviderEx
import com.intellij.util.Processor
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresReadLock
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking

class CliFindUsagesTool(
    private val project: Project,
    private val args: CliFindUsagesArgs,
    private val fileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
    private val maxResults: Int = MAX_SEARCH_TOOL_RESULTS,
) {
    /**
     * Blocks the calling thread until the search ends. Each phase takes its own read action, so
     * the read lock is released between declarations, targets and handler passes.
     */
    internal fun run(): List<CliInternalUsage> = runBlocking {
        val inSmartMode = ReadConstraint.inSmartMode(project)
        val withDocumentsCommitted = ReadConstraint.withDocumentsCommitted(project)
        val declarations = constrainedReadAction(inSmartMode, withDocumentsCommitted) {
            findTargetDeclarations()
        }

        // The collected targets go to every processUsage call, so providers that implement
        // UsageTypeProviderEx can classify a hit against the searched declarations.
        val targets = constrainedReadAction(inSmartMode, withDocumentsCommitted) {
            declarations.flatMap { UsageTargetUtil.findUsageTargets(it.element).toList() }.toTypedArray()
        }
        // A LinkedHashSet drops usages that compare equal, such as one reference reached through
        // two targets. It is synchronized so that the set, the counter and the flag stay
        // consistent if callbacks arrive on more than one thread.
        val results = Collections.synchronizedSet(LinkedHashSet<CliInternalUsage>())
        val findUsagesManager = FindUsagesManager(project)
        val totalResults = AtomicInteger(0)
        // Once set, both callback kinds reject further hits and both loops exit.
        val earlyBailout = AtomicBoolean(false)

        for (declResult in declarations) {
            val declElement = declResult.element
            val searchScopeTargets = constrainedReadAction(inSmartMode, withDocumentsCommitted) {
                SearchTargetResolver.resolveSearchTargets(declElement) ?: emptyList()
            }
            // The declaration itself is searched first, and distinct() drops it if the resolver
            // also returned it.
            val targetsToSearch = listOf(declElement) + searchScopeTargets

            for (target in targetsToSearch.distinct()) {
                // Declarations without a strategy skip the handler lookup and fall through to the
                // plain ReferencesSearch branch.
                val useIntelliJFindUsages = declResult.strategy != null

                val handler: com.intellij.find.findUsages.FindUsagesHandler? = if (useIntelliJFindUsages) {
                    constrainedReadAction(inSmartMode, withDocumentsCommitted) {
                        findUsagesManager.getFindUsagesHandler(target, false)
                    }
                } else {
                    null
                }

                // A null handler, whether skipped or not found by the manager, also falls back to
                // ReferencesSearch.
                if (handler != null) {
                    val options = constrainedReadAction(inSmartMode, withDocumentsCommitted) {
                        handler.getFindUsagesOptions(null)
                    }

                    // Returning false stops the handler's enumeration and returning true continues
                    // it. Hits without an element or rejected by processUsage do not count toward
                    // the limit.
                    val processor = Processor<com.intellij.usageView.UsageInfo> { usage ->
                        if (earlyBailout.get()) return@Processor false
                        val usageElement = usage.element ?: return@Processor true
                        val cliUsage = processUsage(usageElement, targets) ?: return@Processor true
                        // The counter is bumped before the add, and duplicate hits still consume
                        // it. With maxResults 3, the fourth accepted hit makes the count 4, which
                        // is over 3, so it is dropped and the flag is set.
                        val count = totalResults.incrementAndGet()
                        if (count > maxResults) {
                            earlyBailout.set(true)
                            return@Processor false
                        }
                        results.add(cliUsage)
                        true
                    }

                    // Primary elements are processed before secondary ones, each set in its own
                    // read action, with the same processor and options.
                    constrainedReadAction(inSmartMode, withDocumentsCommitted) {
                        for (primary in handler.primaryElements) {
                            handler.processElementUsages(primary, processor, options)
                        }
                    }

                    constrainedReadAction(inSmartMode, withDocumentsCommitted) {
                        for (secondary in handler.secondaryElements) {
                            handler.processElementUsages(secondary, processor, options)
                        }
                    }
                } else {
                    // The whole reference enumeration runs inside one read action, and the forEach
                    // lambda's return value has the same stop or continue meaning as the processor
                    // above.
                    constrainedReadAction(inSmartMode, withDocumentsCommitted) {
                        ReferencesSearch.search(target).forEach { ref ->
                            ThreadingAssertions.assertReadAccess()
                            if (earlyBailout.get()) return@forEach false
                            val element = ref.element
                            val cliUsage = processUsage(element, targets) ?: return@forEach true
                            val count = totalResults.incrementAndGet()
                            if (count > maxResults) {
                                earlyBailout.set(true)
                                return@forEach false
                            }
                            results.add(cliUsage)
                            true
                        }
                    }
                }

                if (earlyBailout.get()) break
                // Throws if the surrounding job was cancelled, checked once per finished target.
                Cancellation.checkCancelled()
            }
            if (earlyBailout.get()) break
        }
        val usagesList = results.toList()
        // Lower ranks come first, and ties are ordered by file path, then line, then text, so the
        // output order is stable.
        usagesList.sortedWith(
            compareBy(
                { it.rank },
                { it.file },
                { it.line },
                { it.text }
            )
        )
    }

    @RequiresReadLock
    private fun findTargetDeclarations(): List<SymbolSearchResult> {
        val declarations = DeclarationResolver.resolve(
            project = project,
            symbol = args.symbol,
            contextFile = args.contextFile,
            fileSystem = fileSystem,
        )
        // An empty resolution aborts the whole run with a SymbolResolutionException instead of
        // returning an empty list.
        if (declarations.isEmpty()) {
            throw SymbolResolutionException("failed to identify the target declaration")
        }
        return declarations
    }

    @RequiresReadLock
    private fun processUsage(element: PsiElement, targets: Array<UsageTarget>): CliInternalUsage? {
        val usageType = getUsageType(element, targets)

        // Elements with no containing file or backing virtual file produce no usage.
        val containingFile = element.containingFile ?: return null
        val virtualFile = containingFile.viewProvider?.virtualFile ?: return null
        val filePath = virtualFile.toIoFile().absoluteFile.path

        // When no source line can be found, the usage still appears, with line -1 and empty text.
        val (line, text) = element.lineWithSource(context = args.context, maxLineLength = 0) ?: Pair(-1, "")
        // Example: a WRITE (rank 1) inside a jar becomes 2001. It sorts after an UNCLASSIFIED
        // source usage (1000) but before a compiled-element WRITE (4001).
        var rank = getRank(usageType)

        // Usages inside library jars and compiled code are ranked after source usages
        if (filePath.contains(".jar!")) rank += 2000
        else if (element is PsiCompiledElement) rank += 4000

        return CliInternalUsage(file = filePath, line = line, text = text.trimIndent(), rank = rank)
    }

    @RequiresReadLock
    private fun getUsageType(element: PsiElement, targets: Array<UsageTarget>): UsageType {
        // Anything inside a comment counts as a comment usage
        if (com.intellij.psi.util.PsiTreeUtil.getParentOfType(element, com.intellij.psi.PsiComment::class.java, false) != null) {
            return UsageType.COMMENT_USAGE
        }

        // Providers are asked in extension-list order, and the first non-null answer wins.
        for (provider in UsageTypeProvider.EP_NAME.extensionList) {
            // Only UsageTypeProviderEx can take the targets into account, and plain providers see
            // only the element.
            val type = if (provider is UsageTypeProviderEx) {
                provider.getUsageType(element, targets)
            } else {
                provider.getUsageType(element)
            }
            if (type != null) return type
        }
        return UsageType.UNCLASSIFIED
    }

    private fun isCall(usageType: UsageType): Boolean {
        val text = usageType.toString()
        // Matches by the type's text so that plugin-defined types whose name mentions call,
        // recursion or delegate rank like calls.
        return usageType == UsageType.UNCLASSIFIED ||
                text.contains("call", ignoreCase = true) ||
                text.contains("recursion", ignoreCase = true) ||
                text.contains("delegate", ignoreCase = true) ||
                usageType == UsageType.CLASS_STATIC_MEMBER_ACCESS
    }

    private fun getRank(usageType: UsageType): Int {
        // Smaller numbers sort earlier: writes, constructions and declarations lead, while
        // imports, literals, comments and unclassified hits trail.
        return when (usageType) {
            UsageType.WRITE -> 1
            UsageType.CLASS_NEW_OPERATOR, UsageType.CLASS_NEW_ARRAY, UsageType.CLASS_ANONYMOUS_NEW_OPERATOR -> 2
            UsageType.CLASS_FIELD_DECLARATION, UsageType.CLASS_LOCAL_VAR_DECLARATION, UsageType.CLASS_METHOD_PARAMETER_DECLARATION -> 3
            UsageType.READ -> 4
            UsageType.CLASS_STATIC_MEMBER_ACCESS, UsageType.RECURSION, UsageType.DELEGATE_TO_SUPER, UsageType.DELEGATE_TO_ANOTHER_INSTANCE -> 5
            UsageType.PATTERN, UsageType.CLASS_INSTANCE_OF, UsageType.CLASS_CAST_TO -> 10
            UsageType.ANNOTATION -> 20
            UsageType.CLASS_IMPORT -> 100
            UsageType.LITERAL_USAGE -> 150
            UsageType.COMMENT_USAGE -> 200
            UsageType.UNCLASSIFIED -> 1000
            else -> if (isCall(usageType)) 5 else 50
        }
    }
}
