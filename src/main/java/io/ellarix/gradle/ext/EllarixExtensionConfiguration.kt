package io.ellarix.gradle.ext

/**
 * Extension configuration
 *
 * @param name name of this configuration
 */
open class EllarixExtensionConfiguration(private val name: String = "") {

    /**
     * Build version Name
     */
    var versionName: String? = null

    /**
    * Base URL of the Ellarix platform to talk to
    */
    var site: String? = null

    /**
    * Ellarix Project File
    */
    var projectFile: String? = null

    /**
    * display ellarix plugin logs
    */
    var displayLogs: Boolean? = null

    /**
     * Should the mapping file be uploaded
     */
    var uploadMappingFile: Boolean = true

    /**
     * The manual path of the mapping file to manage
     */
    var mappingFilePath: String? = null

    /**
     * Returns an empty string when the configuration was created without a name.
     */
    fun getName() = name

    /**
     * Overrides version name, site, mapping file path and display logs with the non-null values of [config]
    */
    internal fun updateWith(config: EllarixExtensionConfiguration) {
        if (config.versionName != null) {
            versionName = config.versionName
        }
        if (config.site != null) {
            site = config.site
        }
        if (config.mappingFilePath != null) {
            mappingFilePath = config.mappingFilePath
        }
        if (config.displayLogs != null) {
            displayLogs = config.displayLogs
        }
    }
}
