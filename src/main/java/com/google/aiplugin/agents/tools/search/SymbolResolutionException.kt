package com.google.aiplugin.agents.tools.search

/**
 * A symbol could not be resolved, for [reason], which is told to the model; [isAiExclude] when
 * its declarations are all in files kept from agents.
 */
class SymbolResolutionException(val reason: String, val isAiExclude: Boolean = false) :
  Exception(reason)
