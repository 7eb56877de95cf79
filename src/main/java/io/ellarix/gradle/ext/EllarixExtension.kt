package io.ellarix.gradle.ext

import javax.inject.Inject
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.model.ObjectFactory

/**
 * The `ellarix { }` extension: the top-level configuration, and in [variants] the blocks named
 * after a product flavor or a build type.
 */
open class EllarixExtension @Inject constructor(objects: ObjectFactory) : EllarixExtensionConfiguration() {

    /**
     * Are the upload tasks created
     */
    var enabled: Boolean = true

    /**
     * Each block is named after a flavor or build type; a value set in it overrides the top-level
     * one, and the build type's block wins over a flavor's.
     */
    val variants: NamedDomainObjectContainer<EllarixExtensionConfiguration> =
        objects.domainObjectContainer(EllarixExtensionConfiguration::class.java) { EllarixExtensionConfiguration(it) }
}
