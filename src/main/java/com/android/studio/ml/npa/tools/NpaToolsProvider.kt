package com.android.studio.ml.npa.tools

import com.android.studio.ml.designer.compose.preview.agents.tools.V1ToolAdapter
import com.android.studio.ml.npa.import_.ImportProjectAgentV2
import com.android.studio.ml.npa.import_.ImportProjectPromptConstants
import com.android.studio.ml.npa.import_.RestrictedWriteFileToolV1
import com.android.studio.ml.npa.import_.tools.QueryAssetMappingsTool
import com.android.studio.ml.npa.tools.import_.ios.MigrateXcassetsTool
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool as V1Tool
import com.google.aiplugin.agents.tools.write.WriteFileToolV1Args
import com.google.studiobot.agentsdk.agents.AgentToolInfo
import com.google.studiobot.agentsdk.impl.tools.SubAgentTool
import com.google.studiobot.agentsdk.tools.AbstractToolsProvider
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
import kotlinx.coroutines.delay
import kotlinx.serialization.KSerializer

/** Offers the plan and memory tools of the new-project and import agents. */
class NpaToolsProvider : AbstractToolsProvider() {
  init {
    register(
      ToolSetId.NPA_PLAN_TOOLS,
      GetTaskDetailsTool::class,
      PickNextTaskTool::class,
      ReloadPlanTool::class,
      SavePlanStepsTool::class,
      UpdateTaskTool::class,
    )
    register(ToolSetId.NPA_RECALL, RecallTool::class, NoteDownTool::class)
    register(ToolSetId.NPA_GENERATE_IMAGE, GenerateImageTool::class)
    register(ToolSetId.CHECK_TODOS_AND_FIXMES, CheckTodosAndFixmesTool::class)
    register(
      ToolSetId.IMPORT_PLAN_GENERATION,
      RestrictedWriteFileTool::class,
      ImportPlannerTool::class,
    )
    register(ToolSetId.IMPORT_SOURCE_ANALYSIS, SourceAnalysisTool::class)
    register(ToolSetId.IMPORT_IOS_TOOLS, MigrateXcassetsTool::class, QueryAssetMappingsTool::class)
  }
}

/**
 * A plan tool for agents of the agent runtime. The calls of one reply run at the same time, so a
 * plan tool first waits for the plan tools called before it in the same reply: they apply to the
 * plan in the order the model called them.
 */
abstract class PlanToolAdapter<Args : Any>(tool: V1Tool<Args>, serializer: KSerializer<Args>) :
  V1ToolAdapter<Args>(tool, serializer) {
  override fun createHandler(context: ToolContext, args: Args): ToolHandler {
    val handler = super.createHandler(context, args)
    return object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        while (
          trajectory.steps.takeWhile { it.id != step.id }.takeLastWhile { it !is ModelResponseStep }
            .any {
              it is ToolCallStep && it.toolName in PLAN_TOOL_NAMES &&
                it.response.executionStatus == ToolExecutionStatus.UNDEFINED_STATUS
            }
        ) {
          delay(10)
        }
        handler.run(step, trajectory)
      }
    }
  }
}

private val PLAN_TOOL_NAMES = PlanTools.tools.map { it.name }.toSet()

class GetTaskDetailsTool :
  PlanToolAdapter<GetTaskDetailsToolV1.Args>(
    GetTaskDetailsToolV1(),
    GetTaskDetailsToolV1.Args.serializer(),
  )

class PickNextTaskTool :
  PlanToolAdapter<PickNextTaskToolV1.Args>(PickNextTaskToolV1(), PickNextTaskToolV1.Args.serializer())

class ReloadPlanTool :
  PlanToolAdapter<ReloadPlanToolV1.Args>(ReloadPlanToolV1(), ReloadPlanToolV1.Args.serializer())

class SavePlanStepsTool :
  PlanToolAdapter<SavePlanStepsToolV1.Args>(
    SavePlanStepsToolV1(),
    SavePlanStepsToolV1.Args.serializer(),
  )

class UpdateTaskTool :
  PlanToolAdapter<UpdateTaskToolV1.Args>(UpdateTaskToolV1(), UpdateTaskToolV1.Args.serializer())

/** recall over the notes the agents keep in the root session's memory files. */
class RecallTool :
  V1ToolAdapter<RecallToolV1.Args>(
    RecallToolV1(true, "memory.json", "__common_issue.json__"),
    RecallToolV1.Args.serializer(),
  )

/** noteDown into the root session's memory file that recall reads first. */
class NoteDownTool :
  V1ToolAdapter<NoteDownToolV1.Args>(
    NoteDownToolV1(true, "memory.json"),
    NoteDownToolV1.Args.serializer(),
  )

/** generate_image for agents of the agent runtime, with the written image in its payload. */
class GenerateImageTool :
  V1ToolAdapter<GenerateImageArgsV1>(GenerateImageToolV1(), GenerateImageArgsV1.serializer()) {
  override val serializationId: String = "GenerateImagePayload_GenerateImageTool_v1"

  override val payloadSerializer
    get() = GenerateImagePayload.serializer()

  override fun payload(args: GenerateImageArgsV1, response: Response?) =
    GenerateImagePayload(
      args,
      "Generating image ${args.imageName}",
      "Generated image ${args.imageName}",
      absolutePath = response?.fileChanges?.firstOrNull()?.path?.toString(),
    )
}

/** write_artifact_file for agents of the agent runtime. */
class RestrictedWriteFileTool :
  V1ToolAdapter<WriteFileToolV1Args>(RestrictedWriteFileToolV1(), WriteFileToolV1Args.serializer())

/** The import planner, offered to the import manager as a tool. */
class ImportPlannerTool :
  Tool<SubAgentTool.Args> by SubAgentTool.create(
    ImportProjectAgentV2.getPlannerAgentConfig()
      .copy(
        agentToolInfo =
          AgentToolInfo(
            "import_planner_agent",
            "Writes the implementation plan and task list of the migration.",
          )
      )
  )

/** The source analysis agent, offered to the import manager as a tool. */
class SourceAnalysisTool :
  Tool<SubAgentTool.Args> by SubAgentTool.create(
    ImportProjectAgentV2.getSourceAnalysisAgentConfig()
      .copy(
        agentToolInfo =
          AgentToolInfo(
            ImportProjectPromptConstants.SOURCE_ANALYSIS_TOOL_NAME,
            "Analyses the source project and writes its feature specification.",
          )
      )
  )
