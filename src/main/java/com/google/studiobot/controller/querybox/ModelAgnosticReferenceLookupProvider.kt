package com.google.studiobot.controller.querybox

/**
 * A [ReferenceLookupProvider] that works with any model, registered in plugin.xml as
 * `com.android.sml.modelAgnosticReferenceLookupProvider`.
 */
interface ModelAgnosticReferenceLookupProvider : ReferenceLookupProvider
