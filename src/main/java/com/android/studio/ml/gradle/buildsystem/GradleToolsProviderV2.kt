/*
 * Registers Gradle tool sets with the provider base class, pairing each set with a predicate on
 * the project that decides whether it is offered. Every predicate requires isGradle, and several
 * also read a StudioFlags flag inside the lambda.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.deploy.DeployTool
import com.android.studio.ml.gradle.VersionLookupTool
import com.android.tools.idea.flags.StudioFlags
import com.google.studiobot.agentsdk.tools.AbstractToolsProvider
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.project.Project

/** ToolProvider which exposes Gradle tools. The tools are applied only to Gradle projects. */
class GradleToolsProviderV2 : AbstractToolsProvider() {
    init {
        register(ToolSetId.SYNC_PROJECT, GradleSyncTool::class) { it.isGradle }
        register(ToolSetId.ASSEMBLE_PROJECT, GradleAssembleAllTool::class) { it.isGradle }
        register(ToolSetId.VERSION_LOOKUP, VersionLookupTool::class) { it.isGradle }
        // Deploy needs its own flag in addition to the project being Gradle.
        register(ToolSetId.DEPLOY, DeployTool::class) {
          it.isGradle && StudioFlags.STUDIOBOT_DEPLOY_TOOLS_BY_DEFAULT.get()
        }

        // Offers GradleBuildTool when the structure-tools flag is on, and the chained `else` gives
        // GradleBuildGenericTool as the alternative for any Gradle project.
        register(
                ToolSetId.BUILD_PROJECT,
                GradleBuildTool::class,
            ) { it.isGradle && StudioFlags.STUDIOBOT_INCLUDE_GRADLE_PROJECT_STRUCTURE_TOOLS_BY_DEFAULT.get() }
            .`else`(GradleBuildGenericTool::class) { it.isGradle }

        // All eight structure tools share one predicate, which checks the same flag as the
        // build-tool choice above.
        register(
            ToolSetId.GRADLE_STRUCTURE,
            GetGradleArtifactFromFile::class,
            GetAssembleTaskForArtifact::class,
            GetArtifactConsumers::class,
            GetBuildFileLocation::class,
            GetTestTaskForArtifact::class,
            GetTopLevelSubProjects::class,
            GetTestArtifacts::class,
            GetSourceFoldersForArtifact::class,
        ) {
          it.isGradle && StudioFlags.STUDIOBOT_INCLUDE_GRADLE_PROJECT_STRUCTURE_TOOLS_BY_DEFAULT.get()
        }
    }
}
