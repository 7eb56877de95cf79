/*
 * Makes each task passed in finalized by the given mapping upload task, so the upload runs after
 * it.
 */
package io.ellarix.gradle

import io.ellarix.gradle.task.MappingFileUploadTask
import org.gradle.api.Task

internal class EllarixPluginCreateUploadTaskAction(private val uploadTask: MappingFileUploadTask)
    : (Task?) -> Unit {

    override fun invoke(task: Task?) {
        task!!.finalizedBy(uploadTask)
    }
}
