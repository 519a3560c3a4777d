// Host stand-in: the IDE's assistant Model, the model an agent talks to.
package com.android.tools.idea.studiobot

/** A model an agent's prompts go to. */
interface Model
