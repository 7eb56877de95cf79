/*
 * Writes the Android key file into the module's src/main/assets directory from the configured
 * apiKey and applicationId, and fails the build if either one is missing. The current file content
 * and the key are passed to KeyContainerBuilder. If that content verifies, the file is left
 * untouched; otherwise it is replaced with the container built for applicationId.
 */
package io.ellarix.gradle.task

import io.ellarix.gradle.EllarixPlugin
import io.ellarix.gradle.internal.ApiKeySource
import io.ellarix.sdk.KeyContainerBuilder
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

open class GenerateAndroidAssetsKeyTask : DefaultTask() {
    companion object {
        const val TASK_NAME = "generateAndroidAssetsKey"
        const val ERROR_NO_KEY = "Can't generate 'ellarix.key' file, no key has been found."
    }

    init {
        group = EllarixPlugin.GROUP_NAME
        description = "Generate Ellarix Platform Android key file in assets"
        // Gradle never treats this task as up to date, so the action runs on every build and the
        // verify check decides whether anything is written.
        outputs.upToDateWhen { false }
    }

    @get:Input
    var applicationId: String? = null

    @get:Input
    var apiKey: String? = null

    @get:Input
    var apiKeySource: ApiKeySource? = null

    @TaskAction
    fun generateKeyInAssets() {
        // Both values are force-unwrapped further down, so this guard is what keeps those unwraps
        // from throwing.
        if (apiKey == null || applicationId == null) {
            EllarixPlugin.LOGGER.error(ERROR_NO_KEY)
            throw GradleException(ERROR_NO_KEY)
        }

        // get asset dir, create it if not exist
        val assetDir = File(project.projectDir.toString() + "/src/main/assets")
        if (!assetDir.exists()) assetDir.mkdirs()

        // create the key file if it doesn't exist yet
        val keyFile = File(assetDir, "ellarix.key")
        if (!keyFile.exists()) {
            // On the first run this creates an empty file, so the readText below always has a file
            // to read.
            keyFile.createNewFile()
        }

        val fileContent = keyFile.readText()
        val kb = KeyContainerBuilder(apiKey!!, fileContent)

        if (kb.verify()) {
            println("Skipping Ellarix key generation from: ${apiKeySource} - key already exists for '${applicationId}'")
        } else {
            EllarixPlugin.LOGGER.info("Generating Ellarix key from configuration: ${apiKeySource}")
            // write new key if the current one doesn't verify
            keyFile.writeText(kb.buildContainer(applicationId!!))
            println("Generated api key for '${applicationId}' in assets directory: ${keyFile.path}")
        }
    }
}
