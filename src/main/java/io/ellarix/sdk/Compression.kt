package io.ellarix.sdk

import java.io.File
import java.util.zip.GZIPOutputStream

object Compression {

    /**
     * Writes the gzip of the file [source] to the file [target].
     */
    fun gzip(source: String, target: String) {
        // Both streams are closed even when the copy fails; an existing target is overwritten.
        File(source).inputStream().use { input ->
            GZIPOutputStream(File(target).outputStream()).use { input.copyTo(it) }
        }
    }
}
