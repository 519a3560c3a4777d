package com.android.studio.ml

/** A tips card: its [markdown] text and what a click on one of its links does. */
data class TipsCardInformation(val markdown: String, val onUrlClick: (String) -> Unit = {})
