/*
 * Migrates an iOS asset catalog into Android resource folders. Raster images from .imageset and
 * app-icon .icon folders are copied into density-qualified drawable folders, PDF and SVG vectors
 * go to IosVectorMigrationHelper, and colors become XML under values. Each folder that yields at
 * least one copied raster gets a mapping in the repository. Failures collect in a shared buffer
 * rather than stopping the run. The project's virtual file system is then refreshed, and a text
 * summary becomes the step's response.
 */
package com.android.studio.ml.npa.tools.import_.ios

import com.android.studio.ml.npa.import_.tools.AssetType
import com.android.studio.ml.npa.import_.tools.IosVectorMigrationHelper
import com.android.studio.ml.npa.import_.tools.MigrationAssetRepository
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.datamodel.tools.Response
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

internal suspend fun MigrateXcassetsRun(
    args: MigrateXcassetsTool.Args,
    assetDir: File,
    repository: MigrationAssetRepository,
    projectBaseDir: VirtualFile,
    step: MutableToolCallStep
) {
    val resDir = File(args.resDirPath)
    if (!resDir.exists()) resDir.mkdirs()
    val drawableDir = File(resDir, "drawable")
    if (!drawableDir.exists()) drawableDir.mkdirs()

    var copiedCount = 0
    var convertedVectorCount = 0
    val errors = StringBuilder()

    // Gather all .imageset and .icon asset folders below the asset directory
    val assetFolders = linkedSetOf<File>()
    // The walk includes assetDir itself, so pointing directly at one .imageset still works; the
    // linked set keeps discovery order and drops folders found twice.
    assetFolders.addAll(assetDir.walkTopDown().filter { it.isDirectory && (it.name.endsWith(".imageset") || it.name.endsWith(".icon")) })

    if (assetDir.name.endsWith(".xcassets")) {
        // If we are targeting an xcassets folder directly,
        // we look for app icons at the folder's parent level.
        val parentDir = assetDir.parentFile
        if (parentDir != null) {
            // This walk also revisits assetDir, so .icon folders already gathered above are
            // dropped by the set rather than migrated twice.
            assetFolders.addAll(parentDir.walkTopDown().filter { it.isDirectory && it.name.endsWith(".icon") })
        }
    }

    for (folder in assetFolders) {
        val rawName = folder.nameWithoutExtension
        // Every raster in the folder is written under this one key, with only the density folder
        // differing between scales.
        val rawKey = IosVectorMigrationHelper.convertToSnakeCase(rawName)
        var processedAny = false
        val writtenDestFiles = mutableSetOf<File>()

        // If it's an app icon, the assets are in an Assets subfolder
        val assetsSubDir = if (folder.name.endsWith(".icon")) File(folder, "Assets") else folder
        // An .icon folder without an Assets subfolder is skipped without an error entry.
        if (!assetsSubDir.exists()) continue

        // listFiles returns null on an I/O failure, which is treated as an empty folder.
        val files = assetsSubDir.listFiles { file ->
            file.isFile && file.extension.lowercase() in MigrateXcassetsTool.ALLOWED_EXTENSIONS
        } ?: emptyArray()

        for (file in files) {
            val ext = file.extension.lowercase()
            // Extensions are compared without the dot, so this matches "pdf".
            if (ext == ".pdf".removePrefix(".")) {
                val success = IosVectorMigrationHelper.migrateIosPdfToPng(file, drawableDir, repository)
                if (success) convertedVectorCount++ else errors.appendLine("Failed to convert PDF vector: ${file.name}")
            } else if (ext == ".svg".removePrefix(".")) {
                val result = IosVectorMigrationHelper.migrateIosSvgToAvd(file, drawableDir, repository)
                if (result.isSuccess) convertedVectorCount++ else errors.appendLine("Failed to convert SVG vector: ${file.name}")
            } else {
                // Raster migration
                val mappedName = rawKey
                val folderQName = when {
                    file.nameWithoutExtension.endsWith("@3x") -> "drawable-xxhdpi"
                    file.nameWithoutExtension.endsWith("@2x") -> "drawable-xhdpi"
                    else -> "drawable-mdpi"
                }
                
                val fileName = mappedName + "." + ext
                val qDir = File(resDir, folderQName)
                if (!qDir.exists()) qDir.mkdirs()
                val destFile = File(qDir, fileName)
                
                // Two images in one folder with the same density and extension, such as two
                // unsuffixed PNGs, would map to the same file; the later one is reported and
                // skipped. The set is per folder, so a later folder with the same key still
                // overwrites.
                if (destFile in writtenDestFiles) {
                    errors.appendLine("Skipped ${file.name}: $folderQName/$fileName was already written from another image in ${folder.name}")
                    continue
                }
                try {
                    file.copyTo(destFile, overwrite = true)
                    writtenDestFiles.add(destFile)
                    copiedCount++
                    processedAny = true
                } catch (e: Exception) {
                    errors.appendLine("Failed to copy ${file.name} to $folderQName/$fileName: ${e.message}")
                }
            }
        }
        if (processedAny) {
            // Only raster copies set processedAny, so a folder holding just vectors records no
            // mapping here.
            repository.addMapping(rawName, AssetType.DRAWABLE, rawKey, folder.path)
        }
    }

    val valuesDir = File(resDir, "values")
    
    // Include specified source directory for string literal/color scanning
    val colorRoots = mutableListOf(assetDir)
    // An empty source path means only the asset directory is scanned for colors.
    if (args.sourceDirPath.isNotEmpty()) {
        colorRoots.add(File(args.sourceDirPath))
    }
    
    val colorsMigrated = IosVectorMigrationHelper.migrateIosColorsToXml(colorRoots, valuesDir, repository)
    
    // The files were written through java.io, so this recursive refresh lets the IDE see them.
    VfsUtil.markDirtyAndRefresh(true, true, true, projectBaseDir)

    val summary = buildString {
        append("Processed $copiedCount raster graphics and converted $convertedVectorCount vector graphics.")
        append("\n")
        append(if (colorsMigrated) "Successfully converted iOS colors and programmatic Swift hex literals to res/values/colors.xml." else "No iOS color definitions found.")
        append("\n")
        append("Asset mappings successfully saved in the MigrationAssetRepository.")
        // The failures section appears only when at least one error was recorded.
        if (errors.isNotEmpty()) {
            append("\n\nFailures:\n")
            append(errors)
        }
    }
    step.response = Response.success(summary)
}
