/*
 * Stand-in for Gradle's command line, run by stubs/gradlew: evaluates a project's build.gradle
 * with Gradle's own core (ProjectBuilder) and runs the requested tasks, each after its
 * dependencies and before its finalizers.
 */
package stubs

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

/**
 * `gradlew -p <projectDir> [-PNAME=value] <task>...`
 */
fun main(args: Array<String>) {
    var projectDir = File(".")
    val properties = mutableMapOf<String, String>()
    val taskNames = mutableListOf<String>()
    val arguments = args.iterator()
    for (argument in arguments) {
        when {
            argument == "-p" -> projectDir = File(arguments.next())
            argument.startsWith("-P") -> argument.removePrefix("-P").split("=", limit = 2)
                .let { properties[it[0]] = it.getOrElse(1) { "" } }
            else -> taskNames += argument
        }
    }
    // Gradle leaves threads running, so the process ends here.
    exitProcess(
        try {
            gradle(projectDir, properties, taskNames)
            println("\nBUILD SUCCESSFUL")
            0
        } catch (e: Exception) {
            println("\nFAILURE: Build failed with an exception.\n\n* What went wrong:")
            generateSequence<Throwable>(e) { it.cause }.forEach { println("> ${it.message}") }
            println("\nBUILD FAILED")
            1
        }
    )
}

/**
 * Evaluates the build script of [projectDir], with [properties] as project properties and
 * [taskNames] as the requested tasks, then runs those tasks.
 */
fun gradle(projectDir: File, properties: Map<String, String>, taskNames: List<String>): Project {
    val project = ProjectBuilder.builder().withProjectDir(projectDir).withName(projectDir.absoluteFile.name).build()
    project.gradle.startParameter.setTaskNames(taskNames)
    properties.forEach { (name, value) -> project.extensions.extraProperties.set(name, value) }
    (project as ProjectInternal).evaluate()
    val done = mutableSetOf<Task>()
    taskNames.forEach { run(project.tasks.getByName(it), done) }
    return project
}

private fun run(task: Task, done: MutableSet<Task>) {
    if (!done.add(task)) return
    task.taskDependencies.getDependencies(task).forEach { run(it, done) }
    println("> Task ${task.path}")
    // Runs every action even of a disabled task or one whose onlyIf is false, which Gradle would
    // skip.
    task.actions.forEach { it.execute(task) }
    task.finalizedBy.getDependencies(task).forEach { run(it, done) }
}
