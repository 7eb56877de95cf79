/*
 * Registers an "ellarix" extension on an Android application or library project and, once the
 * project is evaluated, builds tasks around its variants. setupAllTasks first creates the
 * project-file generation and key-cleaning tasks. It then picks the variant whose name appears in
 * the requested Gradle task names and resolves an API key from a Gradle property, environment
 * variables or the JSON project file, in that order. When both a current variant and a key are
 * found, a task that writes the key into assets is run before preBuild. Each minified variant then
 * gets its own mapping upload task, configured from the extension merged with per-flavor and
 * per-build-type overrides, and optionally run after that variant's assemble task.
 */
package io.ellarix.gradle

import com.android.build.gradle.AppExtension
import com.android.build.gradle.LibraryExtension
import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.api.BaseVariant
import com.android.build.gradle.api.LibraryVariant
import com.android.build.gradle.internal.tasks.factory.TaskFactoryUtils
import io.ellarix.gradle.ext.EllarixExtension
import io.ellarix.gradle.ext.EllarixExtensionConfiguration
import io.ellarix.gradle.internal.ApiKey
import io.ellarix.gradle.internal.ApiKeySource
import io.ellarix.gradle.internal.ProjectApiKey
import io.ellarix.gradle.internal.SimpleApiKey
import io.ellarix.gradle.internal.VariantIterator
import io.ellarix.gradle.internal.value
import io.ellarix.gradle.task.GenerateAndroidAssetsKeyTask
import io.ellarix.gradle.task.GenerateCleanAssetsKeyTask
import io.ellarix.gradle.task.GenerateProjectFileTask
import io.ellarix.gradle.task.MappingFileUploadTask
import io.ellarix.sdk.Files
import io.ellarix.sdk.ProjectConfig
import kotlinx.serialization.decodeFromString
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.slf4j.LoggerFactory
import java.io.File

class EllarixPlugin : Plugin<Project> {

    override fun apply(target: Project) {
        val extension = target.extensions.create(EXT_NAME, EllarixExtension::class.java)
        // Variant lists and extension settings are only complete after the build script has run,
        // so all task wiring waits for afterEvaluate; a project with neither Android plugin fails
        // the build here.
        target.afterEvaluate {
            if (it.plugins.hasPlugin("com.android.application")) {
                val appExt = it.extensions.findByType(AppExtension::class.java)
                // toList() takes a snapshot of the variant set; if the extension lookup returns
                // null, no tasks are set up at all.
                appExt?.applicationVariants?.toList()?.let { appVariants ->
                    setupAllTasks(it, appVariants, extension)
                }
            } else {
                if (it.plugins.hasPlugin("com.android.library")) {
                    val libExt = it.extensions.findByType(LibraryExtension::class.java)
                    libExt?.libraryVariants?.toList()?.let { libVariants ->
                        setupAllTasks(it, libVariants, extension)
                    }
                } else {
                    throw IllegalStateException(ERROR_NOT_ANDROID)
                }
            }
        }
    }

    // take all variants and generate empty ellarix.json project file if needed
    internal fun setupAllTasks(
        project: Project,
        variants: List<BaseVariant>,
        extension: EllarixExtension
    ) {

        // Both tasks are created on every build, whatever tasks were requested; tasks.create
        // throws on a duplicate name, so this method must run only once per project.
        createGenerateEmptyKeysFileTask(project, getApplicationIds(variants))
        createCleanAssetsKeyTask(project)

        // This can be null, for example for a plain 'clean', where no requested task name contains
        // a variant name; the key is then resolved with a null applicationId.
        val currentVariant = findCurrentVariant(variants, project)
        val apiKey = resolveApiKey(project, currentVariant?.applicationId, extension)

        if (extension.displayLogs == true) {
            LOGGER.info("currentVariant: ${currentVariant?.name} - ${currentVariant?.applicationId}")
            LOGGER.info("Ellarix custom project file: ${extension.projectFile}")
            LOGGER.info("Ellarix key: ${apiKey.source}")
        }

        // associate apiKey
        if (currentVariant != null && apiKey.source != ApiKeySource.NONE) {
            generateAssetsKeyTask(project, apiKey, currentVariant)
        }

        // Upload tasks are made for every variant, not only the current one, and all of them reuse
        // the single key resolved for the current variant.
        variants.forEach {
            createUploadTask(project, it, apiKey, extension)
        }
    }

    private fun generateAssetsKeyTask(
        project: Project,
        apiKey: ApiKey,
        currentVariant: BaseVariant
    ) {
        val generateKeyInAssets =
            project.tasks.create(
                GenerateAndroidAssetsKeyTask.TASK_NAME,
                GenerateAndroidAssetsKeyTask::class.java
            )
        generateKeyInAssets.apiKey = apiKey.value()
        generateKeyInAssets.apiKeySource = apiKey.source
        generateKeyInAssets.applicationId = currentVariant.applicationId
        // Making preBuild depend on the generation task writes the key into assets before any
        // variant build work starts.
        TaskFactoryUtils.dependsOn(project.tasks.named("preBuild"), GenerateAndroidAssetsKeyTask.TASK_NAME)
    }

    private fun findCurrentVariant(variants: List<BaseVariant>, project: Project): BaseVariant? {
        // Matching is a case-insensitive substring test and the first variant in list order wins:
        // for 'assembleFreeDebug', both 'debug' and 'freeDebug' match, so whichever comes first in
        // the list is chosen.
        val runningTasks = project.gradle.startParameter.taskNames
        return variants.firstOrNull { variant ->
            runningTasks.any { it.contains(variant.name, true) }
        }
    }

    // collect all achievable applicationId
    private fun getApplicationIds(variants: List<BaseVariant>): List<String> {
        // Variants sharing one applicationId collapse into a single entry; toSet keeps first-seen
        // order.
        return variants.map {
            it.applicationId
        }.toSet().toList()
    }

    // create generateProjectFile task
    private fun createGenerateEmptyKeysFileTask(
        project: Project,
        applicationIds: List<String>
    ): Task {
        val generateEmptyFileTask = project.tasks.create(
            GenerateProjectFileTask.TASK_NAME,
            GenerateProjectFileTask::class.java
        )
        generateEmptyFileTask.allApplicationIds = applicationIds
        return generateEmptyFileTask
    }

    // create cleanEllarixKey task
    private fun createCleanAssetsKeyTask(
        project: Project
    ): Task {
        val task = project.tasks.create(
            GenerateCleanAssetsKeyTask.TASK_NAME,
            GenerateCleanAssetsKeyTask::class.java
        )

        // Running "clean" also runs cleanEllarixKey.
        TaskFactoryUtils.dependsOn(project.tasks.named("clean"), GenerateCleanAssetsKeyTask.TASK_NAME)
        return task
    }

    // resolve API Key
    private fun resolveApiKey(
        project: Project,
        applicationId: String?,
        extension: EllarixExtension
    ): ApiKey {
        // The first non-blank value wins, and blank values count as absent, so an empty property
        // falls through to the environment.
        val property = project.findProperty(ENV_API_KEY)?.toString()
        if (!property.isNullOrBlank()) {
            return SimpleApiKey(property, ApiKeySource.GRADLE_PROPERTY)
        }
        val environmentKey = System.getenv(ENV_API_KEY)
        if (!environmentKey.isNullOrBlank()) {
            return SimpleApiKey(environmentKey, ApiKeySource.ENVIRONMENT)
        }
        val altEnvName = "ELLARIX_API_KEY"
        val altEnvironmentKey = System.getenv(altEnvName)
        if (!altEnvironmentKey.isNullOrBlank()) {
            return SimpleApiKey(altEnvironmentKey, ApiKeySource.ENVIRONMENT)
        } else {

            // The file name defaults to ellarix.json and is resolved against this project's
            // directory.
            val projectFileName = extension.projectFile ?: "ellarix.json"
            val file = File(project.projectDir, projectFileName)
            // This check comes after the property and environment lookups, so those keys still
            // work when no current variant was found.
            if (applicationId == null) {
                if (extension.displayLogs == true) {
                    LOGGER.info("No applicationId found")
                }
                return SimpleApiKey.NONE
            }
            if (file.exists()) {
                // A file that exists but is empty fails the build instead of being treated as
                // missing.
                if (file.readText().isNotEmpty()) {
                    try {

                        // A malformed file is only logged and yields SimpleApiKey.NONE rather than
                        // stopping the build here.
                        val configuration: ProjectConfig = try {
                            Files.json.decodeFromString<ProjectConfig>(file.readText())
                        } catch (ex: Exception) {
                            LOGGER.error("$projectFileName can't extract file configuration - $ex")
                            return SimpleApiKey.NONE
                        }

                        if (extension.displayLogs == true) {
                            println("${projectFileName} project file using key for '${applicationId}'")
                        }
                        // An exact applicationPackageName match takes priority over the default
                        // key; for example, with keys for 'com.a' and a default key, applicationId
                        // 'com.b' selects the default.
                        val keyConfig =
                            configuration.keys.firstOrNull { it.applicationPackageName == applicationId }
                                ?: configuration.keys.firstOrNull { it.isDefault == true }

                        if (keyConfig == null) {
                            val message =
                                "No Ellarix key for application Id '$applicationId' nor key with 'isDefault' = 'true' has been found. Please add a key for your application, or set a key as default with 'isDefault'"
                            LOGGER.error(message)
                            throw GradleException(message)
                        } else {

                            if (extension.displayLogs == true) {
                                println("Ellarix key id:'${keyConfig.keyId}'")

                            }
                            return ProjectApiKey(keyConfig)
                        }
                    } catch (e: Exception) {
                        val message =
                            "Can't read ${projectFileName} project - file is empty - $e"
                        LOGGER.error(message)
                        throw GradleException(message)
                    }
                } else {
                    val message = "${projectFileName} project file is empty"
                    LOGGER.error(message)
                    throw GradleException(message)
                }
            } else {
                LOGGER.error(MISSING_API_KEY)
                throw GradleException(MISSING_API_KEY)
            }
        }
    }

    // build variant upload task & behaviour
    private fun createUploadTask(
        project: Project,
        variant: BaseVariant,
        apiKey: ApiKey,
        extension: EllarixExtension
    ): Task? {

        // Without minification there is no mapping file to upload, so such variants get no task.
        if (!variant.buildType.isMinifyEnabled) {
            LOGGER.warn("Minifying disabled for variant ${variant.name}, no upload task created")
            return null
        }

        if (!extension.enabled) {
            LOGGER.warn("Extension disabled for variant ${variant.name}, no upload task created")
            return null
        }

        // For variant 'freeDebug' this gives 'FreeDebug', which is used both in the upload task
        // name and in the 'assembleFreeDebug' lookup below.
        val variantName = variant.name.capitalize()

        // upload task
        val uploadTaskName = "${MappingFileUploadTask.TASK_NAME}${variantName}"
        val uploadTask = project.tasks.create(
            uploadTaskName,
            MappingFileUploadTask::class.java
        )

        // The merged configuration supplies site, logging, version name and mapping path for this
        // variant only.
        val extensionConfiguration = resolveExtensionConfiguration(extension, variant)

        configureUploadVariantTask(uploadTask, apiKey, extensionConfiguration, variant)

        val outputsDir = File(project.buildDir, "outputs")

        uploadTask.mappingFilePath =
            resolveMappingFilePath(extensionConfiguration, outputsDir, variant)

        // finalizedBy runs the upload whenever the assemble task runs, and Gradle runs finalizers
        // even when the finalized task fails.
        if (extension.uploadMappingFile) {
            LOGGER.info("Upload mapping files after 'assemble$variantName'")
            project.tasks.named("assemble$variantName").configure {
                it.finalizedBy(uploadTask)
            }
        }
        return uploadTask
    }

    private fun resolveMappingFilePath(
        extensionConfiguration: EllarixExtensionConfiguration,
        outputsDir: File,
        variant: BaseVariant
    ): String {
        // An explicit mappingFilePath wins; otherwise the default is
        // build/outputs/mapping/<variant name>/mapping.txt, for example
        // build/outputs/mapping/freeDebug/mapping.txt.
        return extensionConfiguration.mappingFilePath ?: File(outputsDir, "mapping")
            .let { mappingDir ->
                File(mappingDir, variant.name)
            }.let { flavorDir ->
                File(flavorDir, "mapping.txt").path
            }
    }

    private fun configureUploadVariantTask(
        uploadTask: MappingFileUploadTask,
        apiKey: ApiKey,
        extensionConfiguration: EllarixExtensionConfiguration,
        variant: BaseVariant
    ) {
        with(uploadTask) {

            // error() throws IllegalStateException when the key has no value; because this runs
            // while each minified variant is being configured, a missing key stops configuration,
            // not just the upload.
            this.apiKey = apiKey.value() ?: error("No API Key found")

            // Unset options fall back to an empty site and to logging turned off.
            this.site = extensionConfiguration.site ?: ""
            this.displayLogs = extensionConfiguration.displayLogs ?: false

            this.versionName = getVariantVersionName(variant, extensionConfiguration)
        }
    }

    /**
     * Application variants fall back to their own versionName; library variants have no such
     * fallback, so they must set versionName in the extension or a variant block, or configuration
     * fails.
     */
    private fun getVariantVersionName(
        variant: BaseVariant,
        extensionConfiguration: EllarixExtensionConfiguration
    ) = when (variant) {
        is ApplicationVariant -> extensionConfiguration.versionName
            ?: variant.versionName

        is LibraryVariant -> extensionConfiguration.versionName
            ?: error(MISSING_VERSION_NAME)

        else -> error(MISSING_VERSION_NAME)
    }

    private fun resolveExtensionConfiguration(
        extension: EllarixExtension,
        variant: BaseVariant
    ): EllarixExtensionConfiguration {

        // Values are layered: global extension values go in first, then each matching named
        // variant block in VariantIterator's order, so later matches overwrite earlier ones for
        // whatever updateWith copies.
        val configuration = EllarixExtensionConfiguration()
        configuration.updateWith(extension)
        // Flavor names come before the build type, so flavors ['free'] with build type 'release'
        // give ['free', 'release'].
        val variantTypes = variant.productFlavors.map { it.name } + variant.buildType.name

        VariantIterator(variantTypes).forEach {
            extension.variants.findByName(it)?.let { variantConfiguration ->
                configuration.updateWith(variantConfiguration)
            }
        }

        return configuration
    }

    companion object {

        /**
         * Shared with other classes in the module through internal visibility; info-level messages
         * appear only when Gradle logs at that level.
         */
        internal val LOGGER = LoggerFactory.getLogger("Ellarix")

        private const val ERROR_NOT_ANDROID =
            "The Ellarix Platform plugin is applied on a non android application or library project"

        private const val DOC_SITE = "https://docs.plugin-help.example"

        private const val MISSING_VERSION_NAME =
            "The Ellarix Platform plugin requires to configure 'versionName' property to have proper version. Please check documentation on $DOC_SITE"

        /**
         * The same name is used for both the Gradle property and the environment variable, which
         * are checked first in key resolution.
         */
        const val ENV_API_KEY = "ELLARIX_API_KEY"

        /**
         * The build-script block name under which EllarixExtension is registered.
         */
        const val EXT_NAME = "ellarix"

        const val GROUP_NAME = "Ellarix Platform"

        private const val MISSING_API_KEY =
            "No 'ellarix.json' project file found. The Ellarix Platform plugin requires application key to setup in 'ellarix.json' file, or in environment with '${ENV_API_KEY}'. Please check documentation on $DOC_SITE"
    }
}
