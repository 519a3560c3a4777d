package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.studio.ml.designer.compose.preview.agents.tools.material.DownloadMaterialSymbolTool
import com.android.studio.ml.designer.compose.preview.agents.tools.material.FindMaterialSymbolsTool
import com.android.studio.ml.designer.compose.preview.agents.tools.material.MaterialSymbolsSearchTool
import com.google.studiobot.agentsdk.tools.AbstractToolsProvider
import com.google.studiobot.datamodel.tools.ToolSetId

/** Offers the Compose preview and layout migration tools to agents. */
class DesignerToolsProvider : AbstractToolsProvider() {
  init {
    register(ToolSetId.COMPOSE_VISUAL_COMPARISON_JUDGE, ComposeVisualComparisonJudgeTool::class)
    register(ToolSetId.RESOLVE_RESOURCE, ResolveResourceTool::class)
    register(ToolSetId.RENDER_COMPOSE_PREVIEW, RenderComposePreviewTool::class)
    register(ToolSetId.LOCATE_ANDROID_RESOURCES, LocateAndroidResourcesTool::class)
    register(ToolSetId.FIND_MATERIAL_SYMBOLS, FindMaterialSymbolsTool::class)
    register(ToolSetId.DOWNLOAD_MATERIAL_SYMBOL, DownloadMaterialSymbolTool::class)
    // The import agents' UI skill sets offer the same UI tools as the layout migration's.
    for (id in listOf(
      ToolSetId.LAYOUT_MIGRATION_UI_TOOLS_SKILLS,
      ToolSetId.IMPORT_IOS_UI_TOOLS_SKILLS,
      ToolSetId.IMPORT_REACT_NATIVE_UI_TOOLS_SKILLS,
    )) {
      register(
        id,
        VerifyBatchVisualParityTool::class,
        GenerateVectorDrawableTool::class,
        MaterialSymbolsSearchTool::class,
      )
    }
  }
}

/** compose_visual_comparison_judge for agents of the agent runtime. */
class ComposeVisualComparisonJudgeTool :
  V1ToolAdapter<ComposePreviewVisualComparisonJudgeToolArgs>(
    ComposePreviewVisualComparisonJudgeV1Tool(),
    ComposePreviewVisualComparisonJudgeToolArgs.serializer(),
  )

/** resolve_resource for agents of the agent runtime. */
class ResolveResourceTool :
  V1ToolAdapter<ResolveResourceArgs>(ResolveResourceToolV1(), ResolveResourceArgs.serializer())
