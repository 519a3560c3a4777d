package com.google.studiobot.controller

/** The footer pending for the turn: the item [key] and the [modelName] that wrote it. */
data class FooterData(val key: String, val modelName: String)
