/*
 * Deletes the ellarix.key file from src/main/assets, and only logs a message when the assets
 * directory does not exist.
 */
package io.ellarix.gradle.task

import io.ellarix.gradle.EllarixPlugin
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

open class GenerateCleanAssetsKeyTask : DefaultTask() {
    companion object {
        const val TASK_NAME = "cleanEllarixKey"
    }

    init {
        group = EllarixPlugin.GROUP_NAME
        description = "Clean Ellarix Platform Android key file from assets"
        outputs.upToDateWhen { false }
    }

    @TaskAction
    fun cleanKeyInAssets() {
        // get asset dir, nothing to clean if it doesn't exist
        val assetDir = File(project.projectDir.toString() + "/src/main/assets")
        if (!assetDir.exists()) {
            println("No Ellarix key to clean")
        } else {
            val keyFile = File(assetDir, "ellarix.key")
            println("Delete Ellarix key: ${keyFile}")
            // File.delete returns false instead of throwing when the file is missing, so a run
            // where the assets directory exists but holds no key still succeeds.
            keyFile.delete()
        }
    }
}
