/*
 * Starts the platform stub once for the class and runs freeRelease builds against it with the API
 * key "upload-key". The tests then look in the server's storage folder, or at the captured stderr,
 * for the upload's result. Other tests only evaluate the script and read the fields of the
 * registered upload tasks, to check how the ellarix blocks merge.
 */
package io.ellarix.gradle

import io.ellarix.gradle.task.MappingFileUploadTask
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.ServerSocket
import java.util.zip.GZIPInputStream
import org.gradle.api.Project
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.platformServer

class MappingFileUploadTest {

    companion object {
        /**
         * Storage is shared by all tests, so each test uses its own version folder ('2.0',
         * 'missing', or none stored for the 404 case).
         */
        private val storage = kotlin.io.path.createTempDirectory("platform").toFile()
        /**
         * Port 0 makes the OS pick a free port; the socket is closed at once so the server can
         * bind it.
         */
        private val port = ServerSocket(0).use { it.localPort }
        /**
         * BeforeAll and AfterAll must be static under JUnit's default per-test lifecycle, hence
         * the companion and JvmStatic.
         */
        private val server = platformServer(port, storage)

        @BeforeAll
        @JvmStatic
        fun startServer() {
            server.start()
        }

        @AfterAll
        @JvmStatic
        fun stopServer() {
            // Zero grace period and zero timeout: the server stops at once.
            server.stop(0, 0)
        }
    }

    @TempDir
    lateinit var dir: File

    /**
     * The default location the tests expect the plugin to read, since they don't set
     * mappingFilePath.
     */
    private val mappingFile get() = File(dir, "build/outputs/mapping/freeRelease/mapping.txt")

    private fun assembleFreeRelease(ellarix: String) =
        runBuild(dir, androidScript(ellarix), listOf("assembleFreeRelease"), mapOf(EllarixPlugin.ENV_API_KEY to "upload-key"))

    /**
     * mkdirs is needed because the temp directory starts empty.
     */
    private fun writeMappingFile() = mappingFile.apply { parentFile.mkdirs() }.writeText("io.ellarix.app.Main -> a:\n")

    @Test
    fun `assemble uploads the gzipped mapping file with its version and key`() {
        writeMappingFile()

        assembleFreeRelease("versionName = '2.0'; site = 'http://localhost:$port'")

        val stored = File(storage, "upload-key/2.0/mapping.txt.gz")
        // The server stores under storage/<X-Api-Key>/<version>/<part file name>, so this path
        // shows the key, the version '2.0' and a .gz file name were sent; decompressing it must
        // give back the original text.
        assertEquals(mappingFile.readText(), GZIPInputStream(stored.inputStream()).reader().readText())
    }

    @Test
    fun `a missing mapping file skips the upload`() {
        // No mapping file is written here; the unique version keeps another test's upload from
        // creating this folder.
        assembleFreeRelease("versionName = 'missing'; site = 'http://localhost:$port'")

        assertFalse(File(storage, "upload-key/missing").exists())
    }

    @Test
    fun `a refused upload prints its status and does not fail the build`() {
        writeMappingFile()
        val err = System.err
        val output = ByteArrayOutputStream()
        // Autoflush pushes each print into the buffer; finally restores stderr even if the build
        // throws.
        System.setErr(PrintStream(output, true))
        try {
            // The server routes only /api/v1/private/mapping-files, so this path answers 404. The
            // client sets expectSuccess = false, so the status is printed instead of thrown.
            // Version '1.0' comes from defaultConfig.
            assembleFreeRelease("site = 'http://localhost:$port/unknown'")
        } finally {
            System.setErr(err)
        }

        assertTrue(output.toString().contains("Mapping sent for version '1.0': 404 Not Found"))
    }

    private fun Project.uploadTask(variant: String) = tasks.findByName("uploadMappingFile$variant") as MappingFileUploadTask?

    @Test
    fun `variant blocks override the top-level values, flavor first and build type last`() {
        // No tasks are run; the build is only evaluated so that the registered upload tasks can be
        // inspected.
        val project = runBuild(
            dir, androidScript(
                """
                versionName = 'top'; site = 'top-site'; mappingFilePath = 'top.txt'
                variants {
                    release { versionName = 'release' }
                    free { versionName = 'free'; site = 'free-site' }
                }
                """
            )
        )

        // FreeRelease applies free, then release, although the script declares release first. free
        // sets site 'free-site', and release then overrides versionName; mappingFilePath is set
        // only at the top level.
        with(project.uploadTask("FreeRelease")!!) {
            assertEquals("release", versionName)
            assertEquals("free-site", site)
            assertEquals("top.txt", mappingFilePath)
        }
        // paid has no block, and release sets only versionName, so the top-level site stays.
        assertEquals("top-site", project.uploadTask("PaidRelease")!!.site)
        // androidScript minifies only release, and the debug variant gets no upload task.
        assertNull(project.uploadTask("FreeDebug"))
        assertNull(runBuild(dir, androidScript("enabled = false")).uploadTask("FreeRelease"))
    }

    @Test
    fun `a library without versionName fails`() {
        // Library variants carry no versionName, and the ellarix block sets none, so evaluation is
        // expected to fail.
        val message = failure { runBuild(dir, androidScript(plugin = "com.android.library")) }

        assertTrue(message.contains("The Ellarix Platform plugin requires to configure 'versionName' property"))
    }
}
