package com.android.studio.ml.npa.import_.tools

import com.android.studio.ml.npa.import_.ImportProjectPromptConstants
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The asset mappings of a migration into the Android project at [projectRoot], kept in
 * `.migration/import/asset_mappings.json`.
 */
class MigrationAssetRepository(projectRoot: File) {
  private val file =
    File(projectRoot, ImportProjectPromptConstants.IMPORT_MIGRATION_PROJECT_PATH)
      .resolve("asset_mappings.json")

  /** Records that [symbol] of [sourcePath] became the resource [androidName] of [type]. */
  @Synchronized
  fun addMapping(symbol: String, type: AssetType, androidName: String, sourcePath: String) {
    val mappings =
      read().filterNot { it.symbol == symbol && it.type == type } +
        AssetMapping(symbol, type, androidName, sourcePath)
    file.parentFile.mkdirs()
    file.writeText(JSON.encodeToString(SERIALIZER, mappings))
  }

  /** The mappings matching every filter given (a null filter matches all). */
  fun queryMappings(
    symbol: String?,
    type: AssetType?,
    sourceFile: String?,
    ignoreCase: Boolean,
  ): List<AssetMapping> =
    read().filter {
      (symbol == null || it.symbol.equals(symbol, ignoreCase)) &&
        (type == null || it.type == type) &&
        (sourceFile == null || it.sourcePath.contains(sourceFile, ignoreCase))
    }

  private fun read(): List<AssetMapping> =
    if (file.isFile) JSON.decodeFromString(SERIALIZER, file.readText()) else emptyList()

  private companion object {
    val JSON = Json { prettyPrint = true }
    val SERIALIZER = ListSerializer(AssetMapping.serializer())
  }
}
