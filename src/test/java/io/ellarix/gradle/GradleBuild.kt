package io.ellarix.gradle

import java.io.File
import org.gradle.api.Project
import org.junit.jupiter.api.assertThrows
import stubs.gradle

/**
 * Writes [script] as the build.gradle of [dir] and runs [tasks] as stubs/gradlew does.
 */
internal fun runBuild(
    dir: File,
    script: String,
    tasks: List<String> = emptyList(),
    properties: Map<String, String> = emptyMap()
): Project {
    // Overwrites any build.gradle a previous run left in the same directory.
    File(dir, "build.gradle").writeText(script)
    // Runs in this process, so the returned project's tasks can be inspected.
    return gradle(dir, properties, tasks)
}

/**
 * An Android build with the flavors free (its own application id) and paid, and a minified
 * release build type.
 */
internal fun androidScript(ellarix: String = "", plugin: String = "com.android.application") = """
    apply plugin: '$plugin'
    apply plugin: 'io.ellarix.gradle'
    android {
        defaultConfig { applicationId 'io.ellarix.app'; versionName '1.0' }
        buildTypes { release { minifyEnabled true } }
        productFlavors { free { applicationId 'io.ellarix.app.free' }; paid { } }
    }
    ellarix { $ellarix }
""".trimIndent()

/**
 * The messages of the failure [block] throws, and of its causes.
 */
internal fun failure(block: () -> Unit): String =
    generateSequence(assertThrows<Throwable>(block)) { it.cause }.joinToString("\n") { it.message.orEmpty() }
