/*
 * Compresses a ProGuard/R8 mapping file with gzip next to the original and uploads the compressed
 * copy through EllarixHttpClient. The client is configured first with the site, key, version and
 * logging flag, and then the file is checked. A missing file only logs a warning and ends the
 * task, while a path that is not a file or cannot be read fails the build.
 */
package io.ellarix.gradle.task

import io.ellarix.gradle.EllarixPlugin
import io.ellarix.gradle.http.EllarixHttpClient
import io.ellarix.gradle.internal.EllarixSite
import io.ellarix.sdk.Compression
import java.io.File
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

open class MappingFileUploadTask @Inject constructor(providerFactory: ProviderFactory) : DefaultTask() {

    companion object {
        const val TASK_NAME = "uploadMappingFile"
    }

    init {
        group = EllarixPlugin.GROUP_NAME
        description = "Upload Proguard/R8 mapping file to Ellarix Platform"
        outputs.upToDateWhen { false }
    }

    /**
     * Marked Internal so Gradle does not count the client as a task input.
     */
    @get:Internal
    internal val uploader = EllarixHttpClient()

    @get:Input
    var apiKey: String = ""

    @get:Input
    var versionName = ""

    @get:Input
    var site: String = ""

    @get:Input
    var mappingFilePath: String = ""

    @get:Input
    var displayLogs: Boolean = false

    @TaskAction
    fun applyTask() {
        // An empty site falls back to the gateway domain, so leaving site unset still gives the
        // client a target.
        uploader.setup(
            site = site.ifEmpty { EllarixSite.GATEWAY.domain },
            apiKey = apiKey,
            version = versionName,
            displayLogs = displayLogs
        )

        val mappingFile = File(mappingFilePath)
        if(!validateMappingFile(mappingFile)){
            return
        }

        // The archive path is the mapping path with .gz appended, so mapping.txt becomes
        // mapping.txt.gz in the same directory.
        val mappingFileGz = "$mappingFilePath.gz"
        Compression.gzip(mappingFilePath, mappingFileGz)

        uploader.sendMapping(File(mappingFileGz))
    }

    /**
     * Returns false only when the file does not exist. The other two checks throw, because in
     * those cases the path exists but cannot be uploaded.
     */
    private fun validateMappingFile(mappingFile: File): Boolean {
        if (!mappingFile.exists()) {
            EllarixPlugin.LOGGER.warn("There's no mapping file $mappingFilePath, nothing to upload")
            return false
        }

        if (!mappingFile.isFile) {
            throw IllegalStateException("Expected $mappingFilePath to be a file")
        }
        if (!mappingFile.canRead()) {
            throw IllegalStateException("Cannot read file $mappingFilePath")
        }

        return true
    }
}
