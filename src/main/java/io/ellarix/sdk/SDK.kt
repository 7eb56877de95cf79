package io.ellarix.sdk

/**
 * version is written as declaringVersion of each generated ellarix.json.
 */
object SDK {

    /**
     * Version of the project file format written in ellarix.json
     */
    const val version = "1.0.0"
}
