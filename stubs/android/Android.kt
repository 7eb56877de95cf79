/*
 * Stand-in for Android's Gradle plugin, which no registry here serves: the plugins
 * 'com.android.application' and 'com.android.library', their `android { }` extension and the
 * tasks the Ellarix plugin hooks onto. Only what the Ellarix plugin and its builds use.
 */
package com.android.build.gradle

import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.api.BaseVariant
import com.android.build.gradle.api.LibraryVariant
import javax.inject.Inject
import org.gradle.api.Action
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.model.ObjectFactory

open class DefaultConfig {
    var applicationId: String? = null
    var versionName: String? = null
}

open class BuildType @Inject constructor(val name: String) {
    var isMinifyEnabled = false
}

open class ProductFlavor @Inject constructor(val name: String) {
    var applicationId: String? = null
}

abstract class TestedExtension(objects: ObjectFactory) {
    val defaultConfig: DefaultConfig = objects.newInstance(DefaultConfig::class.java)
    val buildTypes: NamedDomainObjectContainer<BuildType> = objects.domainObjectContainer(BuildType::class.java)
    val productFlavors: NamedDomainObjectContainer<ProductFlavor> = objects.domainObjectContainer(ProductFlavor::class.java)
    internal val variants = mutableListOf<BaseVariant>()

    init {
        buildTypes.create("debug")
        buildTypes.create("release")
    }

    fun defaultConfig(action: Action<DefaultConfig>) = action.execute(defaultConfig)

    fun buildTypes(action: Action<NamedDomainObjectContainer<BuildType>>) = action.execute(buildTypes)

    fun productFlavors(action: Action<NamedDomainObjectContainer<ProductFlavor>>) = action.execute(productFlavors)

    // One variant for each product flavor (or none) and build type, named like "freeRelease"
    internal fun createVariants() {
        // Each flavor yields its own variants with no flavor dimensions, whereas Android combines
        // one flavor per dimension.
        for (flavor in productFlavors.toList().ifEmpty { listOf(null) }) {
            for (buildType in buildTypes) {
                val name = flavor?.name?.plus(buildType.name.replaceFirstChar(Char::uppercase)) ?: buildType.name
                val applicationId = flavor?.applicationId ?: defaultConfig.applicationId ?: ""
                variants += createVariant(name, applicationId, listOfNotNull(flavor), buildType)
            }
        }
    }

    protected abstract fun createVariant(
        name: String,
        applicationId: String,
        flavors: List<ProductFlavor>,
        buildType: BuildType
    ): BaseVariant
}

open class AppExtension @Inject constructor(objects: ObjectFactory) : TestedExtension(objects) {
    val applicationVariants get() = variants.filterIsInstance<ApplicationVariant>()

    /**
     * versionName comes only from defaultConfig, or "" when unset; Android also merges flavor
     * values and build type suffixes.
     */
    override fun createVariant(name: String, applicationId: String, flavors: List<ProductFlavor>, buildType: BuildType) =
        ApplicationVariant(name, applicationId, flavors, buildType, defaultConfig.versionName ?: "")
}

open class LibraryExtension @Inject constructor(objects: ObjectFactory) : TestedExtension(objects) {
    val libraryVariants get() = variants.filterIsInstance<LibraryVariant>()

    override fun createVariant(name: String, applicationId: String, flavors: List<ProductFlavor>, buildType: BuildType) =
        LibraryVariant(name, applicationId, flavors, buildType)
}

/**
 * Adds the `android` extension, the tasks `clean` (base plugin) and `preBuild`, and after
 * evaluation the variants and their `assemble<Variant>` tasks.
 */
abstract class AndroidPlugin(private val extensionType: Class<out TestedExtension>) : Plugin<Project> {
    /**
     * The assemble tasks get no actions, unlike Android's full build graph behind them.
     */
    override fun apply(project: Project) {
        project.pluginManager.apply("base")
        project.tasks.register("preBuild")
        val android = project.extensions.create("android", extensionType)
        project.afterEvaluate {
            android.createVariants()
            android.variants.forEach {
                project.tasks.register("assemble${it.name.replaceFirstChar(Char::uppercase)}") { task ->
                    task.dependsOn("preBuild")
                }
            }
        }
    }
}

class AppPlugin : AndroidPlugin(AppExtension::class.java)

class LibraryPlugin : AndroidPlugin(LibraryExtension::class.java)
