/*
 * Stand-in for the task helpers of Android's Gradle plugin (see Android.kt).
 */
package com.android.build.gradle.internal.tasks.factory

import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

object TaskFactoryUtils {

    /**
     * Makes the task of [taskProvider] depend on the tasks named [dependencies].
     */
    @JvmStatic
    fun dependsOn(taskProvider: TaskProvider<out Task>, vararg dependencies: String) {
        taskProvider.configure { it.dependsOn(*dependencies) }
    }
}
