package com.android.studio.ml.npa

import com.google.aiplugin.agents.LlmAgent

/** An engineer agent ([llmAgent]) offered to the manager as the tool [name]. */
data class EngineerAgentInfo(val name: String, val description: String, val llmAgent: LlmAgent)
