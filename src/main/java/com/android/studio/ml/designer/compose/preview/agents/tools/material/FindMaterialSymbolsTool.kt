/*
 * Searches the Material Symbols catalog JSON for icon names that match the words of a query and
 * returns up to 20 of them, one per line. search splits the query into lowercase words and scores
 * every catalog icon against them. It drops the icons scoring zero, sorts the rest by descending
 * score and keeps the first MAX_RESULTS. An empty result becomes an error response telling the
 * model that nothing matched.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.tools.Response
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The arguments of find_material_symbols_tool. */
@Serializable
data class FindMaterialSymbolsArgs(
  @ToolArgument(description = "Words describing the icon, such as 'shopping cart'")
  val query: String
)

/** Searches the Material Symbols catalog by name and tags. */
@ToolDescription(summary = "Finds Material Symbols whose name or tags match the query.")
@ToolResult(description = "Up to 20 matching icon names, best match first.")
class FindMaterialSymbolsTool : Tool<FindMaterialSymbolsArgs> {
  override val name: String = "find_material_symbols_tool"

  override fun createHandler(context: ToolContext, args: FindMaterialSymbolsArgs): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        step.updatePayload(
          SimplePayload(
            args,
            ToolIconEnum.SEARCH,
            "Searching Material Symbols for ${args.query}",
            "Searched Material Symbols for ${args.query}",
          )
        )
        val names = search(args.query)
        step.response =
          if (names.isEmpty()) Response.error("No Material Symbol matches '${args.query}'.")
          else Response.success(names.joinToString("\n"))
      }
    }

  /** The names scoring best for [query]: a word in the name counts twice, in the tags once. */
  private fun search(query: String): List<String> {
    // For example, "Shopping-Cart!" yields shopping and cart. A query made only of punctuation
    // yields no words, so every score is 0 and the tool answers with an error.
    val words = query.lowercase().split(Regex("\\W+")).filter { it.isNotEmpty() }
    val catalog = MaterialSymbolsService.catalog()
    // The catalog must be an object with an icons array whose entries each have a name, because
    // getValue throws on a missing key; tags may be absent and count as none.
    val icons = Json.parseToJsonElement(catalog).jsonObject.getValue("icons").jsonArray
    // sortedByDescending is stable, so icons with equal scores keep their catalog order.
    return icons
      .map { icon ->
        val name = icon.jsonObject.getValue("name").jsonPrimitive.content
        val tags =
          icon.jsonObject["tags"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content.lowercase() }
        // A word adds 2 when it equals a whole underscore-separated part of the name, and 1 more
        // when it occurs inside any tag. The query cart scores 3 on shopping_cart tagged cart,
        // while car scores 1 there, from the tag substring alone. Names are compared as they
        // appear in the catalog, without lowercasing.
        name to words.sumOf { word ->
          (if (word in name.split('_')) 2 else 0) + (if (tags.any { word in it }) 1 else 0)
        }
      }
      .filter { it.second > 0 }
      .sortedByDescending { it.second }
      .take(MAX_RESULTS)
      .map { it.first }
  }

  private companion object {
    /**
     * Bounds the reply at 20 names, however many icons score above zero.
     */
    const val MAX_RESULTS = 20
  }
}
