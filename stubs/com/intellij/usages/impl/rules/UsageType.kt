// Host stand-in: the IDE's UsageType, the kind of a usage.
package com.intellij.usages.impl.rules

/** A kind of usage, shown as [name]. */
class UsageType(private val name: String) {
  override fun toString(): String = name

  companion object {
    /**
     * Names here are fixed English text, while the IDE's UsageType constants take theirs from its
     * message bundle, so they follow the IDE's display language.
     */
    @JvmField val UNCLASSIFIED = UsageType("Unclassified")
    @JvmField val READ = UsageType("Value read")
    @JvmField val WRITE = UsageType("Value write")
    @JvmField val COMMENT_USAGE = UsageType("Usage in comments")
    @JvmField val LITERAL_USAGE = UsageType("Usage in string constants")
    @JvmField val CLASS_IMPORT = UsageType("Usage in import")
    @JvmField val ANNOTATION = UsageType("Annotation")
    @JvmField val CLASS_NEW_OPERATOR = UsageType("New instance creation")
    @JvmField val CLASS_NEW_ARRAY = UsageType("New array creation")
    @JvmField val CLASS_ANONYMOUS_NEW_OPERATOR = UsageType("Anonymous class")
    @JvmField val CLASS_FIELD_DECLARATION = UsageType("Field declaration")
    @JvmField val CLASS_LOCAL_VAR_DECLARATION = UsageType("Local variable declaration")
    @JvmField val CLASS_METHOD_PARAMETER_DECLARATION = UsageType("Parameter declaration")
    @JvmField val CLASS_STATIC_MEMBER_ACCESS = UsageType("Usage in static member access")
    @JvmField val CLASS_INSTANCE_OF = UsageType("Usage in instanceof")
    @JvmField val CLASS_CAST_TO = UsageType("Usage in cast target type")
    @JvmField val PATTERN = UsageType("Usage in pattern")
    @JvmField val RECURSION = UsageType("Recursive call")
    @JvmField val DELEGATE_TO_SUPER = UsageType("Delegate to super method")
    @JvmField val DELEGATE_TO_ANOTHER_INSTANCE = UsageType("Delegate to another instance")
  }
}
