/*
 * Runs the plugin in real project evaluations through runBuild on androidScript in a fresh
 * directory, then reads what the build left behind: the ellarix.json it generated, the ellarix.key
 * asset, and the apiKey on the generateAndroidAssetsKey task. keyOf and keys build the
 * key-resolution cases from small JSON fragments, so each case only states which keys the project
 * file holds and which property is set.
 */
package io.ellarix.gradle

import io.ellarix.gradle.task.GenerateAndroidAssetsKeyTask
import io.ellarix.sdk.Files
import io.ellarix.sdk.KeyContainerBuilder
import io.ellarix.sdk.ProjectConfig
import io.ellarix.sdk.SDK
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class EllarixPluginTest {

    /**
     * JUnit injects a new directory for each test, so a key file or ellarix.json written by one
     * test is never seen by another.
     */
    @TempDir
    lateinit var dir: File

    /**
     * A getter, because an initializer would read the lateinit dir before JUnit injects it and
     * throw.
     */
    private val keyFile get() = File(dir, "src/main/assets/ellarix.key")

    /**
     * Passed as project properties under the plugin's ENV_API_KEY name; the tests expect this
     * value to win over any key in the project file.
     */
    private val key = mapOf(EllarixPlugin.ENV_API_KEY to "property-key")

    @Test
    fun `applying on a project without an Android plugin fails`() {
        // failure joins the messages of the exception and all its causes, so the check still
        // matches when the plugin's message is wrapped by Gradle.
        val message = failure { runBuild(dir, "apply plugin: 'io.ellarix.gradle'") }

        assertTrue(message.contains("The Ellarix Platform plugin is applied on a non android application or library project"))
    }

    @Test
    fun `generateProjectFile writes each application id once, only the first live`() {
        // The four variants of androidScript have two application ids: free gives
        // io.ellarix.app.free, and paid inherits io.ellarix.app. The flavor container iterates by
        // name, so free comes first, and only that first entry is marked live.
        runBuild(dir, androidScript(), listOf("generateProjectFile"))

        val config = Files.json.decodeFromString(ProjectConfig.serializer(), File(dir, "ellarix.json").readText())
        assertEquals(SDK.version, config.declaringVersion)
        assertEquals(listOf("io.ellarix.app.free", "io.ellarix.app"), config.applications.map { it.applicationPackageName })
        assertEquals(listOf(true, null), config.applications.map { it.live })
    }

    @Test
    fun `generateAndroidAssetsKey writes a key file for the variant and leaves a verifying one alone`() {
        runBuild(dir, androidScript(), listOf("assembleFreeDebug"), key)

        // buildContainer is deterministic for a given key and id, so the whole text can be
        // compared.
        assertEquals(KeyContainerBuilder("property-key", "").buildContainer("io.ellarix.app.free"), keyFile.readText())

        val otherContainer = KeyContainerBuilder("property-key", "").buildContainer("io.ellarix.other")
        // verify checks the digest against the container's own application id, not the variant's,
        // so this foreign container passes and must survive the second build unchanged.
        keyFile.writeText(otherContainer)
        runBuild(dir, androidScript(), listOf("assembleFreeDebug"), key)
        assertEquals(otherContainer, keyFile.readText())
    }

    @Test
    fun `clean deletes the key file and generates none`() {
        // The file exists beforehand so that its absence afterwards proves clean deleted it.
        keyFile.parentFile.mkdirs()
        keyFile.writeText("key")

        val project = runBuild(dir, androidScript(), listOf("clean"), key)

        assertFalse(keyFile.exists())
        // "clean" names no variant, so no key file is generated.
        assertNull(project.tasks.findByName("generateAndroidAssetsKey"))
    }

    /**
     * A null projectFile leaves ellarix.json absent. The result is null both when the task is not
     * registered and when it holds no key.
     */
    private fun keyOf(projectFile: String?, properties: Map<String, String> = emptyMap()): String? {
        projectFile?.let { File(dir, "ellarix.json").writeText(it) }
        val project = runBuild(dir, androidScript(), listOf("assembleFreeDebug"), properties)
        return (project.tasks.findByName("generateAndroidAssetsKey") as GenerateAndroidAssetsKeyTask?)?.apiKey
    }

    /**
     * For example, keys(a, b) gives { "keys": [ a, b ] }, joined with the default ", " separator.
     */
    private fun keys(vararg keys: String) = """{ "keys": [ ${keys.joinToString()} ] }"""

    private val defaultKey = """{ "apiKey": "default-key", "isDefault": true }"""

    private val freeKey = """{ "apiKey": "free-key", "applicationPackageName": "io.ellarix.app.free" }"""

    private val otherKey = """{ "apiKey": "other-key", "applicationPackageName": "io.ellarix.other" }"""

    @Test
    fun `the key comes from the property, then the key of the application id, then the default key`() {
        assertEquals("property-key", keyOf(keys(freeKey), key))
        // freeKey wins although defaultKey is listed first, so a package-name match beats
        // isDefault whatever the order.
        assertEquals("free-key", keyOf(keys(defaultKey, freeKey)))
        // otherKey names another application id, so resolution falls through to the default key.
        assertEquals("default-key", keyOf(keys(otherKey, defaultKey)))
    }

    @Test
    fun `a missing, empty or keyless project file fails the build and an unparsable one gives no key`() {
        assertTrue(failure { keyOf(null) }.contains("No 'ellarix.json' project file found"))
        assertTrue(failure { keyOf("") }.contains("ellarix.json project file is empty"))
        assertTrue(failure { keyOf(keys(otherKey)) }.contains("No Ellarix key for application Id 'io.ellarix.app.free'"))
        // Unlike the three cases above, this one does not fail the build; it only yields no key.
        assertNull(keyOf("{ not json"))
    }
}
