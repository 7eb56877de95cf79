/*
 * Acts as a project callback that finds the target project's Android application or library
 * extension and passes its variants, with the Ellarix extension, to the plugin's task setup.
 */
package io.ellarix.gradle

import com.android.build.gradle.AppExtension
import com.android.build.gradle.LibraryExtension
import com.android.build.gradle.TestedExtension
import io.ellarix.gradle.ext.EllarixExtension
import org.gradle.api.Project

internal class EllarixPluginApplyAction(
        private val target: Project,
        private val plugin: EllarixPlugin,
        private val extension: EllarixExtension
)
    : (Project?) -> Unit {

    /**
     * The project argument is ignored; every lookup uses the target given at construction.
     */
    override fun invoke(project: Project?) {
        // The application extension is tried first, so it wins if both are present.
        val androidExtension: TestedExtension? =
            target.extensions.findByType(AppExtension::class.java)
                ?: target.extensions.findByType(LibraryExtension::class.java)
        if (androidExtension == null) {
            // No tasks are set up in this case.
            EllarixPlugin.LOGGER.error("The Ellarix Platform plugin is applied on a non android application or library project")
        } else {
            if (androidExtension is AppExtension) {
                plugin.setupAllTasks(target, androidExtension.applicationVariants.toList(), extension)
            } else if (androidExtension is LibraryExtension) {
                plugin.setupAllTasks(target, androidExtension.libraryVariants.toList(), extension)
            }
        }
    }
}
