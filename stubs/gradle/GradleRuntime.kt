/*
 * Stand-in for the layout of a Gradle distribution: Gradle's module registry looks its modules
 * and their libraries up by jar name on the classpath, while the gradle-api jar holds them all.
 * Run by the build with the compile classpath; writes into the folder of its argument a link named
 * after each module to the gradle-api jar, an empty jar for each library missing from the
 * classpath, and gradle-runtime.jar, whose manifest puts the classpath and all those jars on the
 * classpath of whoever runs it.
 */
package stubs

import java.io.File
import java.nio.file.Files
import java.util.Properties
import java.util.jar.Attributes
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import java.util.zip.ZipFile

fun main(args: Array<String>) {
    val runtimeDir = File(args[0]).apply { deleteRecursively(); mkdirs() }
    val classpath = System.getProperty("java.class.path").split(File.pathSeparator).map { File(it).absoluteFile }
    val gradleApi = classpath.first { it.name.startsWith("gradle-api-") }
    val gradleVersion = gradleApi.name.removePrefix("gradle-api-").removeSuffix(".jar")
    val jarNames = classpath.map { it.name }.toMutableSet()
    val entries = classpath.map { it.toURI().toString() }.toMutableList()
    ZipFile(gradleApi).use { zip ->
        zip.entries().asSequence().filter { it.name.endsWith("-classpath.properties") }.forEach { entry ->
            val module = "${entry.name.removeSuffix("-classpath.properties")}-$gradleVersion.jar"
            if (jarNames.add(module)) {
                Files.createSymbolicLink(File(runtimeDir, module).toPath(), gradleApi.toPath())
                entries += module
            }
            val properties = Properties().apply { zip.getInputStream(entry).use { load(it) } }
            properties.getProperty("runtime").orEmpty().split(",").filter { it.isNotBlank() && jarNames.add(it) }.forEach {
                JarOutputStream(File(runtimeDir, it).outputStream()).close()
                entries += it
            }
        }
    }
    val manifest = Manifest()
    manifest.mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
    manifest.mainAttributes[Attributes.Name.CLASS_PATH] = entries.joinToString(" ")
    JarOutputStream(File(runtimeDir, "gradle-runtime.jar").outputStream(), manifest).close()
}
