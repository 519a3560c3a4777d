package com.android.studio.ml.util

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/** The scope of the project's assistant work; it is cancelled when the project closes. */
fun Project.getCoroutineScope(): CoroutineScope = coroutineScope

/** The scope of [project]'s assistant work, as [Project.getCoroutineScope] gives it. */
@JvmName("coroutineScopeOf")
fun getCoroutineScope(project: Project): CoroutineScope = project.coroutineScope
