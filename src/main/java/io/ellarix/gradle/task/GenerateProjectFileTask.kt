/*
 * Writes ellarix.json into the project directory, with one ApplicationConfig for each collected
 * application id. The configs are wrapped in a ProjectConfig stamped with SDK.version and
 * serialized through Files.json. An empty id list leaves the file untouched.
 */
package io.ellarix.gradle.task

import io.ellarix.gradle.EllarixPlugin
import io.ellarix.sdk.ApplicationConfig
import io.ellarix.sdk.Files
import io.ellarix.sdk.ProjectConfig
import io.ellarix.sdk.SDK
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

open class GenerateProjectFileTask : DefaultTask() {

    companion object {
        const val TASK_NAME = "generateProjectFile"
    }

    init {
        group = EllarixPlugin.GROUP_NAME
        description = "Generate Ellarix Platform project file (ellarix.json)"
        // Always runs, overwriting any existing ellarix.json in the project directory.
        outputs.upToDateWhen { false }
    }

    /**
     * Order matters here, because the first id in this list is the only one that gets the default
     * live flag.
     */
    @get:Input
    var allApplicationIds: List<String> = emptyList()

    @TaskAction
    fun generateProjectFile() {
        val keyFile = File(project.projectDir, "ellarix.json")

        // skip generation if not applicationId
        if (allApplicationIds.isEmpty()) {
            println("No applicationId found, skipping generation.")
        } else {
            // appCount is incremented before each config is built, so it equals 1 only for the
            // first id. For example, with [a, b] the last argument becomes true for a and null for
            // b.
            var appCount = 0
            val appIds = allApplicationIds.map {
                appCount++
                ApplicationConfig(
                    "",
                    it,
                    "",
                    "",
                    // default live is only for the first app
                    if (appCount == 1) true else null
                )
            }

            val keyContent = Files.json.encodeToString(
                ProjectConfig.serializer(),
                ProjectConfig(
                    declaringVersion = SDK.version,
                    applications = appIds
                )
            )

            // writeText replaces the whole file, so any earlier edits to ellarix.json are lost.
            keyFile.writeText(keyContent)

            println("Generated ellarix.json for ${allApplicationIds.size} applications in root project")
        }
    }
}
